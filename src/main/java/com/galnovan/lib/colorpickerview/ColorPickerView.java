/*
 * Keeps the colour as hue, saturation, value and alpha, and draws three regions from them, whose
 * rectangles onSizeChanged lays out. A touch-down picks the region and later moves in that gesture
 * edit only that region's values. getColor always rebuilds the ARGB colour from those four values.
 */
package com.galnovan.lib.colorpickerview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour picker: a saturation/value square, a hue bar on its right and an alpha bar below. A drag
 * in any of them changes the colour and calls the listener.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * Which region the current gesture edits.
     */
    private static final int AREA_NONE = 0, AREA_SV = 1, AREA_HUE = 2, AREA_ALPHA = 3;

    private OnColorChangedListener listener;
    /**
     * These four values are the only colour state; getColor and onDraw derive everything from
     * them.
     */
    private float hue = 0f, sat = 1f, val = 1f;
    private int alpha = 0xFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tracker = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bar thickness and the gap before the saturation/value square, in pixels: 24 dp and 10 dp.
     */
    private final float bar, gap;
    private final RectF svRect = new RectF(), hueRect = new RectF(), alphaRect = new RectF();
    /**
     * Chosen on touch-down and kept for the whole drag, so dragging past a region's edge keeps
     * editing it, with the value clamped.
     */
    private int touchArea = AREA_NONE;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        bar = 24 * density;
        gap = 10 * density;
        tracker.setStyle(Paint.Style.STROKE);
        tracker.setStrokeWidth(2 * density);
        tracker.setColor(Color.WHITE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Passing callback false avoids calling back into a listener that is itself setting the
     * colour.
     */
    public void setColor(int color, boolean callback) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        sat = hsv[1];
        val = hsv[2];
        alpha = Color.alpha(color);
        invalidate();
        if (callback && listener != null) listener.onColorChanged(getColor());
    }

    public int getColor() {
        return Color.HSVToColor(alpha, new float[]{hue, sat, val});
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float left = getPaddingLeft(), top = getPaddingTop();
        float right = w - getPaddingRight(), bottom = h - getPaddingBottom();
        // For example, a 300×300 view with no padding at density 1 gives the square 0..266 on both
        // axes, the hue bar x 276..300 and y 0..266, and the alpha bar x 0..266 and y 276..300.
        svRect.set(left, top, right - bar - gap, bottom - bar - gap);
        hueRect.set(right - bar, top, right, bottom - bar - gap);
        alphaRect.set(left, bottom - bar, right - bar - gap, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn while the view is too small to hold the square.
        if (svRect.width() <= 0 || svRect.height() <= 0) return;
        int pure = Color.HSVToColor(new float[]{hue, 1f, 1f});

        // A white-to-black vertical gradient multiplied by a white-to-pure-hue horizontal one
        // gives white at top left, the pure hue at top right and black along the bottom.
        Shader valShader = new LinearGradient(svRect.left, svRect.top, svRect.left, svRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader satShader = new LinearGradient(svRect.left, svRect.top, svRect.right, svRect.top, Color.WHITE, pure, Shader.TileMode.CLAMP);
        paint.setShader(new ComposeShader(valShader, satShader, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(svRect, paint);

        int[] hues = new int[7];
        // Colours run from 360° at the top to 0° at the bottom, matching the tracker and touch
        // mappings that put hue 360 at the top.
        for (int i = 0; i < 7; i++) hues[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
        paint.setShader(new LinearGradient(hueRect.left, hueRect.top, hueRect.left, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);

        int opaque = Color.HSVToColor(new float[]{hue, sat, val});
        // The alpha bar runs from the same colour fully transparent on the left to fully opaque on
        // the right.
        paint.setShader(new LinearGradient(alphaRect.left, alphaRect.top, alphaRect.right, alphaRect.top, opaque & 0x00FFFFFF, opaque, Shader.TileMode.CLAMP));
        canvas.drawRect(alphaRect, paint);
        paint.setShader(null);

        // Tracker positions invert the touch mappings, so each sits on the value a touch at that
        // point would set.
        float x = svRect.left + sat * svRect.width();
        float y = svRect.top + (1f - val) * svRect.height();
        canvas.drawCircle(x, y, bar / 3, tracker);
        float hy = hueRect.top + (1f - hue / 360f) * hueRect.height();
        canvas.drawRect(hueRect.left, hy - 2, hueRect.right, hy + 2, tracker);
        float ax = alphaRect.left + alpha / 255f * alphaRect.width();
        canvas.drawRect(ax - 2, alphaRect.top, ax + 2, alphaRect.bottom, tracker);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (svRect.contains(x, y)) touchArea = AREA_SV;
                else if (hueRect.contains(x, y)) touchArea = AREA_HUE;
                else if (alphaRect.contains(x, y)) touchArea = AREA_ALPHA;
                else touchArea = AREA_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                // Up, cancel and any other action end the gesture without changing the colour.
                touchArea = AREA_NONE;
                return true;
        }
        switch (touchArea) {
            case AREA_SV:
                sat = clamp((x - svRect.left) / svRect.width());
                val = 1f - clamp((y - svRect.top) / svRect.height());
                break;
            case AREA_HUE:
                // Vertical position maps to hue inverted; for example a touch a quarter of the way
                // down gives 270.
                hue = 360f * (1f - clamp((y - hueRect.top) / hueRect.height()));
                break;
            case AREA_ALPHA:
                // For example, a touch at the middle of the bar gives round(127.5) = 128.
                alpha = Math.round(255 * clamp((x - alphaRect.left) / alphaRect.width()));
                break;
            default:
                // A touch-down outside all regions is not consumed, so the view gets no further
                // events of that gesture.
                return false;
        }
        invalidate();
        if (listener != null) listener.onColorChanged(getColor());
        return true;
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
