/*
 * Lets the user choose a text scale on a seek bar whose progress is the scale times 100, with two
 * sample lines resized live as a preview. Each move stores the new scale and recolors the thumb:
 * cyan at exactly 1.0, orange otherwise. The caller reads isOK() and getFontScale() from its
 * dismiss listener.
 */
package com.galnovan.prefs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galnovan.popdiary.R;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

public class PrefsAppearFontScaleDialog extends Dialog implements View.OnClickListener {

    private Context context;
    /**
     * Updated on every seek move, so after Cancel it may differ from the value passed in.
     */
    private float scale;
    private boolean isOK = false;

    public PrefsAppearFontScaleDialog(Context context, float scale) {
        super(context, R.style.Dialog);
        this.context = context;
        this.scale = scale;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs_appear_fontscale_dialog);
        TextView contentOne = findViewById(R.id.dialog_content1);
        // Preview sizes are 15 and 13 dp times the scale; for example, scale 1.2 gives 18 and 15.6
        // dp.
        contentOne.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15 * scale);
        TextView contentTwo = findViewById(R.id.dialog_content2);
        contentTwo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13 * scale);

        IndicatorSeekBar seekBar = findViewById(R.id.fontScale_seekBar);
        // The int cast truncates, so 1.157 becomes progress 115.
        seekBar.setProgress((int) (scale * 100));
        int color = (scale == 1F) ? R.color.s_cyan : R.color.orange_01;
        seekBar.thumbColor(ContextCompat.getColor(context, color));
        seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Reverse mapping from progress to scale; for example, progress 120 gives 1.2.
                scale = (float) seekParams.progress / 100;
                contentOne.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15 * scale);
                contentTwo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13 * scale);
                int color = (scale == 1F) ? R.color.s_cyan : R.color.orange_01;
                seekBar.thumbColor(ContextCompat.getColor(context, color));
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });


        TextView cancel = findViewById(R.id.dialog_negative);
        TextView ok = findViewById(R.id.dialog_positive);
        cancel.setOnClickListener(this);
        ok.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // isOK is set before dismiss() so the caller's dismiss listener already sees it.
        if (v.getId() == R.id.dialog_positive) {
            isOK = true;
        }
        dismiss();
    }

    public boolean isOK() {
        return isOK;
    }

    public float getFontScale() {
        return scale;
    }
}
