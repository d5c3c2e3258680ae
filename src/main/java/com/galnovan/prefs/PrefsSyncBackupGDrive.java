/*
 * Shows the sync screen with a title, a message naming the saved account, and start and close
 * buttons, then starts a Drive run at once; the run and its completion callback belong to
 * SyncActivity. A successful setPostExecute closes the screen with the result. A failed one keeps
 * it open with a failure message, so start can be pressed again. Account-picker and authorization
 * screens return through onActivityResult, which saves a picked account and retries the run.
 */
package com.galnovan.prefs;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.galnovan.popdiary.R;
import com.galnovan.sync.NetworkUtils;
import com.galnovan.sync.SyncActivity;
import com.galnovan.utils.Utils;

/**
 * Drive sync screen of the older PrefsSync. Extra "mode": 1 two-way sync, 2 backup. Finishes
 * with RESULT_OK and extra "isDone" = true when the run succeeded.
 */
public class PrefsSyncBackupGDrive extends SyncActivity {

    private int mode;
    private TextView sync_message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_activity);

        InitSyncBar(findViewById(android.R.id.content));

        // A missing extra gives 1, and startSync maps every value other than 2 to 1.
        mode = getIntent().getIntExtra("mode", 1);
        sync_message = findViewById(R.id.sync_message);
        ((TextView) findViewById(R.id.sync_title)).setText(getString(R.string.syncbk_title));
        sync_message.setText(getString(R.string.syncbk_message, Utils.pref.getString("ACCOUNT_NAME", "")));
        TextView sync_start = findViewById(R.id.sync_start);
        sync_start.setText(getString(R.string.syncbk_start));
        sync_start.setOnClickListener(v -> startSync());
        findViewById(R.id.sync_close).setOnClickListener(v -> finish());
        SetSyncDate();

        startSync();
    }

    private void startSync() {
        // Does nothing while NetworkUtils.syncStatus is "sync". A tap on start or a retry from
        // onActivityResult at that moment starts nothing.
        if (NetworkUtils.syncStatus.equals("sync"))
            return;
        initSyncVar(true);
        goSyncDiaryGDrive(mode == 2 ? 2 : 1);
    }

    @Override
    public void setPostExecute(Boolean result) {
        super.setPostExecute(result);
        // On failure no result is set and the screen stays open, so the caller gets no "isDone"
        // unless a later run succeeds.
        if (result) {
            Intent intent = new Intent();
            intent.putExtra("isDone", true);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            sync_message.setText(getString(R.string.syncbk_failed));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared before the result check, so a cancelled picker or authorization screen also
        // resets it.
        Utils.callActivity = false;
        if (resultCode != RESULT_OK)
            return;

        if (requestCode == REQUEST_ACCOUNT_PICKER && data != null) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (accountName != null) {
                Utils.savePrefs("ACCOUNT_NAME", accountName);
                startSync();
            }
        } else if (requestCode >= REQUEST_AUTHORIZATION_SYNC && requestCode <= REQUEST_AUTHORIZATION_RESTORE) {
            startSync();
        }
    }
}
