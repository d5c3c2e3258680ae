/*
 * Shows a fixed information layout whose close button dismisses the dialog; it reads and writes no
 * state.
 */
package com.galnovan.settings;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.galnovan.popdiary.R;

/**
 * Tells how the restore-from-storage screen reads a backup: a picked POPdiary or Data folder, or
 * one picked backup file. Its only action is closing.
 */
public class SyncInfoSafDialog extends Dialog {

    public SyncInfoSafDialog(Activity activity) {
        // Uses the translucent style rather than the MaterialDialog style of the preference
        // dialogs.
        super(activity, R.style.MaterialTranslucent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_sync_info_saf_dialog);
        findViewById(R.id.saf_info_close).setOnClickListener(view -> dismiss());
    }
}
