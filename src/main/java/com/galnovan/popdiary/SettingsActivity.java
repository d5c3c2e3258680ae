/*
 * Screen listing the settings entries. Each entry either starts a settings activity through
 * callSettings or shows a dialog in place. The gallery checkbox reads and writes the USINGGALLERY
 * preference directly. The static SetActivity points at the live instance from onCreate until
 * onDestroy. onActivityResult and onResume work together with the lock state kept in Utils.
 */
package com.galnovan.popdiary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;

import com.galnovan.prefs.PrefsAppear;
import com.galnovan.prefs.PrefsCalendar;
import com.galnovan.prefs.PrefsInfoAbout;
import com.galnovan.prefs.PrefsInfoDatapathDialog;
import com.galnovan.prefs.PrefsInfoNoticeDialog;
import com.galnovan.prefs.PrefsInfoPermissionDialog;
import com.galnovan.prefs.PrefsInfoUpgradeDialog;
import com.galnovan.prefs.PrefsReminderDialog;
import com.galnovan.settings.SyncSettings;
import com.galnovan.utils.Utils;

/**
 * The settings list, opened from the main screen: one entry per settings screen or info dialog.
 * SetActivity lets a settings screen close this one too (the sync screen does after an account
 * change).
 */
public class SettingsActivity extends BaseActivity {
    /**
     * Cleared in onDestroy only while it still points at that instance, so a newer instance stays
     * reachable.
     */
    public static Activity SetActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        SetActivity = this;

        findViewById(R.id.sa_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.sa_appear).setOnClickListener(v -> callSettings(PrefsAppear.class));
        findViewById(R.id.sa_calendar).setOnClickListener(v -> callSettings(PrefsCalendar.class));
        findViewById(R.id.sa_sync).setOnClickListener(v -> callSettings(SyncSettings.class));
        findViewById(R.id.sa_about).setOnClickListener(v -> callSettings(PrefsInfoAbout.class));
        findViewById(R.id.sa_reminder).setOnClickListener(v -> {
            // The dialog leaves saving to its caller.
            PrefsReminderDialog dialog = new PrefsReminderDialog(this);
            // Saving on dismiss stores the alarm data however the dialog closes, by a button, back
            // or an outside touch.
            dialog.setOnDismissListener(d -> dialog.saveAlarmData());
            dialog.show();
        });
        findViewById(R.id.sa_datapath).setOnClickListener(v -> new PrefsInfoDatapathDialog(this).show());
        findViewById(R.id.sa_notice).setOnClickListener(v -> new PrefsInfoNoticeDialog(this).show());
        findViewById(R.id.sa_permission).setOnClickListener(v -> new PrefsInfoPermissionDialog(this).show());
        findViewById(R.id.sa_upgrade).setOnClickListener(v -> new PrefsInfoUpgradeDialog(this, 0).show());

        // Photo pickers: the system picker instead of the app's album (read by the splash editor).
        CheckBox gallery = findViewById(R.id.sa_gallery);
        // Defaults to unchecked when the preference was never saved.
        gallery.setChecked(Utils.pref.getBoolean("USINGGALLERY", false));
        // Each toggle is written at once; there is no separate save step.
        gallery.setOnCheckedChangeListener((b, isChecked) -> Utils.savePrefs("USINGGALLERY", isChecked));
    }

    private void callSettings(Class<?> screen) {
        // Every settings screen uses request code 9000; onActivityResult does not check the code.
        Utils.callActivityForResult(this, new Intent(this, screen), 9000, R.anim.slide_up_pager);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Resets Utils.lockState2 whenever a launched screen returns, whatever the codes; the
        // platform calls this before onResume, where Utils.onResumeLockState runs.
        Utils.lockState2 = false;
    }

    @Override
    public void onBackPressed() {
        finish();
        // Called after finish so the closing uses the fade-zoom exit animation with no enter
        // animation.
        overridePendingTransition(0, R.anim.fade_zoom_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResumeLockState(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check keeps a newer instance's reference when an older one is destroyed
        // later.
        if (SetActivity == this) SetActivity = null;
    }
}
