/*
 * The screen shows the saved account and the last sync date, then runs the restore through
 * SyncActivity.goSyncDiaryGDrive with code 4. It refuses to start while NetworkUtils.syncStatus is
 * "sync". setPostExecute and updateRestoreSync extend SyncActivity hooks: the first only adds a
 * failure message, the second returns the result and closes. When the account picker or the
 * consent screen interrupts the flow, onActivityResult saves the chosen account and starts the
 * same code again.
 */
package com.galnovan.sync;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.galnovan.popdiary.R;
import com.galnovan.utils.Utils;

/**
 * Restores the newest database copy from Google Drive (sync code 4). Started with extra "mode":
 * 0 from the intro, which restores at once, 1 from the sync settings, which waits for the restore
 * button. Finishes with RESULT_OK and extra "restoreOK" = true after a restore.
 */
public class RestoreSyncGDrive extends SyncActivity {

    private TextView sync_message, sync_start;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_activity);

        InitSyncBar(findViewById(android.R.id.content));

        sync_message = findViewById(R.id.sync_message);
        sync_start = findViewById(R.id.sync_start);
        ((TextView) findViewById(R.id.sync_title)).setText(getString(R.string.syncrs_title));
        sync_start.setText(getString(R.string.syncrs_start));
        setMessage();
        SetSyncDate();

        // Both the button and the automatic start go through startRestore, so a tap while a task
        // runs is ignored.
        sync_start.setOnClickListener(v -> startRestore());
        findViewById(R.id.sync_close).setOnClickListener(v -> finish());

        // A missing extra counts as mode 0, so starting the screen without it restores at once.
        if (getIntent().getIntExtra("mode", 0) == 0)
            startRestore();
    }

    private void setMessage() {
        // With ACCOUNT_NAME unset, the message falls back to the no-account string.
        String account = Utils.pref.getString("ACCOUNT_NAME", null);
        sync_message.setText(getString(R.string.syncrs_message, account != null ? account : getString(R.string.syncrs_no_account)));
    }

    private void startRestore() {
        // Guards against a second task while the shared NetworkUtils flag says one is running.
        if (NetworkUtils.syncStatus.equals("sync"))
            return;
        goSyncDiaryGDrive(4);
    }

    @Override
    public void setPostExecute(Boolean result) {
        super.setPostExecute(result);
        // On success the message is left as it is.
        if (!result)
            sync_message.setText(getString(R.string.syncrs_failed));
    }

    @Override
    public void updateRestoreSync() {
        super.updateRestoreSync();
        // A fresh Intent that carries only the flag the caller reads back.
        Intent intent = new Intent();
        intent.putExtra("restoreOK", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Account picker (21) and the restore consent screen (24) come back here and the restore goes
     * on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reset for every result, cancelled ones included, since any result means the outside
        // screen has closed.
        Utils.callActivity = false;
        // A cancelled picker or refused consent leaves the screen idle, with no retry.
        if (resultCode != RESULT_OK)
            return;

        // data can be null from the picker; a result with no account name also ends here without
        // retrying.
        if (requestCode == REQUEST_ACCOUNT_PICKER && data != null) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (accountName != null) {
                // Saved first because setMessage reads the account back from the preferences.
                Utils.savePrefs("ACCOUNT_NAME", accountName);
                setMessage();
                goSyncDiaryGDrive(4);
            }
        } else if (requestCode == REQUEST_AUTHORIZATION_RESTORE) {
            goSyncDiaryGDrive(4);
        }
    }
}
