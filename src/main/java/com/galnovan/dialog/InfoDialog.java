/*
 * Shows one of three informational dialogs chosen by mode: modes 1 and 2 pick the intro layouts,
 * and any other value picks the update layout. The OK button dismisses the dialog. Dismissing a
 * mode-1 dialog opens a new mode-2 dialog with the same context, so the two appear one after the
 * other.
 */
package com.galnovan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import com.galnovan.popdiary.POPdiary;
import com.galnovan.popdiary.R;

public class InfoDialog extends Dialog {
	private Context context;
	private int mode;

	public InfoDialog(Context context, int mode) {
		super(context, R.style.Dialog);
		this.context = context;
		this.mode = mode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int layout_res;

		switch (mode) {
			case 1:
				layout_res = R.layout.intro_info_dialg;
				break;
			case 2:
				layout_res = R.layout.intro_renewal_dialg;
				break;
			default:
				layout_res = R.layout.update_dialog;
				break;
		}

        setContentView(layout_res);
		getWindow().getAttributes().windowAnimations = R.style.DialogAnimationZoomOn;

		findViewById(R.id.info_ok).setOnClickListener(v -> {
            dismiss();
        });

		// After the intro info dialog, show the renewal dialog
		setOnDismissListener(dialog -> {
            // Only mode 1 chains to mode 2, and mode 2 chains to nothing, so the sequence stops
            // after two dialogs.
            if (mode == 1) {
                new InfoDialog(context, 2).show();
            }
        });
	}

	private SpannableString getFontSpannable() {
		// The text comes from the static POPdiary.POPActivity, not from this dialog's context. The
		// color span then covers the string's full length.
		String address = POPdiary.POPActivity.getString(R.string.diary_41);
		SpannableString sp = new SpannableString(address);
		ForegroundColorSpan span = new ForegroundColorSpan(
				ContextCompat.getColor(getContext(), R.color.color_indigo));
		sp.setSpan(span, 0, sp.length(), 0);
		return sp;
	}
}
