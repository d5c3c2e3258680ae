/*
 * Hosts the sync and backup settings screen: the activity shows a preference fragment that lets
 * the user pick a Google account, start a Google Drive sync or restore, open the Drive app, zip or
 * unzip local backups and restore the database. Most actions first pass a runtime permission
 * check. When permissions are missing, it shows an explanation dialog, and on dismissal that
 * dialog either requests the permissions or opens the system app settings. Child screens are
 * started through one helper that sets shared flags in Utils, and their results refresh the
 * sync-date summary or store a newly picked account name. On leaving, the activity compares that
 * stored name with the one seen when the screen opened and, if it changed, restarts the main diary
 * activity and closes the settings activity.
 */
package com.galnovan.prefs;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnovan.dialog.HelpDialog;
import com.galnovan.permission.PermissionClass;
import com.galnovan.permission.PermissionListener;
import com.galnovan.popdiary.BaseActivity;
import com.galnovan.popdiary.POPdiary;
import com.galnovan.popdiary.R;
import com.galnovan.popdiary.SettingsActivity;
import com.galnovan.sync.NetworkUtils;
import com.galnovan.sync.RestoreSyncGDrive;
import com.galnovan.helper.DividerItemDecoration;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Activity shell for the sync preferences; it only adds the toolbar and the fragment and decides,
 * on exit, whether the rest of the app must be rebuilt for a different account.
 */
public class PrefsSync extends BaseActivity {

