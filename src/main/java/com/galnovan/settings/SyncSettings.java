/*
 * Hosts the sync and backup settings screen: the activity shows a preference fragment that reads
 * and writes shared preferences through Utils.pref and Utils.savePrefs. The fragment drives
 * account choice, Drive and local restores, export options and media-sync toggles, and launches
 * pickers and restore screens with request codes that its onActivityResult and
 * onRequestPermissionsResult handle. The activity and fragment share two values: the fragment
 * records the account name at open in oldAccountName and builds exportDialog, which the activity
 * updates when a folder tree result arrives. On back or confirm, the activity compares the stored
 * account with oldAccountName and, if it changed, restarts the main screen before finishing.
 */
package com.galnovan.settings;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnovan.backup.RestoreStorage;
import com.galnovan.backup.SettingsExportPathDialog;
import com.galnovan.dialog.CustomDialog;
import com.galnovan.helper.DividerItemDecoration;
import com.galnovan.popdiary.BaseActivity;
import com.galnovan.popdiary.POPdiary;
import com.galnovan.popdiary.R;
import com.galnovan.popdiary.SettingsActivity;
import com.galnovan.prefs.RestoreDatabaseDialog;
import com.galnovan.sync.GoogleDriveUtils;
import com.galnovan.sync.RestoreSyncGDrive;
import com.galnovan.sync.SyncActivity;
import com.galnovan.utils.DateUtils;
import com.galnovan.utils.PermissionUtils;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.Collections;

public class SyncSettings extends BaseActivity {

    /**
     * Request code for launching RestoreStorage; a RESULT_OK answer under this code only shows the
     * restore-complete toast.
     */
    private static final int REQUEST_SAF_SCOPED_STORAGE = 1006;

    /**
     * Set by the fragment's showExportPathDialog; onActivityResult updates it only while it is
     * still showing.
     */
    public SettingsExportPathDialog exportDialog;

    /**
     * Account name seen when the screen opened; stays null when the account permission is missing
     * or no name is saved, and then SavePrefsBackup never restarts anything.
     */
    private String oldAccountName = null;
    private static final int REQ_CODE_REQUEST_SETTING = 20;

    /**
     * Loads the fragment under the "prefsSync" tag and registers the back handler, so back goes
     * through SavePrefsBackup instead of a plain finish.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs_layout);

        initToolbar();
        getSupportFragmentManager().beginTransaction().replace(R.id.prefs_content, new PrefsSyncFragment(), "prefsSync").commit();

        backPressedCallback();

    }

    private void initToolbar() {
        ThemeUtils.initPrefsToolbar(this, R.string.setting_03);
    }

    /**
     * Handles a folder tree result under request code 9212; it keeps access to that tree across
     * restarts and stores it as the export location.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 9212 && data != null) {
            final Uri treeUri = data.getData();
            if (treeUri != null) {
                // Only the read and write grant bits are kept, because
                // takePersistableUriPermission accepts no other flags; for example a result
                // carrying read, write and other flags is reduced to read|write.
                int mode = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(treeUri, mode);

                Utils.savePrefs("EXPORT_URI", treeUri.toString());
                // Clearing the last export time makes exportPathSummary show only the new path,
                // without a stale date line.
                Utils.savePrefs("EXPORT_TIME", "");

                // When the dialog has already closed, the URI is still saved; the dialog's dismiss
                // listener in the fragment refreshes the summary.
                if (exportDialog != null && exportDialog.isShowing()) {
                    exportDialog.setTextExportPath(treeUri.toString());
                    exportDialog.autoBackup();
                }
            }
        }

    }

    /**
     * Inserts the numeric result code into the formatted error text and shows it in a one-button
     * dialog.
     */
    public void showErrorMessage(int res) {
        String msg = String.format(getString(R.string.vivi_129), res);
        CustomDialog dlg = new CustomDialog(SyncSettings.this, "", msg, getString(R.string.dialog_03));
        dlg.show();
    }

