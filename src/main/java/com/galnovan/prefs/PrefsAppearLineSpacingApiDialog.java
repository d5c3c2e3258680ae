/*
 * A full-screen translucent dialog that shows a fixed line-spacing layout, slides up when it
 * opens, and gets its toolbar, titled with setting_208, from ThemeUtils.initPrefsToolbar.
 */
package com.galnovan.prefs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.galnovan.popdiary.R;
import com.galnovan.utils.ThemeUtils;

public class PrefsAppearLineSpacingApiDialog extends Dialog {
	private Context c;

	public PrefsAppearLineSpacingApiDialog(Context context) {
		super(context, R.style.MaterialTranslucent);
		c = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs_appear_linespacing_api_dialog);
		getWindow().setWindowAnimations(R.style.DialogAnimationSlideUp);
		initToolbar();
	}

	private void initToolbar() {
		ThemeUtils.initPrefsToolbar(this, R.string.setting_208);
	}

}
