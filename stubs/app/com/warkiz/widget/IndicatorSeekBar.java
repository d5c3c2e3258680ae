// Stand-in for com.warkiz.widget.IndicatorSeekBar of the IndicatorSeekBar 2.x library (not served here):
// a SeekBar over a float range from app:isb_min to app:isb_max (defaults 0 and 100), in steps of 0.1 when
// app:isb_progress_value_float is true or a bound is not whole, else of 1; the value shows beside the bar.
// Only the members the app calls: setProgress(float), thumbColor(int), setOnSeekChangeListener.
package com.warkiz.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class IndicatorSeekBar extends LinearLayout {
    private static final String NS = "http://schemas.android.com/apk/res-auto";
    private final SeekBar bar;
    private final TextView indicator;
    private final float min;
    private final int scale;
    private OnSeekChangeListener listener;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float max = 100f;
        float minValue = 0f;
        boolean isFloat = false;
        if (attrs != null) {
            minValue = attrs.getAttributeFloatValue(NS, "isb_min", 0f);
            max = attrs.getAttributeFloatValue(NS, "isb_max", 100f);
            isFloat = attrs.getAttributeBooleanValue(NS, "isb_progress_value_float", false);
        }
        min = minValue;
        scale = (isFloat || min != Math.round(min) || max != Math.round(max)) ? 10 : 1;

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        bar = new SeekBar(context);
        bar.setMax(Math.round((max - min) * scale));
        addView(bar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        indicator = new TextView(context);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        showValue();

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showValue();
                if (listener != null) listener.onSeeking(new SeekParams(value()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStartTrackingTouch(IndicatorSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStopTrackingTouch(IndicatorSeekBar.this);
            }
        });
    }

    private float value() {
        return (Math.round(min * scale) + bar.getProgress()) / (float) scale;
    }

    private void showValue() {
        float v = value();
        indicator.setText(scale == 1 ? String.valueOf(Math.round(v)) : String.format(Locale.US, "%.1f", v));
    }

    /** Moves the thumb to the value (clamped to the range); a change is reported to onSeeking. */
    public void setProgress(float progress) {
        bar.setProgress(Math.round((progress - min) * scale));
    }

    public void thumbColor(int color) {
        bar.setThumbTintList(ColorStateList.valueOf(color));
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }
}
