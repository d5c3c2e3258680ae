/*
 * Image view that paints a filled, anti-aliased circle behind its image. On each draw, the larger
 * side of the view becomes the diameter and is written into both layout-param dimensions. The
 * circle is drawn in solidColor, and then the normal image drawing follows on top. solidColor
 * stays 0, which is transparent, until a setter runs.
 */
package com.galnovan.category;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CircleImageView extends AppCompatImageView {
    Paint circlePaint;
    int solidColor;
    public CircleImageView(Context context) {
        super(context);
        initViews();
        // Makes sure draw() runs, so the circle is painted.
        setWillNotDraw(false);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        setWillNotDraw(false);
    }

    private void initViews(){
        circlePaint = new Paint();
    }

    @Override
    public void draw(Canvas canvas) {
        circlePaint.setColor(solidColor);
        circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // For example, a 40x30 view gives diameter 40 and radius 20, so the circle is centered at
        // (20, 20) and fills the 40-pixel width.
        int diameter = this.getHeight() >  this.getWidth() ? this.getHeight() :  this.getWidth();
        int radius = diameter /2;
        getLayoutParams().height =  diameter;
        getLayoutParams().width =  diameter;
        canvas.drawCircle(radius,radius, radius, circlePaint);
        super.draw(canvas);
    }

    public void setSolidColor(String color){
        try {
            solidColor = Color.parseColor(color);
        } catch ( IllegalArgumentException iae ) {
            // A string that Color.parseColor rejects falls back to a fixed color, so the view
            // never keeps a stale or zero color after a bad value.
            solidColor = Color.parseColor("#00ACC1");
        }
    }
    public void setSolidColor(int color){
        solidColor = color;
    }
}
