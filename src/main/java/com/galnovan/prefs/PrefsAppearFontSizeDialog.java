/*
 * Lets the user choose a note font size in sp on a seek bar, previewing one line at that size
 * times the scale passed in. The seek progress is the size itself: 16 draws the thumb in cyan and
 * any other value in orange. The caller reads isOK() and getFontSize() from its dismiss listener.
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

public class PrefsAppearFontSizeDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private int fontSize;
    /**
     * Only scales the preview text; it is never changed or returned.
     */
    private float fontScale;
    private boolean isOK = false;

    public PrefsAppearFontSizeDialog(Context context, int fontSize, float fontScale) {
        super(context, R.style.Dialog);
        this.context = context;
        this.fontSize = fontSize;
        this.fontScale = fontScale;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs_appear_fontsize_dialog);
        TextView content = findViewById(R.id.dialog_content);
        // For example, size 16 with scale 1.2 previews at 19.2 sp.
        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize * fontScale);

		IndicatorSeekBar seekBar = findViewById(R.id.fontSize_seekBar);
		seekBar.setProgress(fontSize);
		int color = (fontSize == 16) ? R.color.s_cyan : R.color.orange_01;
		seekBar.thumbColor(ContextCompat.getColor(context, color));
		seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
			@Override
			public void onSeeking(SeekParams seekParams) {
				// fontSize follows the bar even if the dialog is later cancelled, so getFontSize
				// is meaningful only when isOK() is true.
				fontSize = seekParams.progress;
				content.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize * fontScale);
				int color = (fontSize == 16) ? R.color.s_cyan : R.color.orange_01;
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
        // The positive button sets isOK before dismiss(), which is what fires the caller's
        // listener.
        if (v.getId() == R.id.dialog_positive) {
            isOK = true;
        }
        dismiss();
    }

    public boolean isOK() {
        return isOK;
    }

    public int getFontSize() {
        return fontSize;
    }
}
