/*
 * Draws itself from the uptime clock rather than an animator. Each frame works out where the cycle
 * stands and asks for the next frame while the view is visible.
 */
package com.galnovan.sync;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin indeterminate progress line shown while a Drive task runs: a bar that grows from the
 * centre to both edges and starts again.
 */
public class SymmetricProgress extends View {

    private static final long PERIOD = 1200;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SymmetricProgress(Context context) {
        this(context, null);
    }

    public SymmetricProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF00ACC1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fraction of the 1200 ms cycle, from 0 to just under 1; 300 ms into a cycle it is 0.25.
        float fraction = (SystemClock.uptimeMillis() % PERIOD) / (float) PERIOD;
        // Half the bar's width: on a 400 px view at fraction 0.25 it is 50, so the rectangle spans
        // 150 to 250.
        float half = getWidth() / 2f * fraction;
        canvas.drawRect(getWidth() / 2f - half, 0, getWidth() / 2f + half, getHeight(), paint);
        // Redraw requests stop once the view is invisible or gone.
        if (getVisibility() == VISIBLE)
            postInvalidateOnAnimation();
    }
}
