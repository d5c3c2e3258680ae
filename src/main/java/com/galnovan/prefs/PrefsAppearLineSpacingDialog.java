/*
 * A dialog that previews sample text at the saved font size while a seek bar changes the
 * line-spacing multiplier live. The caller builds it with the current multiplier, shows it, and
 * after it is dismissed reads isOk() and getLineSpacing(). Only the positive button sets isOk. The
 * spacing value follows the slider even when the dialog is cancelled, so the caller must check
 * isOk before using it.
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
import com.galnovan.utils.Utils;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

public class PrefsAppearLineSpacingDialog extends Dialog implements
		android.view.View.OnClickListener {
	private Context c;
	private float spacing;
	/**
	 * Starts false and is set only by the positive button, so back, an outside tap or the negative
	 * button all leave it false.
	 */
	private boolean isOk = false;

	public PrefsAppearLineSpacingDialog(Context context, float lineSpacing) {
		super(context, R.style.Dialog);
		c = context;
		spacing = lineSpacing;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs_appear_linespacing_dialog);
		TextView content = findViewById(R.id.dialog_content);
		// The preview uses the font size from the "fontSize" preference, 16 sp when unset, so it
		// matches the text the spacing will apply to.
		int fontSize = Utils.pref.getInt("fontSize", 16);
		content.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		// The extra spacing is 0 and spacing is the multiplier, so 1.5 gives lines one and a half
		// times their normal height.
		content.setLineSpacing(0.0f, spacing);

		final IndicatorSeekBar seekBar = findViewById(R.id.lineSpacing_seekBar);
		seekBar.setProgress(spacing);
		// The thumb is cyan only at exactly 1.0, that is single spacing, and orange for any other
		// value. The same check repeats while the user drags.
		seekBar.thumbColor(ContextCompat.getColor(c, spacing == 1.0f ? R.color.s_cyan : R.color.orange_01));
		seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
			@Override
			public void onSeeking(SeekParams params) {
				// The spacing field is overwritten on every move, before the user confirms, which
				// is why getLineSpacing alone does not tell whether the change was accepted.
				spacing = params.progressFloat;
				content.setLineSpacing(0.0f, spacing);
				seekBar.thumbColor(ContextCompat.getColor(c, spacing == 1.0f ? R.color.s_cyan : R.color.orange_01));
			}

			@Override
			public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
			}
		});

		TextView negative = findViewById(R.id.dialog_negative);
		TextView positive = findViewById(R.id.dialog_positive);
		negative.setOnClickListener(this);
		positive.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Any view other than the positive button, in practice the negative one, dismisses without
		// setting isOk.
		if (view.getId() == R.id.dialog_positive)
			isOk = true;
		dismiss();
	}

	public float getLineSpacing() {
		return spacing;
	}

	public boolean isOk() {
		return isOk;
	}

}