    // 계정정보 수정권한 스낵바
    public void showSnackBar() {

        // Anchors the snackbar on the content root; its action opens this app's system details
        // page, where the user can grant the account permission.
        Snackbar snack = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.deco_063), Snackbar.LENGTH_LONG);
        snack.setAction(getString(R.string.dialog_10), view -> {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            } catch (Exception e) { }
        });
        Utils.SnackBarStyle(this, snack);
        snack.show();

    }

    // 백업설정 저장
    public void SavePrefsBackup() {

        // A restart happens only when an account was known at open and the saved one now differs;
        // choosing the same account leaves the stored name unchanged.
        if (oldAccountName != null) {
            String accountName = Utils.pref.getString("ACCOUNT_NAME", oldAccountName);
            if (!oldAccountName.equals(accountName)) {
                // Dropping the cached Drive service forces it to be rebuilt for the new account.
                SyncActivity.mService = null;
                POPdiary pop = (POPdiary) POPdiary.POPActivity;
                if (pop != null && !pop.isFinishing()) {
                    pop.finish();
                }
                // The main activity is relaunched through its own context even after finish() was
                // called on it, so a fresh instance starts for the new account.
                if (pop != null) {
                    pop.startActivity(new Intent(pop, pop.getClass()));
                }
                SettingsActivity settingsActivity = (SettingsActivity) SettingsActivity.SetActivity;
                if (settingsActivity != null && !settingsActivity.isFinishing()) {
                    settingsActivity.finish();
                }
            }
        }
        // Always runs, so both the back handler and PrefsOnClick close this screen whether or not
        // the account changed.
        finish();
    }

    // 백업설정 완료
    public void PrefsOnClick(View v) {
        SavePrefsBackup();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResumeLockState(this);
    }

    // 백버튼 킬때 _ 저장 후 백업체크
    private void backPressedCallback() {
        // Enabled from the start, so it takes every back press on this activity.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                SavePrefsBackup();
            }

        };
        this.getOnBackPressedDispatcher().addCallback(callback);
    }

    /**
     * 동기화 설정 페이지
     */
    public static class PrefsSyncFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {
        /**
         * Preference fields are filled in findViews and used by the click handler and the summary
         * helpers; they are non-null only after onCreatePreferences has run.
         */
        private Preference pref_account, pref_sync_date, pref_export_path, pref_restore_storage, pref_restore_gdrive, pref_restore_db;
        private CheckBoxPreference pref_sync_usedata, sync_photo, sync_file, pref_export_data;
        private Preference pref_go_drive;
        /**
         * Account chosen or loaded; used to ignore choosing the same account again.
         */
        private String mAccountName = null;
        private RestoreDatabaseDialog restoreDialog;

        /**
         * Reads saved values into the widgets; the photo and file toggles default to on, while
         * mobile data and export default to off.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings_sync, rootKey);
            findViews();

            // Without GET_ACCOUNTS the saved name is not shown and oldAccountName stays null; the
            // summary explains that the permission is needed instead.
            if (PermissionUtils.hasPermission(getActivity(), Manifest.permission.GET_ACCOUNTS)) {
                mAccountName = Utils.pref.getString("ACCOUNT_NAME", null);
                if (!TextUtils.isEmpty(mAccountName)) {
                    pref_account.setSummary(mAccountName);
                    ((SyncSettings) getActivity()).oldAccountName = mAccountName;
                }
            } else {
                pref_account.setSummary(getString(R.string.setting_34));
            }
            pref_sync_usedata.setChecked(Utils.pref.getBoolean("SYNCUSEDATA", false));
            pref_export_data.setChecked(Utils.pref.getBoolean("SYNC_EXPORT", false));

            sync_photo.setChecked(Utils.pref.getBoolean("SYNC_PHOTO", true));
            sync_file.setChecked(Utils.pref.getBoolean("SYNC_FILE", true));
            exportPathSummary();

            prefSyncDate();

        }

        /**
         * Every preference gets this fragment as its click listener, so onPreferenceClick
         * dispatches on the key.
         */
        private void findViews() {
            pref_account = findPreference("pref_account");
            pref_sync_usedata = findPreference("pref_sync_usedata");
            pref_restore_gdrive = findPreference("pref_restore_gdrive"); // 다른 컴에서 복원하기
            pref_sync_date = findPreference("pref_sync_date");
            pref_go_drive = findPreference("pref_go_drive"); // 구글Drive 이동
            pref_export_data = findPreference("pref_export_data"); // 데이터 내보내기
            pref_export_path = findPreference("pref_export_path"); // 데이터 새로운 경로
            sync_photo = findPreference("sync_photo"); // 미디어파일 동기화
            sync_file = findPreference("sync_file"); // 첨부파일 동기화
            pref_restore_storage = findPreference("pref_restore_storage");
            pref_restore_db = findPreference("pref_restore_db");

            pref_account.setOnPreferenceClickListener(this);
            pref_sync_usedata.setOnPreferenceClickListener(this);
            pref_restore_gdrive.setOnPreferenceClickListener(this);
            pref_go_drive.setOnPreferenceClickListener(this);
            pref_export_data.setOnPreferenceClickListener(this);
            pref_export_path.setOnPreferenceClickListener(this);
            sync_photo.setOnPreferenceClickListener(this);
            sync_file.setOnPreferenceClickListener(this);
            pref_restore_storage.setOnPreferenceClickListener(this);
            pref_restore_db.setOnPreferenceClickListener(this);

        }

        /**
         * Removes the library's built-in dividers and adds DividerItemDecoration with the app's
         * own drawable; the list exists only once the view does.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            setDivider(null);
            setDividerHeight(0);

            if (getView() != null) {
                RecyclerView recycler = getListView();
                recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
                recycler.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.divider));
            }

        }


        // 동기화일자 업데이트
        private void prefSyncDate() {
            // Missing SYNC_TIME reads as an empty string, and every branch that depends on a date
            // then leaves the summary as it was.
            String sdate = Utils.pref.getString("SYNC_TIME", ""); // sdate 동기화일자
            boolean syncStatus = Utils.pref.getBoolean("SYNC_STATUS", false); // 동기화상태 O.K or Faild...
            boolean authStatus = Utils.pref.getBoolean("AUTH_STATUS", false); // 권한오류

            // No SYNC_STATUS key at all means no sync has ever run; only then is the message shown
            // without checking the date.
            if (!Utils.pref.contains("SYNC_STATUS")) { // 계정설정을 안했다면..
                String msg = getString(R.string.sync_13);
                pref_sync_date.setSummary(msg);
            } else if (syncStatus) {
                // Successful sync: grey text with the formatted date followed by the success
                // suffix.
                if (!sdate.isEmpty()) {
                    String msg = DateUtils.format3(getActivity(), sdate) + getString(R.string.sync_11);
                    setSpannableString(pref_sync_date, msg, 0xFF999999); // COLOR_GRAY 상태O.K
                }
            } else {
                // Failed sync: an auth failure shows the date in red with the error suffix, and
                // any other failure shows the same grey message as the never-synced case.
                if (!sdate.isEmpty()) {
                    if (authStatus) { // 권한오류
                        String msg = DateUtils.format3(getActivity(), sdate) + getString(R.string.sync_12);
                        setSpannableString(pref_sync_date, msg, 0xFFFF5C5C); // COLOR_ERROR 권한오류
                    } else { // 일부데이터 오류
                        String msg = getString(R.string.sync_13);
                        setSpannableString(pref_sync_date, msg, 0xFF999999); // COLOR_GRAY
                    }
                }
            }

        }

        /**
         * Colours the whole summary text with one foreground colour.
         */
        private void setSpannableString(Preference pref, String msg, int color) {
            SpannableString ss = new SpannableString(msg);
            ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            pref.setSummary(ss);
        }

        /**
         * An empty EXPORT_URI leaves the summary as set in XML; otherwise it shows a readable path
         * plus, once an export time exists, a second line with the date and result.
         */
        private void exportPathSummary() {
            String exportPath = Utils.pref.getString("EXPORT_URI", "");
            if (!TextUtils.isEmpty(exportPath)) {
                String path = getTextExportPath(exportPath);

                String sdate = Utils.pref.getString("EXPORT_TIME", ""); // sdate 동기화일자
                if (!TextUtils.isEmpty(sdate)) {
                    boolean status = Utils.pref.getBoolean("EXPORT_STATUS", false); // 동기화상태 O.K or Faild...

                    String sUpdate = DateUtils.format3(getActivity(), sdate) + getString(status ? R.string.sync_11 : R.string.sync_12);
                    // Example: a path "Internal/POPdiary/Data/" followed by a newline and a
                    // formatted date with the error suffix, as two lines in one summary.
                    SpannableString ss = new SpannableString(path + "\n" + sUpdate);
                    if (!status) {
                        // Red starts at path.length(), so it covers the newline and the date line
                        // but never the path.
                        ss.setSpan(new ForegroundColorSpan(0xFFFF5C5C), path.length(), ss.length(), 0); // error 색
                    }
                    pref_export_path.setSummary(ss);
                } else {
                    pref_export_path.setSummary(path);
                }
            }
        }


        // Preference 클릭이벤트
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // By the time this runs, a checkbox already holds its new state, so undoing a change
            // means setting it back to true. Returning true marks every click as handled.
            switch (preference.getKey()) {
                case "pref_account": // 계정 선택
                    // Request code 11 makes onRequestPermissionsResult open the picker once the
                    // permission is granted.
                    if (checkAccountPermission(11)) { // 권한체크
                        launchGooglePicker();
                    }
                    break;
                case "pref_sync_usedata": // 데이터 허용
                    // Saved before the notice, so the choice stays stored even if the user just
                    // closes the dialog.
                    Utils.savePrefs("SYNCUSEDATA", pref_sync_usedata.isChecked());
                    if (pref_sync_usedata.isChecked()) {
                        String msg = getString(R.string.intro_13);
                        CustomDialog dlg = new CustomDialog(getActivity(), msg, getString(R.string.dialog_03));
                        dlg.show();
                    }
                    break;
                case "pref_restore_gdrive": // 다른 컴에서 복원
                    if (checkAccountPermission(12)) { // 권한체크
                        Intent intent = new Intent(getActivity(), RestoreSyncGDrive.class);
                        intent.putExtra("mode", 1);
                        callActivityForResult(intent, 9229, R.anim.slide_up_pager);
                    }
                    break;
                case "pref_go_drive": // 구글Drive 이동
                    // Opens the Drive app when installed; otherwise opens its store listing
                    // through a market link.
                    Intent driveIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.google.android.apps.docs");
                    if (driveIntent != null) {
                        startActivity(driveIntent);
                    } else {
                        Intent marketLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.docs"));
                        startActivity(marketLaunch);
                    }
                    break;
                case "pref_export_data":
                    // Export may only be switched off while photo and file sync are both on;
                    // otherwise it is forced back on and a notice explains why, so attachments are
                    // always covered by sync or export.
                    if (!pref_export_data.isChecked() && (!sync_photo.isChecked() || !sync_file.isChecked())) {
                        pref_export_data.setChecked(true);
                        String msg = getString(R.string.settings_085);
                        CustomDialog dlg = new CustomDialog(getActivity(), msg, getString(R.string.dialog_03));
                        dlg.show();
                    } else {
                        Utils.savePrefs("SYNC_EXPORT", pref_export_data.isChecked());
                        if (pref_export_data.isChecked()) {
                            // Turning export on with no saved folder opens the path dialog
                            // straight away.
                            if (Utils.pref.getString("EXPORT_URI", "").isEmpty()) {
                                showExportPathDialog();
                            }
                        } else {
                            String msg = getString(R.string.settings_078);
                            CustomDialog dlg = new CustomDialog(getActivity(), msg, getString(R.string.dialog_03));
                            dlg.show();
                        }
                    }
                    break;
                case "pref_export_path":
                    showExportPathDialog();
                    break;
                case "sync_photo":
                    // The reverse rule: media sync may be switched off only when export is on and
                    // a folder is set; otherwise the box is set back to checked. The sync_file
                    // case below applies the same rule.
                    if (!sync_photo.isChecked() && (!pref_export_data.isChecked() || TextUtils.isEmpty(Utils.pref.getString("EXPORT_URI", "")))) { // default  true..
                        sync_photo.setChecked(true);
                        String msg = getString(R.string.settings_084);
                        CustomDialog dlg = new CustomDialog(getActivity(), msg, getString(R.string.dialog_03));
                        dlg.show();
                    } else {
                        Utils.savePrefs("SYNC_PHOTO", sync_photo.isChecked());
                    }
                    break;
                case "sync_file":
                    if (!sync_file.isChecked() && (!pref_export_data.isChecked() || TextUtils.isEmpty(Utils.pref.getString("EXPORT_URI", "")))) { // default  true..
                        sync_file.setChecked(true);
                        String msg = getString(R.string.settings_084);
                        CustomDialog dlg = new CustomDialog(getActivity(), msg, getString(R.string.dialog_03));
                        dlg.show();
                    } else {
                        Utils.savePrefs("SYNC_FILE", sync_file.isChecked());
                    }
                    break;
                case "pref_restore_db":
                    // Kept in a field so the dialog stays referenced after this method returns;
                    // the argument 1 is passed as it stands.
                    restoreDialog = new RestoreDatabaseDialog(getActivity(), 1);
                    restoreDialog.show();
                    break;
                case "pref_restore_storage":
                    // isLegacy tells RestoreStorage whether the device is below Android Q; without
                    // write permission the same launch happens from onRequestPermissionsResult
                    // under code 13.
                    if (checkWritePermission(13)) {
                        Intent intent = new Intent(getActivity(), RestoreStorage.class);
                        boolean isLegacy = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q ? true : false;
                        intent.putExtra("isLegacy", isLegacy);
                        callActivityForResult(intent, REQUEST_SAF_SCOPED_STORAGE, R.anim.n_fade_in);
                    }
                    break;
            }
            return true;
        }

        /**
         * 동기화 설정 구글계정
         */
        public void launchGooglePicker() {

            // The credential is scoped to app-created Drive files, but on Android M and later its
            // chooser is not used.
            GoogleAccountCredential accountCredential = GoogleAccountCredential.usingOAuth2(getActivity(), Collections.singletonList("https://www.googleapis.com/auth/drive.file"));
            try {
                Intent intent;
                // From M on, the system account chooser is limited to accounts of type
                // "com.google"; older versions use the credential's own chooser.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    intent = AccountManager.newChooseAccountIntent(null,
                            null,
                            new String[]{"com.google"},
                            null,
                            null,
                            null,
                            null);
                } else {
                    intent = accountCredential.newChooseAccountIntent();
                }
                // The chosen account comes back under 9227 in onActivityResult; 0 means no enter
                // animation.
                callActivityForResult(intent, 9227, 0);

            } catch (ActivityNotFoundException e) {
                ShowSnackbarPlayService(getString(R.string.sync_50), getString(R.string.dialog_04));
            }

        }

        /**
         * Each call builds a new dialog and stores it on the activity, so a folder result is
         * routed to the newest dialog.
         */
        private void showExportPathDialog() {
            ((SyncSettings) getActivity()).exportDialog = new SettingsExportPathDialog(getActivity());
            ((SyncSettings) getActivity()).exportDialog.setOnDismissListener(dialog -> {
                // On dismiss the export checkbox and SYNC_EXPORT follow whether the dialog ended
                // with a valid path; an invalid one turns export off and shows the "no path"
                // summary.
                boolean exportSync = ((SyncSettings) getActivity()).exportDialog.isValidPath();
                pref_export_data.setChecked(exportSync);
                Utils.savePrefs("SYNC_EXPORT", exportSync);
                if (exportSync) exportPathSummary();
                else pref_export_path.setSummary(getString(R.string.settings_071));

            });
            ((SyncSettings) getActivity()).exportDialog.show();
        }

        // Google Play 서비스 설치 안내
        private void ShowSnackbarPlayService(String msg, String action) {
            // Offers a link to Google Play services; the Play Store package is forced, and a toast
            // is shown if it cannot open the link.
            Snackbar snack = Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
            snack.setAction(action, v -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    intent.setPackage("com.android.vending");
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException anfe) {
                    Utils.showToast(getActivity(), getString(R.string.sync_32));
                }
            });
            Utils.SnackBarStyle(getActivity(), snack);
            snack.show();

        }

        // activity 호출
        private void callActivityForResult(Intent intent, int requestCode, int animation) {
            // Sets the shared Utils flags around every launch from this fragment; onActivityResult
            // clears lockState2 again.
            Utils.lockState2 = false;
            startActivityForResult(intent, requestCode);
            getActivity().overridePendingTransition(animation, R.anim.hold);
            Utils.callActivity = true;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Results other than RESULT_OK skip the switch but still reach the lockState2 reset
            // below.
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case REQUEST_SAF_SCOPED_STORAGE: // Scoped Storage Restore
                        Utils.showToast(getActivity(), getString(R.string.backup_51));
                        break;
                    case 9227: // 계정 선택
                        // A null account name leaves everything unchanged.
                        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        if (accountName != null) {
                            // Picking the account already in use returns at once, before the
                            // lockState2 reset at the end.
                            if (mAccountName != null && mAccountName.equals(accountName)) {
                                return;
                            }
                            mAccountName = accountName;
                            Utils.savePrefs("ACCOUNT_NAME", accountName);
                            // 계정이 바뀌면 마지막 동기화 기록을 지워야 한다..
                            Utils.savePrefs("SYNC_NAME", "");
                            // Both cached Drive service holders are cleared so later calls build a
                            // service for the new account.
                            GoogleDriveUtils.mService = null;
                            SyncActivity.mService = null;
                            pref_account.setSummary(accountName);
                        }
                        break;
                    case 9229: // 복원버튼
                        // The restore screen reports success through the "restoreOK" extra; only
                        // then are this screen's and the main calendar's sync dates refreshed.
                        boolean isRestored = data.getBooleanExtra("restoreOK", false);
                        if (isRestored) {
                            prefSyncDate();
                            SetSyncDate(); // 캘린더 동기화일 표시
                            Utils.showToast(getActivity(), getString(R.string.backup_51));
                        }
                        break;
                }
            }
            Utils.lockState2 = false;
        }

        /*
        앱권한 : 계정
         */
        public boolean checkAccountPermission(int request_code) {
            // Before Android M, permissions are granted at install, so this returns true;
            // otherwise it asks and returns false, and the caller continues in
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!PermissionUtils.hasPermission(getActivity(), Manifest.permission.GET_ACCOUNTS)) {
                    requestPermissions(
                            new String[]{Manifest.permission.GET_ACCOUNTS},
                            request_code);
                    return false;
                }
            }
            return true;
        }

        /**
         * Same pattern for storage write access; request code 13 resumes the local restore.
         */
        public boolean checkWritePermission(int request_code) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!PermissionUtils.hasWritePermission(getActivity())) {
                    requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            request_code);
                    return false;
                }
            }
            return true;
        }

        /**
         * Codes 11, 12 and 13 match the callers of the two permission checks and repeat the step
         * the click started; an empty grantResults array counts as denied.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            if (requestCode == 11) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchGooglePicker();
                } else {
                    ((SyncSettings) getActivity()).showSnackBar();
                }
            } else if (requestCode == 12) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(getActivity(), RestoreSyncGDrive.class);
                    intent.putExtra("mode", 1);
                    callActivityForResult(intent, 9229, R.anim.slide_up_pager);
                } else {
                    ((SyncSettings) getActivity()).showSnackBar();
                }
            } else if (requestCode == 13) {
                // A denied storage request does nothing further, unlike codes 11 and 12, which
                // show the settings snackbar.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(getActivity(), RestoreStorage.class);
                    boolean isLegacy = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q ? true : false;
                    intent.putExtra("isLegacy", isLegacy);
                    callActivityForResult(intent, REQUEST_SAF_SCOPED_STORAGE, R.anim.n_fade_in);
                }
            }
        }

        // 캘린더 동기화일 업데이트
        private void SetSyncDate() {
            // Refreshes the main screen's sync date only when that activity exists and is not
            // closing.
            POPdiary main = (POPdiary) POPdiary.POPActivity;
            if (main != null && !main.isFinishing()) {
                main.SetSyncDate();
            }
        }

        /**
         * Turns a saved tree URI into readable text: a storage label plus a folder path that
         * always ends in POPdiary/Data/.
         */
        public String getTextExportPath(String exportPath) {
            if (exportPath.startsWith("content://com.android.externalstorage.documents/tree/")) {
                // The prefix is 53 characters long, so this keeps only the document id, such as
                // "primary%3ADocuments%2FPOPdiary".
                String path = exportPath.substring(53);
                // Ids beginning with "primary" get the internal storage label; any other volume
                // gets the second label.
                String storage = path.startsWith("primary") ? getString(R.string.habit_043) : getString(R.string.habit_044);
                // Takes the text after the encoded colon and turns each encoded slash back into
                // "/", so "primary%3ADocuments%2FPOPdiary" becomes "Documents/POPdiary".
                String text = path.substring(path.indexOf("%3A") + 3).replaceAll("%2F", "/");
                // A folder ending in POPdiary gets "/Data/"; one not already ending in
                // POPdiary/Data gets "/POPdiary/Data/"; otherwise only "/" is added. For example
                // "Documents" becomes "Documents/POPdiary/Data/".
                text += ("/" + text).endsWith("/POPdiary") ? "/Data/" : !("/" + text).endsWith("/POPdiary/Data") ? "/POPdiary/Data/" : "/";
                return storage + text;
            } else {
                // Other providers show only the tree's display name; if no DocumentFile can be
                // built, the method falls through to the default text.
                Uri uri = Uri.parse(exportPath);
                DocumentFile documentFile = DocumentFile.fromTreeUri(getActivity(), uri);
                if (documentFile != null) {
                    return documentFile.getName();
                }
            }

            return getString(R.string.habit_045);
        }

    }

}
