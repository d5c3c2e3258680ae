package com.galnovan.prefs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovan.dialog.CustomDialog;
import com.galnovan.popdiary.BaseActivity;
import com.galnovan.popdiary.R;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;

/**
 * Shows the current and latest app version and a button to the store page. The latest version is
 * fetched only when the Google Play services package is present; otherwise an install prompt is
 * shown instead.
 */
public class PrefsInfoAbout extends BaseActivity {
	private CustomDialog mCustomDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs_info_update);
		ThemeUtils.setWindowCustomColor(PrefsInfoAbout.this, R.color.s_cyan_dark);
		ImageView back_btn = findViewById(R.id.info_update_back);
		ImageView popdiary = findViewById(R.id.info_popdiary);
		TextView current_tv = findViewById(R.id.current_version);
		TextView latest_tv = findViewById(R.id.latest_version);
		TextView check_update = findViewById(R.id.check_update);
		ThemeImageviewPopdiary(popdiary);

		back_btn.setOnClickListener(mCloseListener);
		check_update.setOnClickListener(mUpdateListener);

		// Without Play services the version checker never runs, so both version fields keep
		// whatever the layout gives them.
		if(isInstalledGooglePlayService()) {
			PlayVersionChecker versionChecker = new PlayVersionChecker(PrefsInfoAbout.this, current_tv, latest_tv);
			versionChecker.execute();
		} else {
			installPlayService();
		}
	}

	/**
	 * Checks presence by package name only. NameNotFoundException is the sole "absent" signal, so
	 * any other result counts as installed.
	 */
	private boolean isInstalledGooglePlayService(){
		boolean isInstalled;
		try {
			getPackageManager().getApplicationInfo("com.google.android.gms", 0);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}
		return isInstalled;
	}

	/**
	 * mCustomDialog is assigned only in installPlayService, so this listener and the dismiss one
	 * work only from that dialog. The dialog is dismissed whether or not the store opened.
	 */
	private View.OnClickListener installClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				// Limits the intent to the Play Store app. If that app is missing, a toast is
				// shown instead of falling back to a browser.
				intent.setPackage("com.android.vending");
				startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				showToast(getString(R.string.sync_32));
			}
			mCustomDialog.dismiss();
		}
	};

	private View.OnClickListener dismissClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			mCustomDialog.dismiss();
		}
	};

	private void installPlayService(){
		mCustomDialog = new CustomDialog(this, getString(R.string.sync_30), getString(R.string.sync_36), getString(R.string.dialog_01), getString(R.string.dialog_08), dismissClickListener, installClickListener);
		mCustomDialog.show();
	}

	public void PrefsInfoOnClick(View view) {
		nfinish();
	}

	/**
	 * Goes through runOnUiThread so this can be called from any thread.
	 */
	public void showToast(final String msg){
		runOnUiThread(() -> Utils.showToast(PrefsInfoAbout.this, msg));
	}

	@Override
	public void onBackPressed() {
		nfinish();
	}

	/**
	 * The 0 means no enter animation for the screen coming back. This screen leaves with the
	 * fade-zoom.
	 */
	private void nfinish() {
		PrefsInfoAbout.this.finish();
		overridePendingTransition(0, R.anim.fade_zoom_out);
	}

	private View.OnClickListener mCloseListener = view -> nfinish();
	private View.OnClickListener mUpdateListener = view -> {
		final String appPackageName = getPackageName();
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
		Utils.callActivity = true;
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, including coming back from the store page.
		Utils.onResumeLockState(PrefsInfoAbout.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Picks the logo tint by theme index 1–20. Any other value leaves the background from the
	 * layout.
	 */
	private void ThemeImageviewPopdiary(ImageView popdiary) {
		switch (ThemeUtils.sTheme) {
			case 1:
				popdiary.setBackgroundResource(R.drawable.ic_popdiary_blue);
				break;
			case 2:
				popdiary.setBackgroundResource(R.drawable.ic_popdiary_purple);
				break;
			case 3:
				popdiary.setBackgroundResource(R.drawable.ic_popdiary_green);
				break;
			case 4:
				popdiary.setBackgroundResource(R.drawable.ic_popdiary_orange);
				break;
			case 5:
				popdiary.setBackgroundResource(R.drawable.ic_popdiary_pink);
				break;
			case 6:
				popdiary.setBackgroundResource(R.drawable.ic_popdiary_cyan);
				break;
			case 7:
				popdiary.setBackgroundResource(R.drawable.ic_popdiary_teal);
				break;
			case 8:
				popdiary.setBackgroundResource(R.drawable.ic_popdiary_indigo);
				break;
			case 9:
				popdiary.setBackgroundResource(R.drawable.ic_popdiary_yellow);
				break;
			case 10:
				popdiary.setBackgroundResource(R.drawable.ic_popdiary_dpurple);
				break;
			case 11:
				popdiary.setBackgroundResource(R.drawable.ic_popdiary_bgrey);
				break;
			case 12:
				popdiary.setBackgroundResource(R.drawable.ic_popdiary_brown);
				break;
			case 13:
				popdiary.setBackgroundResource(R.drawable.ic_popdiary_black);
				break;
			case 14:
				popdiary.setBackgroundResource(R.drawable.ic_popdiary_bluegrey);
				break;
			case 15:
				popdiary.setBackgroundResource(R.drawable.ic_popdiary_lgreen);
				break;
			case 16:
				popdiary.setBackgroundResource(R.drawable.ic_popdiary_olive);
				break;
			case 17:
				popdiary.setBackgroundResource(R.drawable.ic_popdiary_violet);
				break;
			case 18:
				popdiary.setBackgroundResource(R.drawable.ic_popdiary_sbrown);
				break;
			case 19:
				popdiary.setBackgroundResource(R.drawable.ic_popdiary_sgrey);
				break;
			case 20:
				popdiary.setBackgroundResource(R.drawable.ic_popdiary_gold);
				break;
		}
	}
}
