/*
 * Draws a 270° arc whose start angle an infinite animator turns through 0 to 360 degrees;
 * startAnim and stopAnim start and end the turning, while onDraw always paints the arc.
 */
package com.galnovan.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Loading spinner: an arc that turns while the animation runs.
 */
public class CircularLoadingView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private ValueAnimator animator;
    private float angle;

    public CircularLoadingView(Context context) {
        this(context, null);
    }

    public CircularLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF00ACC1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the smaller side, at least 2 px; for example a 48×48 view gets
        // 4.8 px.
        float stroke = Math.max(2, Math.min(getWidth(), getHeight()) / 10f);
        paint.setStrokeWidth(stroke);
        // Inset by the full stroke, so the stroke half that lies outside the oval stays within the
        // view.
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // The sweep is 270°, leaving a 90° gap that shows the turning.
        canvas.drawArc(bounds, angle, 270, false, paint);
    }

    public void startAnim() {
        // Any running animator is cancelled first, so two never drive angle at once.
        stopAnim();
        animator = ValueAnimator.ofFloat(0, 360);
        // One turn per second at constant speed because of the linear interpolator.
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            angle = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /**
     * Cancelling leaves angle where it was, so the arc stays drawn, now still.
     */
    public void stopAnim() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
