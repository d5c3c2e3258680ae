/*
 * Draws the span's drawable centred vertically between the line's top and bottom, ignoring the
 * baseline.
 */
package com.galnovan.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An ImageSpan drawn centred on the line's height instead of sitting on the baseline.
 */
public class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(Context context, int drawableRes) {
        super(context, drawableRes);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        Drawable d = getDrawable();
        // The translation is undone by restore so later text on the canvas is not shifted.
        canvas.save();
        // For example, top 0, bottom 60 and a drawable 40 high give transY 10, leaving 10 px above
        // and below.
        int transY = top + (bottom - top - d.getBounds().height()) / 2;
        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }
}
