/*
 * Draws three dots side by side whose radii rise and fall one after another, driven by a phase
 * that an infinite animator repeats from 0 to 1.
 */
package com.galnovan.lib.loadingview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Loading indicator: three dots that grow and shrink in turn.
 */
public class CircularZoom extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float phase;

    public CircularZoom(Context context) {
        this(context, null);
    }

    public CircularZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF00ACC1);
    }

    public void setViewColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = getWidth() / 3f;
        // The largest radius is half the smaller of a dot's slot width and the view height.
        float max = Math.min(step, getHeight()) / 2f;
        for (int i = 0; i < 3; i++) {
            // Each dot is a third of a cycle behind the previous one, so at phase 0 the dots are
            // at 0, 1/3 and 2/3 of their cycles.
            float t = (phase + i / 3f) % 1f;
            // A triangle wave: t 0 gives 0, 0.5 gives 1 and 1 gives 0 again, so the radius runs
            // between 30% and 100% of max.
            float scale = t < 0.5f ? t * 2 : (1 - t) * 2;
            canvas.drawCircle(step * i + step / 2, getHeight() / 2f, max * (0.3f + 0.7f * scale), paint);
        }
    }

    public void startAnim() {
        startAnim(500);
    }

    /** duration: milliseconds for one dot to grow and shrink. */
    public void startAnim(int duration) {
        stopAnim();
        animator = ValueAnimator.ofFloat(0, 1);
        // A full phase cycle lasts three times duration; the default 500 gives 1500 ms.
        animator.setDuration(duration * 3L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopAnim() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