    private static final int REQUEST_ACCOUNT_PICKER = 11; // 아이디 선택 창
    /**
     * Used by requestSetting; onActivityResult has no case for it, so only the lockState2 reset
     * runs on return.
     */
    private static final int REQ_CODE_REQUEST_SETTING = 20; // 설정 창으로부터 복귀 요청 코드
    /**
     * Paired with PermissionDialog mode 2, after which both storage and account permissions are
     * requested together.
     */
    private static final int REQ_CODE_REQUEST_DENIED_PERMISSION = 21; // 거부 메시지 이동 AND 권한 요구 모두 거절
    /**
     * Paired with mode 0 from CheckWriteExStorage or mode 3 from CheckPermission; dismissal
     * requests only the storage permission.
     */
    private static final int REQ_CODE_REQUEST_DENIED_WRITESTORAGE = 22; // 외부 메모리 권한 요구
    /**
     * Paired with mode 4, shown when only the account permission is missing and a rationale may be
     * shown.
     */
    private static final int REQ_CODE_REQUEST_DENIED_GETACCOUNTS = 23; // 구글 계정 권한 요구
    /**
     * Paired with modes 1 and 5, when no rationale may be shown; dismissal sends the user to the
     * system settings instead of asking again.
     */
    private static final int REQ_CODE_REQUEST_RATIONALE = 24; // 거부 메시지 이동
    /**
     * Account name seen when the fragment was created, written by the fragment only if both
     * permissions were granted and a non-empty name was stored; null disables the restart check in
     * SavePrefsBackup.
     */
    private String oldAccountName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs_layout);

        initToolbar();

        // The fragment fills R.id.prefs_content from prefs_layout, so setContentView must run
        // first.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.prefs_content, new PrefsSyncFragment())
                .commit();
    }

    private void initToolbar(){
        ThemeUtils.initPrefsToolbar(this, R.string.setting_03);
    }

    /**
     * Click handler referenced by name from a layout; it leaves the screen the same way as the
     * back key.
     */
    public void PrefsOnClick(View v) {
        SavePrefsBackup();
    }

    /**
     * Leaves the screen and, if the saved account differs from the one seen at startup, rebuilds
     * the screens that depend on it. The preference lookup defaults to oldAccountName, so a
     * missing key counts as unchanged. For example, opening with "a" and picking "b" restarts the
     * main activity, while opening with no account (oldAccountName null) restarts nothing, even if
     * an account was picked.
     */
    public void SavePrefsBackup() {

        if (oldAccountName != null && !oldAccountName.equals(Utils.pref.getString("ACCOUNT_NAME", oldAccountName))) {

            // Clears the shared service object so the restarted main activity builds a new one for
            // the new account.
            POPdiary.mService = null;

            POPdiary POPactivity = ((POPdiary) POPdiary.POPActivity);
            if (POPactivity != null && !POPactivity.isFinishing()) {
                POPactivity.finish();
            }
            // The finishing instance is still a usable context, so it starts a fresh instance of
            // its own class, which picks up the new account.
            if (POPactivity != null) {
                POPactivity.startActivity(new Intent(POPactivity, POPactivity.getClass()));
            }

            SettingsActivity SetActivity = (SettingsActivity) SettingsActivity.SetActivity;
            if (SetActivity != null && !SetActivity.isFinishing()) {
                SetActivity.finish();
            }
        }

        finish();
        // Must follow finish() so the exit uses the fade-zoom animation instead of the default
        // one.
        overridePendingTransition(0, R.anim.fade_zoom_out);
    }

    /**
     * Routes the back key through SavePrefsBackup so the account-change check also runs here.
     */
    @Override
    public void onBackPressed() {
        SavePrefsBackup();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResumeLockState(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Preference list whose single click listener dispatches on the preference key. Each action
     * checks permissions first, then either shows a dialog or starts a child screen whose result
     * comes back to this fragment's onActivityResult.
     */
    public static class PrefsSyncFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {
        /**
         * Account currently shown in the summary; compared against the picker result so that
         * choosing the same account again changes nothing.
         */
        private String mAccountName = null; // 구글 계정저장 쉐어드

        private Preference pref_account;
        private Preference pref_sync_upload;
        private Preference pref_restore_gdrive;
        private Preference pref_sync_date;
        private Preference pref_go_drive;
        private Preference pref_sync_manual;
        private CheckBoxPreference pref_sync_usedata;

        private Preference pref_zip_now; // 지금 백업하기
        private Preference pref_unzip_now; // 복구 하기
        private Preference pref_restore_db;

        /**
         * Kept in a field only while shown; a new dialog is built for each click.
         */
        private RestoreDatabaseDialog restoreDialog;

        /**
         * Read inside its own dismiss listener to learn whether the zip finished before the backup
         * date is refreshed.
         */
        private PrefsSyncZipDialog zipDialog; // 압축중 다이알로그
        
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preference_sync, rootKey);

            // Must run before the summaries below are set, because it fills every preference
            // field.
            findViews();

            int writeExStorage = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int getAccounts = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS);
            boolean isPermit = writeExStorage == PackageManager.PERMISSION_GRANTED && getAccounts == PackageManager.PERMISSION_GRANTED;

            // The stored account is shown only when both permissions are granted; otherwise the
            // summary explains that permissions are needed, and oldAccountName stays null.
            if (isPermit) { // 두 가지 권한 모두 허용된 경우
                mAccountName = Utils.pref.getString("ACCOUNT_NAME", null);

                if (!TextUtils.isEmpty(mAccountName)) {
                    pref_account.setSummary(mAccountName);
                    ((PrefsSync) getActivity()).oldAccountName = mAccountName;
                }
            } else {
                pref_account.setSummary(getString(R.string.setting_34));
            }

            // The checkbox is overridden only when the key exists, so before the first click it
            // keeps its default state, while gDriveNetwork reads a missing key as false.
            if (Utils.pref.contains("SYNCUSEDATA")) {
                if (!Utils.pref.getBoolean("SYNCUSEDATA", false)) {
                    pref_sync_usedata.setChecked(false);
                } else {
                    pref_sync_usedata.setChecked(true);
                }
            }
            prefSyncDate();
        }

        /**
         * Looks up each preference by its XML key and registers this fragment as the click
         * listener. Every key used here must appear in preference_sync and in the switch in
         * onPreferenceClick, or the lookup returns null or the click does nothing.
         */
        private void findViews() {
            pref_account = findPreference("pref_account");
            pref_sync_usedata = findPreference("pref_sync_usedata");
            pref_sync_upload = findPreference("pref_sync_upload");
            pref_restore_gdrive = findPreference("pref_restore_gdrive");
            pref_sync_date = findPreference("pref_sync_date");
            pref_go_drive = findPreference("pref_go_drive");
            pref_sync_manual = findPreference("pref_sync_manual");

            pref_zip_now = findPreference("pref_zip_now");
            pref_unzip_now = findPreference("pref_unzip_now");
            pref_restore_db = findPreference("pref_restore_db");

            pref_account.setOnPreferenceClickListener(this);
            pref_sync_usedata.setOnPreferenceClickListener(this);
            pref_sync_upload.setOnPreferenceClickListener(this);
            pref_restore_gdrive.setOnPreferenceClickListener(this);
            pref_go_drive.setOnPreferenceClickListener(this);
            pref_sync_manual.setOnPreferenceClickListener(this);

            pref_zip_now.setOnPreferenceClickListener(this);
            pref_unzip_now.setOnPreferenceClickListener(this);
            pref_restore_db.setOnPreferenceClickListener(this);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Turns off the built-in divider so only the custom drawable decoration added below
            // separates rows.
            setDivider(null);
            setDividerHeight(0);
            if (getView() != null) {
                RecyclerView lv = getListView();
                lv.setLayoutManager(new LinearLayoutManager(getActivity()));
                lv.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.divider));
            }
        }

        /**
         * Sets the sync-date summary from three stored values. With SYNC_STATUS absent it shows
         * the plain sync_13 text. With success and a stored time, it shows the date plus sync_11
         * in opaque grey. With failure, a stored time and AUTH_STATUS true, it shows the date plus
         * sync_12 in opaque light red. With failure, a stored time and AUTH_STATUS false, it shows
         * sync_13 in grey. With a stored status but an empty time, the summary is left as it was.
         */
        private void prefSyncDate() {
            String SyncingTime = Utils.pref.getString("SYNC_TIME", "");
            boolean SyncingStatus = Utils.pref.getBoolean("SYNC_STATUS", false);
            boolean AuthPermit = Utils.pref.getBoolean("AUTH_STATUS", false);

            if (Utils.pref.contains("SYNC_STATUS")) {
                if (SyncingStatus) { //성공

                    if (SyncingTime.length() > 0) {
                        String summary = dateFormat(SyncingTime) + getString(R.string.sync_11);
                        setSpannableString(pref_sync_date, summary, 0xff999999);
                    }
                } else { //실패

                    if (SyncingTime.length() > 0) {
                        if (AuthPermit) {
                            String summary = dateFormat(SyncingTime) + getString(R.string.sync_12);
                            setSpannableString(pref_sync_date, summary, 0xffff5c5c);
                        } else {
                            String summary = getString(R.string.sync_13);
                            setSpannableString(pref_sync_date, summary, 0xff999999);
                        }
                    }
                }
            } else {
                String summary = getString(R.string.sync_13);
                pref_sync_date.setSummary(summary);
            }
        }

        /**
         * Colours the whole summary text with one span; the color is an ARGB int, so the 0xff
         * prefix makes it fully opaque.
         */
        private void setSpannableString(Preference pref01, String value, int color) {
            SpannableString SyncDate = new SpannableString(value);
            SyncDate.setSpan(new ForegroundColorSpan(color), 0, SyncDate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            pref01.setSummary(SyncDate);
        }

        /**
         * Converts a stored 14-digit yyyyMMddHHmmss string into a display form chosen by the UI
         * language. Korean and Japanese use year.month.day followed by the AM/PM marker and a
         * 12-hour time, and any other language uses US month-name order. Returns null for null
         * input or for text the input pattern cannot parse.
         */
        private String dateFormat(String date) {
            if (date != null) {
                // The input is parsed with a fixed US locale so the stored digits are read the
                // same way whatever the device language is.
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                SimpleDateFormat outputFormat;
                switch (getResources().getConfiguration().locale.getLanguage()) {
                    case "ko":
                        outputFormat = new SimpleDateFormat("yyyy.MM.dd  aa hh:mm", Locale.KOREA);
                        break;
                    case "ja":
                        outputFormat = new SimpleDateFormat("yyyy.MM.dd  aahh:mm", Locale.JAPAN);
                        break;
                    default:
                        outputFormat = new SimpleDateFormat("MMM dd, yyyy  hh:mm aa", Locale.US);
                        break;
                }

                try {
                    return outputFormat.format(inputFormat.parse(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return null;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            switch (preference.getKey()) {
                case "pref_account":
                    // CheckPermission also starts the permission dialog flow when it returns
                    // false, so a denied click shows the explanation instead of silently doing
                    // nothing.
                    if (CheckPermission()) {
                        launchGooglePicker();
                    }
                    break;
                // The checkbox has already toggled itself before this listener runs, so
                // isChecked() is the new value that gets saved.
                case "pref_sync_usedata"://데이터 사용 동기화 체크

                    Utils.savePrefs("SYNCUSEDATA", pref_sync_usedata.isChecked());
                    break;

                case "pref_sync_upload":

                    if (CheckPermission()) {
                        // Mode 1 is the sync upload; gDriveNetwork decides whether the current
                        // connection allows it.
                        gDriveNetwork(1);
                    }
                    break;
                case "pref_restore_gdrive":
                    if (CheckPermission()) {
                        // Mode 1 and request code 1 pair with case 1 in onActivityResult, which
                        // refreshes the sync date when the "restoreOK" extra is true.
                        Intent restorenote = new Intent(getActivity(), RestoreSyncGDrive.class);
                        restorenote.putExtra("mode", 1);
                        callActivityForResult(restorenote, 1, R.anim.slide_up_pager);
                        getActivity().overridePendingTransition(R.anim.slide_up_pager, R.anim.hold);
                    }
                    break;
                case "pref_go_drive":

                    // Opens the Drive app if it is installed; otherwise it opens its store page
                    // through a market: URI.
                    Intent LaunchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.google.android.apps.docs");
                    if (LaunchIntent != null) {
                        startActivity((LaunchIntent));
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.docs")));
                    }
                    break;
                case "pref_sync_manual":
                    //dialog 띄워서 설명
                    HelpDialog helpDialog = new HelpDialog(getActivity(), 202);
                    helpDialog.show();
                    break;

                //백업
                case "pref_zip_now":

                    // Storage permission alone is enough for local zip and restore actions;
                    // CheckWriteExStorage also creates the backup folder when it is granted.
                    if (CheckWriteExStorage()) {
                        zipDialog = new PrefsSyncZipDialog(getActivity());
                        // The backup date summary is refreshed only if the dialog reports a
                        // finished zip, so a cancelled backup keeps the old date.
                        zipDialog.setOnDismissListener(dialog -> {
                            if (zipDialog.isDone()) {
                                getBacupDate();
                            }
                        });
                        zipDialog.show();
                    }

                    break;
                case "pref_unzip_now":

                    if (CheckWriteExStorage()) {
                        Intent backupList = new Intent(getActivity(), BackupList.class);
                        backupList.putExtra("mode", 1);
                        // Request code 9000 has no case in onActivityResult, so on return only the
                        // lockState2 reset runs.
                        callActivityForResult(backupList, 9000, R.anim.slide_up_pager);
                    }
                    break;
                case "pref_restore_db":
                    if (CheckWriteExStorage()) {
                        restoreDialog = new RestoreDatabaseDialog(getActivity(), 1);
                        restoreDialog.show();
                    }
                    break;

            }
            return false;
        }


        /**
         * Allows the transfer only on an allowed network. With mobile data sync off, only Wi-Fi
         * passes, and mobile shows the sync_10 toast. With it on, Wi-Fi or mobile passes, and no
         * connection shows sync_15.
         */
        private void gDriveNetwork(int mode) {
            // A missing key reads as false, so Wi-Fi is required until the user has ticked the
            // data checkbox at least once.
            boolean isSyncUseData = Utils.pref.getBoolean("SYNCUSEDATA", false);
            int type = NetworkUtils.getConnectivityStatus(getActivity());
            if (!isSyncUseData) { // 데이터 동기화 비활성화
                if (type == NetworkUtils.TYPE_WIFI) { // Wifi 연결
                    goNetwork(mode);
                } else { // Wifi 연결 해제
                    Utils.showToast(getActivity(), getString(R.string.sync_10));
                }
            } else { //데이터 동기화 활성화
                if (type == NetworkUtils.TYPE_WIFI || type == NetworkUtils.TYPE_MOBILE) {
                    goNetwork(mode);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.sync_15));
                }
            }
        }

        /**
         * Mode 1 starts the sync screen with request code 2, which onActivityResult handles
         * through its "isDone" extra. Mode 2 starts a backup with code 9000, which has no result
         * case. Any other mode does nothing.
         */
        private void goNetwork(int mode) {
            switch (mode) {
                case 1: // 동기화
                    Intent syncIntent = new Intent(getActivity(), PrefsSyncBackupGDrive.class);
                    syncIntent.putExtra("mode", 1);
                    callActivityForResult(syncIntent, 2, 0);
                    break;
                case 2: // 백업
                    Intent backupIntent = new Intent(getActivity(), PrefsSyncBackupGDrive.class);
                    backupIntent.putExtra("mode", 2);
                    callActivityForResult(backupIntent, 9000, 0);
                    break;
            }
        }

        /**
         * Shows a long snackbar on the activity content view whose action opens the store page for
         * Play services. The store package is set explicitly, so without that app the start
         * throws, and the catch shows the sync_32 toast instead.
         */
        private void ShowSnackbarPlayService(String desc, String actionMsg) {
            Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content),
                    desc, Snackbar.LENGTH_LONG)
                    .setAction(actionMsg,  view -> {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            intent.setPackage("com.android.vending");
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Utils.showToast(getActivity(), getString(R.string.sync_32));
                        }

                    }).show();
        }

        /**
         * From Android M the system AccountManager chooser is used, filtered to "com.google"
         * accounts; on older versions the OAuth2 credential with the drive.file scope supplies its
         * own chooser intent. The credential is built on every call but only used in the older
         * branch.
         */
        public void launchGooglePicker() {
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(
                            getActivity(), Collections.singletonList("https://www.googleapis.com/auth/drive.file"));
            try {
                Intent gkeyintent;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    gkeyintent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
                } else {
                    gkeyintent = credential.newChooseAccountIntent();
                }
                // Both chooser intents return the chosen name in the "authAccount" extra, which
                // the REQUEST_ACCOUNT_PICKER case reads.
                callActivityForResult(gkeyintent, REQUEST_ACCOUNT_PICKER, 0);
            } catch (android.content.ActivityNotFoundException e) { // 계정 선택 화면을 열 수 없음
                ShowSnackbarPlayService(getString(R.string.sync_50), getString(R.string.dialog_04));
            }
        }


        //외부 메모리 접근허용 체크 및 폴더 생성
        private boolean CheckWriteExStorage() {
            int writeExStorage = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean isPermit = writeExStorage == PackageManager.PERMISSION_GRANTED;

            if (isPermit) {
                PathUtils.CreateFolder();
                return true;
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    checkRationaleDialog(0, REQ_CODE_REQUEST_DENIED_WRITESTORAGE);
                } else {
                    // shouldShowRequestPermissionRationale is also false before the first request,
                    // so a user who has never been asked goes straight to the settings route.
                    checkRationaleDialog(1, REQ_CODE_REQUEST_RATIONALE);
                }
            }
            return false;
        }
        //권한 허용 체크
        private boolean CheckPermission() {
            int writeExStorage = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int getAccounts = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS);
            boolean storageGranted = writeExStorage == PackageManager.PERMISSION_GRANTED;
            boolean accountsGranted = getAccounts == PackageManager.PERMISSION_GRANTED;
            boolean isPermit = storageGranted && accountsGranted;

            if (isPermit) {
                PathUtils.CreateFolder();
                return true;
            } else {
                boolean storageRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean accountsRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.GET_ACCOUNTS);
                if (storageRationale || accountsRationale) {
                    // For example, storage granted and accounts denied with a rationale allowed
                    // gives mode 4, and dismissal then requests only GET_ACCOUNTS.
                    if (!storageGranted && !accountsGranted) {
                        checkRationaleDialog(2, REQ_CODE_REQUEST_DENIED_PERMISSION);
                    } else if (!storageGranted) {
                        checkRationaleDialog(3, REQ_CODE_REQUEST_DENIED_WRITESTORAGE);
                    } else {
                        checkRationaleDialog(4, REQ_CODE_REQUEST_DENIED_GETACCOUNTS);
                    }
                } else {
                    checkRationaleDialog(5, REQ_CODE_REQUEST_RATIONALE);
                }
            }
            return false;
        }
        /**
         * Shows PermissionDialog in the given mode and defers the follow-up to its dismissal, so
         * the request or the settings screen appears only after the user has read the explanation.
         */
        private void checkRationaleDialog(final int mode, final int requestCode) {
            final PermissionDialog deniedDialog = new PermissionDialog(getActivity(), mode);
            deniedDialog.setOnDismissListener(dialogInterface -> {
                switch (requestCode) {
                    case REQ_CODE_REQUEST_RATIONALE:
                        requestSetting();
                        break;
                    case REQ_CODE_REQUEST_DENIED_PERMISSION:
                        setPermissionListener();
                        break;
                    case REQ_CODE_REQUEST_DENIED_WRITESTORAGE:
                        setWriteStorageListener();
                        break;
                    case REQ_CODE_REQUEST_DENIED_GETACCOUNTS:
                        setGetAccountsListener();
                        break;
                }
            });
            deniedDialog.show();
        }
        /**
         * Requests only the storage permission through PermissionClass; a grant takes effect on
         * the next click that rechecks permissions.
         */
        private void setWriteStorageListener() {
            PermissionListener listener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                }

                @Override
                public void onPermissionDenied(ArrayList<String> deniedPermissions) {

                }
            };
            new PermissionClass(getActivity())
                    .setPermissionListener(listener)
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .check();
        }
        /**
         * Requests only the account permission through PermissionClass, as used after the mode 4
         * explanation.
         */
        private void setGetAccountsListener() {
            PermissionListener listener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                }

                @Override
                public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                }
            };
            new PermissionClass(getActivity())
                    .setPermissionListener(listener)
                    .setPermissions(Manifest.permission.GET_ACCOUNTS)
                    .check();
        }
        /**
         * Requests both permissions in one check, as used after the mode 2 explanation.
         */
        private void setPermissionListener() {
            PermissionListener listener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                }

                @Override
                public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                }
            };
            new PermissionClass(getActivity())
                    .setPermissionListener(listener)
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.GET_ACCOUNTS).check();
        }
        /**
         * Opens this app's details page in the system settings, where permissions can be granted
         * after a permanent denial. If no activity handles that action, it falls back to the
         * general list of applications.
         */
        private void requestSetting() {
            Intent intentSetting;
            try {
                // 어플리케이션 자체 설정으로 이동
                intentSetting = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intentSetting.setData(Uri.parse("package:" + getActivity().getPackageName()));
                callActivityForResult(intentSetting, REQ_CODE_REQUEST_SETTING, 0);
            } catch (ActivityNotFoundException anfe) {
                anfe.printStackTrace();
                // 일반 설정으로 이동
                intentSetting = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                callActivityForResult(intentSetting, REQ_CODE_REQUEST_SETTING, 0);
            }
        }


        /**
         * Common launcher for child screens. Utils.lockState2 is cleared before the start and
         * Utils.callActivity is set after it, and both are shared static flags in Utils.
         * anim_resid 0 gives no enter animation. Starting from the fragment sends the result back
         * to this fragment's onActivityResult.
         */
        public void callActivityForResult(Intent intent, int requestCode, int anim_resid) {
            Utils.lockState2 = false;
            startActivityForResult(intent, requestCode);
            getActivity().overridePendingTransition(anim_resid, R.anim.hold);
            Utils.callActivity = true;
        }


        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {

                case 1://복구
                    if (resultCode == Activity.RESULT_OK) {
                        // The sync-date summary here and the main activity's copy are refreshed
                        // only after a restore that reports success.
                        if (data.getBooleanExtra("restoreOK", false)) {
                            prefSyncDate();
                            SetSyncDate();
                        }
                    }
                    break;

                case 2://동기화
                    if (resultCode == Activity.RESULT_OK) {
                        if (data.getBooleanExtra("isDone", false)) {
                            prefSyncDate();
                            SetSyncDate();
                        }
                    }
                    break;

                case REQUEST_ACCOUNT_PICKER: { // 아이디 선택 창
                    if (resultCode == Activity.RESULT_OK) {

                        // "authAccount" is the key AccountManager uses for the account name in
                        // chooser results.
                        String accountName = data.getStringExtra("authAccount");

                        if (accountName != null) {
                            // Returning here when the same account is picked again also skips the
                            // lockState2 reset at the end of the method.
                            if (this.mAccountName != null && this.mAccountName.equals(accountName)) {
                                //같은 계정이면 google sync 시작하지 않는다
                                return;
                            }
                            this.mAccountName = accountName;
                            // The saved name is what SavePrefsBackup later compares with
                            // oldAccountName to decide whether to restart the main activity.
                            Utils.savePrefs("ACCOUNT_NAME", mAccountName);
                            pref_account.setSummary(mAccountName);
                        }
                    }
                }
                break;

            }
            Utils.lockState2 = false;
        }

        /**
         * Asks the main diary activity, reached through its static reference, to refresh its own
         * sync date. It is skipped when that activity is absent or finishing.
         */
        private void SetSyncDate(){
            POPdiary POPactivity = ((POPdiary) POPdiary.POPActivity);
            if (POPactivity != null && !POPactivity.isFinishing()){
                POPactivity.SetSyncDate();
            }
        }

        //백업 날짜 표시
        private void getBacupDate() {
            // The default string is never used because the key is checked first.
            SharedPreferences backupstate = getActivity().getSharedPreferences("backupstate", Context.MODE_PRIVATE);

            // The stored value is five slash-separated fields, year/month/day/hour/minute, so
            // "Y/M/D/h/m" becomes the backup_22 text followed by "Y.M.D h:m".
            if (backupstate.contains("backupdate")) {
                String date[] = backupstate.getString("backupdate", "0000/00/00/00/00").split("/");

                String BackupDate = getString(R.string.backup_22) + date[0] + "." + date[1] + "." + date[2] + " " + date[3] + ":" + date[4];

                pref_zip_now.setSummary(BackupDate);
            }
        }
    }
}
