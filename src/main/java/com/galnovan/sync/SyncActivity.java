package com.galnovan.sync;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovan.backup.SyncExportData;
import com.galnovan.dialog.CustomDialog;
import com.galnovan.dialog.SyncDialog;
import com.galnovan.helper.AsyncTaskExecutorService;
import com.galnovan.popdiary.BaseActivity;
import com.galnovan.popdiary.POPdiary;
import com.galnovan.popdiary.R;
import com.galnovan.sqlite.helper.DiaryDBHelper;
import com.galnovan.sqlite.table.Category;
import com.galnovan.utils.DateUtils;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.PermissionUtils;
import com.galnovan.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class SyncActivity extends BaseActivity
{
    /**
     * Account used for Drive access, re-read from the ACCOUNT_NAME preference by
     * goSyncDiaryGDrive, initService and startGDriveDownload before use. A successful run writes
     * it to SYNC_NAME, and later runs compare the two to detect an account change.
     */
    public String mAccountName = null;

    /**
     * Request codes for activity results: the account picker uses 21, and the consent screen
     * carried by a UserRecoverableAuthIOException uses 22, 23 or 24, depending on whether a sync,
     * a backup or a restore raised it.
     */
    public static final int REQUEST_ACCOUNT_PICKER = 21;
    public static final int REQUEST_AUTHORIZATION_SYNC = 22;
    public static final int REQUEST_AUTHORIZATION_BACKUP = 23;
    public static final int REQUEST_AUTHORIZATION_RESTORE = 24;

    /**
     * Drive client shared by every instance of the activity because it is static. It stays null
     * until initService builds it, and each task falls back to initService when it finds it null.
     * goSyncDiaryGDrive rebuilds it only when it or the account name is missing.
     */
    public static Drive mService;

    /**
     * Sync bar views found by InitSyncBar. setPreExecute and setPostExecute use them without null
     * checks, so InitSyncBar must run before any visible task starts.
     */
    public SymmetricProgress mSymmetricProgress;
    public Animation animRotate;

    public Snackbar mSnackBar;

    public ImageView nav_sync_icon, nav_sync_info;
    public TextView nav_sync_text;

    public CustomDialog mCustomDialog;
    public SyncDialog syncDialog;

    /**
     * Drive folders cached for the life of this instance: the root, its Data child and the
     * category folders under Data. A non-null value makes createParent, createFolderData,
     * createFolder and the *Exists helpers skip the Drive lookup, so a folder deleted on Drive
     * after being cached is still used by id.
     */
    public com.google.api.services.drive.model.File parent = null;
    public com.google.api.services.drive.model.File folderData = null;
    public com.google.api.services.drive.model.File folderRoute = null;
    public com.google.api.services.drive.model.File folderPhoto = null;
    public com.google.api.services.drive.model.File folderVideo = null;
    public com.google.api.services.drive.model.File folderAudio = null;
    public com.google.api.services.drive.model.File folderFile = null;
    public com.google.api.services.drive.model.File folderFont = null;

    /**
     * Stamp of the newest database copy on Drive, read through getDescription by the sync and
     * account-change tasks. The account-change dialog shows its first eight characters as year,
     * month and day.
     */
    public String driveSyncTime;
    /**
     * Stamp of the current run in yyyyMMddHHmmss form. setPreExecute sets it to the start time,
     * and restoreDiaryGDrive and the equal-stamp sync branch replace it with the Drive copy's
     * stamp. Uploads use it in the database title and description, and a successful run stores it
     * as SAVE_TIME.
     */
    public String timeStamp = "";
    /**
     * Decides whether a failed run is reported as an error. Tasks set it before Drive work, the
     * consent and generic exception handlers clear it, and setPostExecute uses it to choose
     * between the error dialog and a silent failure.
     */
    public boolean authStatus = false;
    /**
     * Set when a folder title matches more than one Drive folder. It stops folder creation, and it
     * makes setPostExecute show folder error code 41 in place of errorCode. setPreExecute clears
     * it at the start of each visible run.
     */
    public boolean folderError;
    /**
     * Reset to 400 by setPreExecute and overwritten by catchSecurityIOException or
     * catchSecurityException. setPostExecute passes it to the error dialog only when authStatus is
     * true and folderError is false.
     */
    public int errorCode = 400; //401 오류, 402 네트워크 오류, 403 응답 오류, 404 unknownhost, 411 기타 오류, 41 폴더 오류

    /**
     * Set by saveTime and consumed by saveDatabase, which writes one local database copy per save
     * and then clears the flag.
     */
    public boolean isSave = false;

    /**
     * Per-category switches read by backupDiaryGDrive. A category is uploaded only while its flag
     * is true, and photo, audio, video and file also need their preferences. startSyncDiaryGDrive
     * sets all five, saveTime_launchBackupPhoto sets only the photo flag, and setPostExecute
     * clears all five after every visible run.
     */
    public boolean isSyncPhoto;
    public boolean isSyncVideo;
    public boolean isSyncAudio;
    public boolean isSyncFile;
    public boolean isSyncFont;

    /**
     * Closes the result or choice dialog without starting anything.
     */
    public View.OnClickListener dismissSyncClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            syncDialog.dismiss();
        }
    };

    /**
     * Carries out the choice made in the account-change dialog. The dialog uses its own codes,
     * unlike syncDiaryGDrive: 1 starts a backup and 2 a restore, and any other value only closes
     * the dialog.
     */
    public View.OnClickListener setSyncClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch(syncDialog.getSync())
            {
                case 1: new backupDiaryGDriveNetwork().execute(); break;
                case 2: new restoreDiaryGDriveNetwork().execute(); break;
            }
            syncDialog.dismiss();
        }
    };

    /**
     * Opens the store page for the Play services package. Setting the package limits the intent to
     * the store app, so a device without that app ends in the ActivityNotFoundException branch
     * with a toast. The install dialog is dismissed on both paths.
     */
    public View.OnClickListener installClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                intent.setPackage("com.android.vending");
                startActivity(intent);
                Utils.callActivity = true;
            }
            catch (android.content.ActivityNotFoundException anfe)
            {
                Utils.showToast(SyncActivity.this, getString(R.string.sync_32));
            }
            mCustomDialog.dismiss();
        }
    };

    /**
     * Closes the install dialog without opening the store.
     */
    public View.OnClickListener dismissClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            mCustomDialog.dismiss();
        }
    };

    /**
     * Full-sync entry point. All five category flags are set first so that a backup chosen by the
     * sync task uploads every category, then sync code 1 goes through the usual checks.
     */
    public void startSyncDiaryGDrive()
    {
        initSyncVar(true);
        goSyncDiaryGDrive(1);
    }

    /**
     * Shared gate for sync codes 1 to 4: full sync, diary backup, database-only backup and
     * restore. Nothing happens unless PermissionUtils.checkAccountPermission passes for the code.
     * When the client or account is missing, a client can be built only with Play services
     * installed, otherwise the install dialog is shown and the request ends there.
     */
    public void goSyncDiaryGDrive(int sync)
    {
        // Read fresh on each call because the account can be chosen between calls; a null here
        // sends the request through initService.
        mAccountName = Utils.pref.getString("ACCOUNT_NAME", null);

        if(PermissionUtils.checkAccountPermission(this, sync))
        {
            if(mService == null || mAccountName == null)
            {
                if(isInstalledGooglePlayService())
                    initService(sync);
                else
                    installPlayService(this);
            }
            else
            {
                // Both the client and the account exist, so mAccountName is non-null, as
                // syncDiaryGDrive requires.
                syncDiaryGDrive(sync);
            }
        }
    }

    /**
     * Sync code 2: diary backup, with uploads limited by the category flags in force at the time.
     */
    public void launchBackupDiaryToGDrive() {
        goSyncDiaryGDrive(2);
    }

    /**
     * Sync code 3: database-only backup after the same checks.
     */
    public void launchBackupDBToGDrive()
    {
        goSyncDiaryGDrive(3);
    }

    /**
     * Uploads only the database, skipping every check of goSyncDiaryGDrive and showing nothing. It
     * relies on mService already being set and on timeStamp already holding the stamp to title the
     * upload with.
     */
    public void launchBackupOnlyDBToGDrive()
    {
        new backupOnlyDBGDriveNetwork().execute();
    }

    /**
     * Applies the network rule and the account-change rule, then starts the task for the sync
     * code. With SYNCUSEDATA false only Wi-Fi is accepted, and with it true mobile data counts as
     * well. A non-empty SYNC_NAME that differs from the current account always leads to the
     * account-change task, whatever code was asked for. An empty SYNC_NAME, as before any
     * successful run, lets the request through. mAccountName must be non-null here, and both
     * callers ensure this.
     */
    public void syncDiaryGDrive(int sync)
    {
        boolean syncUseData = Utils.pref.getBoolean("SYNCUSEDATA", false);
        int syncNetwork = NetworkUtils.getConnectivityStatus(this);
        String syncName = Utils.pref.getString("SYNC_NAME", "");

        if(!syncUseData)
        {
            if(syncNetwork == NetworkUtils.TYPE_WIFI)
            {
                // Example: SYNC_NAME holds one account and the user has since picked another, so
                // the stored name is non-empty and unequal, and the account-change task runs in
                // place of the requested code.
                if(!mAccountName.equals(syncName) && !syncName.isEmpty())
                    new accountChangeGDriveNetwork().execute();
                else
                {
                    // A code outside 1 to 4 starts no task and shows nothing.
                    switch(sync)
                    {
                        case 1: new syncDiaryGDriveNetwork().execute(); break;
                        case 2: new backupDiaryGDriveNetwork().execute(); break;
                        case 3: new backupDBGDriveNetwork().execute(); break;
                        case 4: new restoreDiaryGDriveNetwork().execute(); break;
                    }
                }
            }
            else
                showSnackBarOnUiThread(getString(R.string.sync_10));
        }
        else
        {
            // Same branches as the Wi-Fi-only case, except that mobile data is accepted too; a
            // different snackbar string marks the no-network case here.
            if(syncNetwork == NetworkUtils.TYPE_WIFI  || syncNetwork == NetworkUtils.TYPE_MOBILE)
            {
                if(!mAccountName.equals(syncName) && !syncName.isEmpty())
                    new accountChangeGDriveNetwork().execute();
                else
                {
                    switch(sync)
                    {
                        case 1: new syncDiaryGDriveNetwork().execute(); break;
                        case 2: new backupDiaryGDriveNetwork().execute(); break;
                        case 3: new backupDBGDriveNetwork().execute(); break;
                        case 4: new restoreDiaryGDriveNetwork().execute(); break;
                    }
                }
            }
            else
                showSnackBarOnUiThread(getString(R.string.sync_15));
        }
    }

    /**
     * Records a local save, writes the export data, then starts a diary backup. The backup goes
     * through goSyncDiaryGDrive with code 2 after a 100 ms delay, unless a visible run is already
     * active.
     */
    public void saveTime_launchBackupDiary()
    {
        saveTime();
        syncExportData();

        if(!NetworkUtils.syncStatus.equals("sync"))
        {
            // A Handler built with no arguments binds to the calling thread's looper, so this
            // method must be called on a thread that has one, such as the UI thread.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    launchBackupDiaryToGDrive();
                }
            }, 100);
        }
        else
        {
            // syncStatus "sync" means a visible run is active, so no second visible task is
            // started and only the database goes up, silently.
            launchBackupOnlyDBToGDrive();
        }
    }

    /**
     * Same as saveTime_launchBackupDiary but for sync code 3, the database-only backup.
     * syncExportDb is called after the backup has been scheduled or started, whereas the diary
     * path exports before it.
     */
    public void saveTime_launchBackupDB()
    {
        saveTime();

        if(!NetworkUtils.syncStatus.equals("sync"))
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    launchBackupDBToGDrive();
                }
            }, 100);
        }
        else
        {
            launchBackupOnlyDBToGDrive();
        }

        syncExportDb();
    }

    /**
     * Marks photos for upload, then takes the diary backup path. The flag stays set until the next
     * setPostExecute clears it.
     */
    public void saveTime_launchBackupPhoto()
    {
        isSyncPhoto = true;
        saveTime_launchBackupDiary();
    }

    /**
     * Stamps SAVE_TIME with the current time, so the next sync treats local data as newer than any
     * Drive copy stamped earlier and backs up. It also arms saveDatabase, empties the savedState
     * preferences and increments BACKUP_COUNT.
     */
    public void saveTime()
    {
        Utils.savePrefs("SAVE_TIME", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new java.util.Date()));
        isSave = true;
        clearSaved();
        backupCount();
    }

    /**
     * Reads BACKUP_COUNT as 0 when absent, so the first save stores 1.
     */
    public void backupCount()
    {
        int backupCount = Utils.pref.getInt("BACKUP_COUNT", 0);
        Utils.savePrefs("BACKUP_COUNT", backupCount + 1);
    }

    /**
     * True on every tenth count, such as 10 or 20, and also at 0 before any save has been counted.
     * A count of 7 gives 7 % 10 = 7, so false.
     */
    public boolean isBackupCount()
    {
        int backupCount = Utils.pref.getInt("BACKUP_COUNT", 0);
        return (backupCount % 10 == 0);
    }

    /**
     * Sets all five category flags at once: true before a full sync, false after each visible run.
     */
    public void initSyncVar(boolean status)
    {
        isSyncPhoto = status;
        isSyncVideo = status;
        isSyncAudio = status;
        isSyncFile = status;
        isSyncFont = status;
    }

    /**
     * Exports through SyncExportData with the current category flags, only when Utils.isSyncExport
     * allows it.
     */
    public void syncExportData()
    {
        if(Utils.isSyncExport())
            new SyncExportData(this, isSyncPhoto, isSyncVideo, isSyncAudio, isSyncFile, isSyncFont).exportJsn();
    }

    /**
     * Same gate as syncExportData, but uses the SyncExportData constructor that takes no category
     * flags.
     */
    public void syncExportDb()
    {
        if(Utils.isSyncExport())
            new SyncExportData(this).exportJsn();
    }

    /**
     * Finds the sync bar's views (layout sync_nav) that the runs show their state in.
     */
    public void InitSyncBar(View bar)
    {
        mSymmetricProgress = bar.findViewById(R.id.sync_progress);
        nav_sync_icon = bar.findViewById(R.id.nav_sync_icon);
        nav_sync_info = bar.findViewById(R.id.nav_sync_info);
        nav_sync_text = bar.findViewById(R.id.nav_sync_text);
        // Spins the icon one full turn around its own centre (0.5 of its width and height) every
        // 1000 ms, repeating until setPostExecute clears the animation.
        animRotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animRotate.setDuration(1000);
        animRotate.setRepeatCount(Animation.INFINITE);
    }

    /**
     * Start of every visible run, called from each visible task's onPreExecute on the UI thread.
     * Shows the progress bar and the spinning icon and resets the run's error state.
     */
    public void setPreExecute()
    {
        mSymmetricProgress.setVisibility(View.VISIBLE);
        nav_sync_icon.startAnimation(animRotate);
        nav_sync_info.setVisibility(View.GONE);
        nav_sync_text.setText(getString(R.string.title_30));

        // Uses the same 14-digit pattern as SAVE_TIME so the two compare directly. Storing it as
        // SYNC_TIME lets SetSyncDate show when the last run began, even if that run failed.
        timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        Utils.savePrefs("SYNC_TIME", timeStamp);
        // Set here and cleared by setPostExecute or by a loop that finds it already changed.
        // backupDiaryGDrive and restoreDiaryGDrive return false at once unless it reads "sync".
        NetworkUtils.syncStatus = "sync";
        // Cleared so a duplicate-folder result or error code from an earlier run does not carry
        // into this one.
        folderError = false;
        errorCode = 400;
    }

    /**
     * End of every visible run, called from onPostExecute. Stops the progress bar and icon, sets
     * syncStatus back to "ready" and records the outcome.
     */
    public void setPostExecute(Boolean result)
    {
        mSymmetricProgress.setVisibility(View.GONE);
        nav_sync_icon.clearAnimation();
        NetworkUtils.syncStatus = "ready";

        // Cleared before the outcome is handled, so the next run starts with no categories chosen
        // until a caller sets them.
        initSyncVar(false);

        // On success, SYNC_STATUS, the account as SYNC_NAME and timeStamp as SAVE_TIME are
        // committed in one edit. Because timeStamp equals the stamp just uploaded or restored, the
        // next sync finds the local and Drive stamps equal and only reconciles files.
        if(result)
        {
            Utils.edit.putBoolean("SYNC_STATUS", true);
            Utils.edit.putString("SYNC_NAME", mAccountName);
            Utils.edit.putString("SAVE_TIME", timeStamp);
            Utils.edit.commit();

            SetSyncDate();
            nav_sync_info.setVisibility(View.VISIBLE);
            nav_sync_info.setBackgroundResource(R.drawable.sync_check);
        }
        else
        {
            // On failure, authStatus separates a real error, shown with the error icon and a
            // dialog, from cases such as a pending consent screen or a choice still to be made.
            // Those cases only record AUTH_STATUS as false.
            Utils.savePrefs("SYNC_STATUS", false);

            if(authStatus)
            {
                SetSyncDate();
                nav_sync_info.setVisibility(View.VISIBLE);
                nav_sync_info.setBackgroundResource(R.drawable.sync_error);
                Utils.savePrefs("AUTH_STATUS", true);

                // The dialog attaches to the main activity, so it is skipped when that activity is
                // gone or finishing.
                if(POPdiary.POPActivity != null && !POPdiary.POPActivity.isFinishing())
                {
                    // A duplicate folder overrides the stored error code with code 41 and its own
                    // message.
                    if(folderError)
                        syncDialog = new SyncDialog(POPdiary.POPActivity, 41, getString(R.string.sync_33), getString(R.string.sync_38), dismissSyncClickListener);
                    else
                        syncDialog = new SyncDialog(POPdiary.POPActivity, errorCode, getString(R.string.sync_33), getString(R.string.sync_63), dismissSyncClickListener);

                    syncDialog.show();
                }
            }
            else
                Utils.savePrefs("AUTH_STATUS", false);
        }
    }

    /**
     * Shows the start time of the last run from SYNC_TIME, or a fixed title string when no run has
     * been recorded.
     */
    public void SetSyncDate()
    {
        String syncTime = Utils.pref.getString("SYNC_TIME", "");

        if(!syncTime.isEmpty())
        {
            nav_sync_text.setText(syncDateFormat(syncTime));
        }
        else
            nav_sync_text.setText(getString(R.string.title_09));
    }

    /**
     * Turns a yyyyMMddHHmmss stamp into display text. Characters 0 to 4 are the year, 4 to 6 the
     * month and 6 to 8 the day, and 8 to 12 become HH:mm, dropping the seconds. A null stamp gives
     * an empty string, and a stamp shorter than 12 characters makes substring throw.
     */
    public String syncDateFormat(String syncTime)
    {
        String syncDate = "";

        if(syncTime != null)
        {
            String year, month, date;
            String time;

            year = syncTime.substring(0, 4);
            month = syncTime.substring(4, 6);
            date = syncTime.substring(6, 8);
            time = syncTime.substring(8, 10) + ":" + syncTime.substring(10, 12);
            syncDate = DateUtils.format(year, month, date, true, false) + "  " + DateUtils.timeFormat(time);
        }

        return syncDate;
    }

    /**
     * Launches the consent screen carried by the exception under the given request code, and
     * clears authStatus so the run ends without an error dialog while consent is pending.
     */
    public void catchUserRecoverableAuthIOException(UserRecoverableAuthIOException e, int code)
    {
        Utils.callActivityForResult(this, e.getIntent(), code, 0);
        authStatus = false;
    }

    /**
     * Maps an I/O failure to an error code unless a duplicate folder has already decided the
     * message. A GoogleJsonResponseException, an error response from Drive, gives 403;
     * UnknownHostException gives 404; SocketException gives 402; any other IOException gives 401.
     * authStatus stays true, so the dialog is shown.
     */
    public void catchSecurityIOException(IOException e)
    {
        if(!folderError)
        {
            if(e instanceof GoogleJsonResponseException)
                errorCode = 403;
            else if(e instanceof UnknownHostException)
                errorCode = 404;
            else if(e instanceof SocketException)
                errorCode = 402;
            else
                errorCode = 401;
        }

        authStatus = true;
    }

    /**
     * Any other exception records code 411. Because authStatus becomes false, the run ends with
     * AUTH_STATUS false and no dialog.
     */
    public void catchSecurityException(Exception e)
    {
        errorCode = 411;
        authStatus = false;
    }
	
	/**
	 * Uploads the database and then any missing media, and returns true only when every enabled
	 * section has finished. It acts only while syncStatus reads "sync", so outside a visible task
	 * it returns false without touching Drive. Each category follows the same steps: find or
	 * create its folder under Data, list the titles already on Drive page by page, subtract them
	 * from the names the diary database lists, and upload each local file whose name is left.
	 * Exceptions go to the catch* handlers, which set the error state.
	 */
	public boolean backupDiaryGDrive()
    {
        if(NetworkUtils.syncStatus.equals("sync"))
        {
            try
            {
                // Set before any Drive call, so an IOException from this point on is reported as
                // an error.
                authStatus = true;

                // Finds or creates the root and Data folders. A duplicate at either level leaves
                // folderData null, which ends the run here.
                createFolderData();
                if(folderData == null)
                    return false;

                com.google.api.services.drive.model.File rFile = null;
                java.io.File refreshDBFile;

                // DbExportRestore.exportDb is expected to write popdiarydb into
                // DIRECTORY_DATABASE. When it fails there is nothing to upload, and the method
                // falls through to false.
                if(DbExportRestore.exportDb())
                {
                    refreshDBFile = new java.io.File(PathUtils.DIRECTORY_DATABASE + "popdiarydb");
                    FileContent mediaContent = new FileContent("", refreshDBFile);

                    // The route folder, under Data, holds the database copies; it is found or
                    // created here.
                    folderRoute = createFolder("route", folderRoute);

                    if(folderRoute != null)
                    {
                        com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                        // Title and description both carry the run stamp. Restore and sync read
                        // the description through getDescription, and deleteOldGDriveDb sorts by
                        // title, where the fixed-width digits make text order match time order.
                        body.setTitle("popdiary." + timeStamp);
                        body.setMimeType("");
                        body.setDescription(timeStamp);
                        body.setParents(Collections.singletonList(new ParentReference().setId(folderRoute.getId())));

                        Drive.Files.Insert insert = mService.files().insert(body, mediaContent);
                        rFile = insert.execute();

                        // Prunes the route folder to the 20 newest database copies, counting the
                        // one just uploaded.
                        deleteOldGDriveDb(folderRoute);
                    }

                    // The exported copy is deleted whether or not the upload happened.
                    removeDirectory(refreshDBFile);

                    // A null rFile, as when the route folder could not be found or created, skips
                    // every media section and returns false.
                    if(rFile != null)
                    {
                        // Photos need both this run's flag and the SYNC_PHOTO preference, which
                        // defaults to true.
                        if(isSyncPhoto && Utils.pref.getBoolean("SYNC_PHOTO", true))
                        {
                            folderPhoto = createFolder("photo", folderPhoto);

                            if(folderPhoto != null)
                            {
                                // File names the diary database refers to; unlike attached files,
                                // this list is not de-duplicated.
                                ArrayList<String> dbImageList = Utils.db.getAllImageList();

                                if(!dbImageList.isEmpty())
                                {
                                    ArrayList<String> imageList = new ArrayList<>();
                                    // Only non-trashed items in the photo folder whose MIME type
                                    // contains image/ count as already uploaded. Photos are
                                    // uploaded as image/jpeg, so they match this query on later
                                    // runs.
                                    Drive.Files.List imageLists = mService.files().list().setQ("mimeType contains 'image/' and '" + folderPhoto.getId() + "' in parents" + " and trashed = false");

                                    // Page loop: each response's next-page token is set on the
                                    // same request, and the loop ends when the token is null or
                                    // empty. A page that fails ends the whole backup with false.
                                    do
                                    {
                                        try
                                        {
                                            FileList imagesList = imageLists.execute();

                                            if(!imagesList.getItems().isEmpty())
                                            {
                                                for(com.google.api.services.drive.model.File file : imagesList.getItems()) {
                                                    imageList.add(file.getTitle());
                                                }
                                            }

                                            imageLists.setPageToken(imagesList.getNextPageToken());
                                        }
                                        catch (IOException e)
                                        {
                                            imageLists.setPageToken(null);
                                            return false;
                                        }

                                    } while (imageLists.getPageToken() != null && !imageLists.getPageToken().isEmpty());

                                    // What is left is in the database but not yet on Drive,
                                    // compared by exact file name. Example: the database lists a,
                                    // b and c and Drive holds a, so b and c remain to upload.
                                    dbImageList.removeAll(imageList);

                                    if(!dbImageList.isEmpty())
                                    {
                                        java.io.File imageDir = new java.io.File(PathUtils.DIRECTORY_PHOTO);
                                        // listFiles returns null when the directory is missing or
                                        // unreadable; then nothing is uploaded and the section
                                        // counts as done.
                                        java.io.File[] listFile = imageDir.listFiles();

                                        if(listFile != null)
                                        {
                                            for(java.io.File imageFile : listFile)
                                            {
                                                // Only files present in the photo directory are
                                                // uploaded, so a name the database lists but the
                                                // directory lacks is passed over without error.
                                                if(dbImageList.contains(imageFile.getName()))
                                                {
                                                    // Checked before each upload: if syncStatus changed
                                                    // while the loop ran, the run stops with false and
                                                    // the status is set to "ready".
                                                    if(!NetworkUtils.syncStatus.equals("sync"))
                                                    {
                                                        NetworkUtils.syncStatus = "ready";
                                                        return false;
                                                    }

                                                    java.io.File androidFile = new java.io.File(imageFile.getPath());
                                                    // Each photo goes up as image/jpeg, with its byte
                                                    // length stored as the description.
                                                    mediaContent = new FileContent("image/jpeg", androidFile);

                                                    com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                                                    body.setTitle(androidFile.getName());
                                                    body.setMimeType("image/jpeg");
                                                    body.setDescription(String.valueOf(androidFile.length()));
                                                    body.setParents(Collections.singletonList(new ParentReference().setId(folderPhoto.getId())));

                                                    Drive.Files.Insert insert = mService.files().insert(body, mediaContent);
                                                    rFile = insert.execute();

                                                    if(rFile == null)
                                                        return false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Audio, video and attached files all use the SYNC_FILE preference; photos
                        // have their own preference.
                        if(isSyncAudio && Utils.pref.getBoolean("SYNC_FILE", true))
                        {
                            folderAudio = createFolder("audio", folderAudio);

                            if(folderAudio != null)
                            {
                                ArrayList<String> dbAudioList = Utils.db.getAllAudioList();

                                if(!dbAudioList.isEmpty())
                                {
                                    ArrayList<String> audioList = new ArrayList<>();
                                    // Only audio MIME types count as already present. Uploads here
                                    // are tagged audio/wav, so they match this query on later
                                    // runs.
                                    Drive.Files.List audioLists = mService.files().list().setQ("mimeType contains 'audio/' and '" + folderAudio.getId() + "' in parents" + " and trashed = false");

                                    do
                                    {
                                        try
                                        {
                                            FileList audiosList = audioLists.execute();

                                            if(!audiosList.getItems().isEmpty())
                                            {
                                                for(com.google.api.services.drive.model.File file : audiosList.getItems())
                                                {
                                                    audioList.add(file.getTitle());
                                                }
                                            }

                                            audioLists.setPageToken(audiosList.getNextPageToken());
                                        }
                                        catch (IOException e)
                                        {
                                            audioLists.setPageToken(null);
                                            return false;
                                        }

                                    } while (audioLists.getPageToken() != null && !audioLists.getPageToken().isEmpty());

                                    // Names still missing from Drive. Example: the database lists
                                    // x.wav and y.wav and Drive holds y.wav, so only x.wav is
                                    // uploaded.
                                    dbAudioList.removeAll(audioList);

                                    if(!dbAudioList.isEmpty())
                                    {
                                        java.io.File audioDir = new java.io.File(PathUtils.DIRECTORY_AUDIO);
                                        java.io.File[] listFile = audioDir.listFiles();

                                        if(listFile != null)
                                        {
                                            for(java.io.File audioFile : listFile)
                                            {
                                                if(dbAudioList.contains(audioFile.getName()))
                                                {
                                                    if(!NetworkUtils.syncStatus.equals("sync"))
                                                    {
                                                        NetworkUtils.syncStatus = "ready";
                                                        return false;
                                                    }

                                                    java.io.File androidFile = new java.io.File(audioFile.getPath());
                                                    mediaContent = new FileContent("audio/wav", androidFile);

                                                    com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                                                    body.setTitle(androidFile.getName());
                                                    body.setMimeType("audio/wav");
                                                    body.setDescription(String.valueOf(androidFile.length()));
                                                    body.setParents(Collections.singletonList(new ParentReference().setId(folderAudio.getId())));

                                                    Drive.Files.Insert insert = mService.files().insert(body, mediaContent);
                                                    rFile = insert.execute();

                                                    if(rFile == null)
                                                        return false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Same steps for video, with video/mp4 as the upload type; that type
                        // matches the video/ filter of the listing.
                        if(isSyncVideo && Utils.pref.getBoolean("SYNC_FILE", true))
                        {
                            folderVideo = createFolder("video", folderVideo);

                            if(folderVideo != null)
                            {
                                ArrayList<String> dbVideoList = Utils.db.getAllVideoList();

                                if(!dbVideoList.isEmpty())
                                {
                                    ArrayList<String> videoList = new ArrayList<>();
                                    Drive.Files.List videoLists = mService.files().list().setQ("mimeType contains 'video/' and '" + folderVideo.getId() + "' in parents" + " and trashed = false");

                                    do
                                    {
                                        try
                                        {
                                            FileList videosList = videoLists.execute();

                                            if(!videosList.getItems().isEmpty())
                                            {
                                                for(com.google.api.services.drive.model.File file : videosList.getItems()) {
                                                    videoList.add(file.getTitle());
                                                }
                                            }

                                            videoLists.setPageToken(videosList.getNextPageToken());
                                        }
                                        catch (IOException e)
                                        {
                                            videoLists.setPageToken(null);
                                            return false;
                                        }

                                    } while (videoLists.getPageToken() != null && !videoLists.getPageToken().isEmpty());

                                    dbVideoList.removeAll(videoList);

                                    if(!dbVideoList.isEmpty())
                                    {
                                        java.io.File videoDir = new java.io.File(PathUtils.DIRECTORY_VIDEO);
                                        java.io.File[] listFile = videoDir.listFiles();

                                        if(listFile != null)
                                        {
                                            for(java.io.File videoFile : listFile)
                                            {
                                                if(dbVideoList.contains(videoFile.getName()))
                                                {
                                                    if(!NetworkUtils.syncStatus.equals("sync"))
                                                    {
                                                        NetworkUtils.syncStatus = "ready";
                                                        return false;
                                                    }

                                                    java.io.File androidFile = new java.io.File(videoFile.getPath());
                                                    mediaContent = new FileContent("video/mp4", androidFile);

                                                    com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                                                    body.setTitle(androidFile.getName());
                                                    body.setMimeType("video/mp4");
                                                    body.setDescription(String.valueOf(androidFile.length()));
                                                    body.setParents(Collections.singletonList(new ParentReference().setId(folderVideo.getId())));

                                                    Drive.Files.Insert insert = mService.files().insert(body, mediaContent);
                                                    rFile = insert.execute();

                                                    if(rFile == null)
                                                        return false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // For attached files, the database list is de-duplicated with
                        // Utils.removeDuplicateList first. The Drive listing takes every
                        // non-trashed item in the folder, with no MIME filter, which fits uploads
                        // made here with an empty MIME type.
                        if(isSyncFile && Utils.pref.getBoolean("SYNC_FILE", true))
                        {
                            folderFile = createFolder("file", folderFile);

                            if(folderFile != null)
                            {
                                ArrayList<String> dbFileList = Utils.removeDuplicateList(Utils.db.getAllFileList());

                                if(!dbFileList.isEmpty())
                                {
                                    ArrayList<String> fileList = new ArrayList<>();
                                    Drive.Files.List fileLists = mService.files().list().setQ("'" + folderFile.getId() + "' in parents" + " and trashed = false");

                                    do
                                    {
                                        try
                                        {
                                            FileList filesList = fileLists.execute();

                                            if(!filesList.getItems().isEmpty())
                                            {
                                                for(com.google.api.services.drive.model.File file : filesList.getItems()) {
                                                    fileList.add(file.getTitle());
                                                }
                                            }

                                            fileLists.setPageToken(filesList.getNextPageToken());
                                        }
                                        catch (IOException e)
                                        {
                                            fileLists.setPageToken(null);
                                            return false;
                                        }

                                    } while (fileLists.getPageToken() != null && !fileLists.getPageToken().isEmpty());

                                    dbFileList.removeAll(fileList);

                                    if(!dbFileList.isEmpty())
                                    {
                                        java.io.File fileDir = new java.io.File(PathUtils.DIRECTORY_FILE);
                                        java.io.File[] listFile = fileDir.listFiles();

                                        if(listFile != null)
                                        {
                                            for(java.io.File attachedFile : listFile)
                                            {
                                                if(dbFileList.contains(attachedFile.getName()))
                                                {
                                                    if(!NetworkUtils.syncStatus.equals("sync"))
                                                    {
                                                        NetworkUtils.syncStatus = "ready";
                                                        return false;
                                                    }

                                                    java.io.File androidFile = new java.io.File(attachedFile.getPath());
                                                    // Attached files go up with an empty MIME type and
                                                    // their byte length as description.
                                                    mediaContent = new FileContent("", androidFile);

                                                    com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                                                    body.setTitle(androidFile.getName());
                                                    body.setMimeType("");
                                                    body.setDescription(String.valueOf(androidFile.length()));
                                                    body.setParents(Collections.singletonList(new ParentReference().setId(folderFile.getId())));

                                                    Drive.Files.Insert insert = mService.files().insert(body, mediaContent);
                                                    rFile = insert.execute();

                                                    if(rFile == null)
                                                        return false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Fonts depend only on this run's flag, with no preference check.
                        if(isSyncFont)
                        {
                            folderFont = createFolder("font", folderFont);

                            if(folderFont != null)
                            {
                                ArrayList<String> dbFontList = Utils.db.getAllFontList();

                                if(!dbFontList.isEmpty())
                                {
                                    ArrayList<String> fontList = new ArrayList<>();
                                    // Only titles containing .ttf or .otf count as fonts already
                                    // on Drive.
                                    Drive.Files.List fontLists = mService.files().list().setQ("(title contains '.ttf' or title contains '.otf') and '" + folderFont.getId() + "' in parents and trashed = false");

                                    do
                                    {
                                        try
                                        {
                                            FileList fontsList = fontLists.execute();

                                            if(!fontsList.getItems().isEmpty())
                                            {
                                                for(com.google.api.services.drive.model.File file : fontsList.getItems()) {
                                                    fontList.add(file.getTitle());
                                                }
                                            }

                                            fontLists.setPageToken(fontsList.getNextPageToken());
                                        }
                                        catch (IOException e)
                                        {
                                            fontLists.setPageToken(null);
                                            return false;
                                        }

                                    } while (fontLists.getPageToken() != null && !fontLists.getPageToken().isEmpty());

                                    dbFontList.removeAll(fontList);

                                    if(!dbFontList.isEmpty())
                                    {
                                        java.io.File fontDir = new java.io.File(PathUtils.DIRECTORY_FONT);
                                        java.io.File[] listFile = fontDir.listFiles();

                                        if(listFile != null)
                                        {
                                            for(java.io.File fontFile : listFile)
                                            {
                                                if(dbFontList.contains(fontFile.getName()))
                                                {
                                                    if(!NetworkUtils.syncStatus.equals("sync"))
                                                    {
                                                        NetworkUtils.syncStatus = "ready";
                                                        return false;
                                                    }

                                                    java.io.File androidFile = new java.io.File(fontFile.getPath());
                                                    mediaContent = new FileContent("", androidFile);

                                                    com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                                                    body.setTitle(androidFile.getName());
                                                    body.setMimeType("");
                                                    // Fonts get the fixed description "font" rather than
                                                    // a byte length.
                                                    body.setDescription("font");
                                                    body.setParents(Collections.singletonList(new ParentReference().setId(folderFont.getId())));

                                                    Drive.Files.Insert insert = mService.files().insert(body, mediaContent);
                                                    rFile = insert.execute();

                                                    if(rFile == null)
                                                        return false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Reached only when the database upload succeeded and every enabled
                        // category finished or had nothing to do.
                        return true;
                    }
                }
            }
            catch (final UserRecoverableAuthIOException e)
            {
                // Caught ahead of IOException because it is itself an IOException; the consent
                // result comes back under the backup request code.
                catchUserRecoverableAuthIOException(e, REQUEST_AUTHORIZATION_BACKUP);
            }
            catch (final IOException e)
            {
                catchSecurityIOException(e);
            }
            catch (final Exception e)
            {
                catchSecurityException(e);
            }
        }

        // Also the result when syncStatus is not "sync", when the export fails, and after any
        // handled exception.
        return false;
    }

    /**
     * Replaces the local database with the newest copy in the Drive route folder, then fetches any
     * fonts the restored database lists but the font directory lacks. Like the backup, it acts
     * only while syncStatus reads "sync". Folders are only looked up, never created, so an account
     * without a route folder yields false.
     */
    public boolean restoreDiaryGDrive()
    {
        if(NetworkUtils.syncStatus.equals("sync"))
        {
            try
            {
                authStatus = true;

                // Fills parent, folderData and folderRoute as needed; a missing level leaves
                // folderRoute null.
                folderRouteExists();
                if(folderRoute == null)
                    return false;

                List<com.google.api.services.drive.model.File> driveFileList = new ArrayList<>();
                String pageToken = null;

                // Database copies are recognised by the title prefix popdiary.20 inside the route
                // folder.
                Drive.Files.List driveDbs = mService.files().list().setQ("title contains 'popdiary.20' and '" + folderRoute.getId() + "' in parents and trashed = false");

                do
                {
                    try
                    {
                        FileList files = driveDbs.execute();
                        driveFileList.addAll(files.getItems());
                        pageToken = files.getNextPageToken();
                        driveDbs.setPageToken(pageToken);
                    }
                    catch (IOException e)
                    {
                        driveDbs.setPageToken(null);
                        return false;
                    }
                } while(pageToken != null && !pageToken.isEmpty());

                if(!driveFileList.isEmpty())
                {
                    // Sorting titles in descending order puts the newest stamp first, so element 0
                    // is the copy to restore.
                    GDriveFileSortArray(driveFileList);

                    java.io.File localDB;

                    com.google.api.services.drive.model.File driveDb = driveFileList.get(0);
                    driveDb = mService.files().get(driveDb.getId()).execute();

                    localDB = new java.io.File(PathUtils.DIRECTORY_DATABASE + "popdiarydb");
                    // Downloads to DIRECTORY_DATABASE/popdiarydb, the same path that exportDb
                    // fills for uploads.
                    new DownloadManager(driveDb, localDB).download(mService);
                    // timeStamp takes the restored copy's stamp, so a successful run stores it as
                    // SAVE_TIME and the two sides compare as equal on the next sync.
                    timeStamp = getDescription(driveDb);

                    // The method goes on only when DbExportRestore.restoreDb succeeds. Afterwards
                    // the files under DIRECTORY_DATABASE are deleted but the directories stay,
                    // because removeDirectory removes only files.
                    if(DbExportRestore.restoreDb())
                    {
                        removeDirectory(new java.io.File(PathUtils.DIRECTORY_DATABASE));

                        // The font folder is looked up under Data, which folderRouteExists has
                        // just filled. If it is absent, fonts are skipped and the restore still
                        // returns true.
                        com.google.api.services.drive.model.File folderFonts = isFolderExists("font", folderData);
                        if(folderFonts != null)
                        {
                            ArrayList<String> dbFontList = Utils.db.getAllFontList();

                            if(!dbFontList.isEmpty())
                            {
                                java.io.File fontDir = new java.io.File(PathUtils.DIRECTORY_FONT);
                                // Font names already in the local directory are dropped, leaving
                                // only those that must be downloaded.
                                ArrayList<String> fontList = new ArrayList<>(Arrays.asList(fontDir.list()));

                                if(!fontList.isEmpty())
                                    dbFontList.removeAll(fontList);

                                if(!dbFontList.isEmpty())
                                {
                                    for(String fontname : dbFontList)
                                    {
                                        // Checked before each font, as in the upload loops, so a
                                        // changed syncStatus stops the restore with false.
                                        if(!NetworkUtils.syncStatus.equals("sync"))
                                        {
                                            NetworkUtils.syncStatus = "ready";
                                            return false;
                                        }

                                        pageToken = null;
                                        // quoted escapes backslashes and apostrophes so the font
                                        // name can sit inside the query's single quotes.
                                        Drive.Files.List fontDrive = mService.files().list().setQ("title = '" + quoted(fontname) + "' and '" + folderFonts.getId() + "' in parents and trashed = false");

                                        do
                                        {
                                            try
                                            {
                                                FileList fileList = fontDrive.execute();

                                                if(!fileList.getItems().isEmpty())
                                                {
                                                    com.google.api.services.drive.model.File driveFile = fileList.getItems().get(0);
                                                    driveFile = mService.files().get(driveFile.getId()).execute();

                                                    // A title that resolveLocalFile rejects returns null, and
                                                    // that item is skipped.
                                                    localDB = resolveLocalFile(PathUtils.DIRECTORY_FONT, driveFile.getTitle());
                                                    if(localDB != null)
                                                        new DownloadManager(driveFile, localDB).download(mService);
                                                }

                                                pageToken = fileList.getNextPageToken();
                                                fontDrive.setPageToken(pageToken);
                                            }
                                            catch (IOException e)
                                            {
                                                fontDrive.setPageToken(null);
                                                return false;
                                            }
                                        } while(pageToken != null && !pageToken.isEmpty());
                                    }
                                }
                            }
                        }

                        // True even when no font was fetched; only the database restore is
                        // required.
                        return true;
                    }
                }
            }
            catch (final UserRecoverableAuthIOException e)
            {
                catchUserRecoverableAuthIOException(e, REQUEST_AUTHORIZATION_RESTORE);
            }
            catch (final IOException e)
            {
                catchSecurityIOException(e);
            }
            catch (final Exception e)
            {
                catchSecurityException(e);
            }
        }

        return false;
    }

    /**
     * Used by the sync task when the local and Drive stamps are equal, so the database is left
     * alone and only files are reconciled. Fonts go both ways, uploading ones Drive lacks and
     * downloading ones the font directory lacks. Photos, audio, video and attached files are only
     * uploaded. It ignores the category flags, while photos still need SYNC_PHOTO and the other
     * three need SYNC_FILE. Exceptions from Drive calls propagate to the calling task.
     */
    public boolean syncGDriveFiles(com.google.api.services.drive.model.File backupFolder) throws IOException, IllegalArgumentException, SecurityException
    {
        String pageToken = null;

        folderFont = createFolder("font", folderFont);

        if(folderFont != null)
        {
            ArrayList<String> dbFontList = Utils.db.getAllFontList();

            // A copy of the full database list is kept for the download pass, because removeAll
            // below trims dbFontList to the names missing on Drive.
            ArrayList<String> clonedList = (ArrayList<String>) dbFontList.clone();
            java.io.File fontDir = new java.io.File(PathUtils.DIRECTORY_FONT);

            if(!dbFontList.isEmpty())
            {
                ArrayList<String> fontList = new ArrayList<>();
                // Only .ttf and .otf titles count as fonts already on Drive.
                Drive.Files.List fontLists = mService.files().list().setQ("(title contains '.ttf' or title contains '.otf') and '" + folderFont.getId() + "' in parents and trashed = false");

                do
                {
                    try
                    {
                        FileList fontsList = fontLists.execute();

                        if(!fontsList.getItems().isEmpty())
                        {
                            for(com.google.api.services.drive.model.File file : fontsList.getItems()) {
                                fontList.add(file.getTitle());
                            }
                        }

                        fontLists.setPageToken(fontsList.getNextPageToken());
                    }
                    catch (IOException e)
                    {
                        fontLists.setPageToken(null);
                        return false;
                    }

                } while (fontLists.getPageToken() != null && !fontLists.getPageToken().isEmpty());

                dbFontList.removeAll(fontList);

                if(!dbFontList.isEmpty())
                {
                    java.io.File[] listFile = fontDir.listFiles();

                    if(listFile != null)
                    {
                        for(java.io.File fontFile : listFile)
                        {
                            // Upload pass: local fonts whose names the database lists and Drive
                            // lacks.
                            if(dbFontList.contains(fontFile.getName()))
                            {
                                if(!NetworkUtils.syncStatus.equals("sync"))
                                {
                                    NetworkUtils.syncStatus = "ready";
                                    return false;
                                }

                                java.io.File androidFile = new java.io.File(fontFile.getPath());
                                FileContent mediaContent = new FileContent("", androidFile);

                                com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                                body.setTitle(androidFile.getName());
                                body.setMimeType("");
                                body.setDescription("font");
                                body.setParents(Collections.singletonList(new ParentReference().setId(folderFont.getId())));

                                Drive.Files.Insert insert = mService.files().insert(body, mediaContent);
                                com.google.api.services.drive.model.File rFile = insert.execute();

                                if(rFile == null)
                                    return false;
                            }
                        }
                    }
                }

                // Download pass, using the full list. Example: the database lists a.ttf and b.ttf
                // and the directory holds a.ttf, so only b.ttf is looked up on Drive.
                ArrayList<String> localFontList = new ArrayList<>(Arrays.asList(fontDir.list()));

                if(!localFontList.isEmpty())
                    clonedList.removeAll(localFontList);

                if(!clonedList.isEmpty())
                {
                    for(String fontname : clonedList)
                    {
                        if(!NetworkUtils.syncStatus.equals("sync"))
                        {
                            NetworkUtils.syncStatus = "ready";
                            return false;
                        }

                        pageToken = null;
                        // The name is escaped with quoted before it goes into the query.
                        Drive.Files.List fontDrive = mService.files().list().setQ("title = '" + quoted(fontname) + "' and '" + folderFont.getId() + "' in parents and trashed = false");

                        do
                        {
                            try
                            {
                                FileList fileList = fontDrive.execute();

                                if(!fileList.getItems().isEmpty())
                                {
                                    com.google.api.services.drive.model.File driveFile = fileList.getItems().get(0);
                                    driveFile = mService.files().get(driveFile.getId()).execute();

                                    java.io.File localFile = resolveLocalFile(PathUtils.DIRECTORY_FONT, driveFile.getTitle());
                                    if(localFile != null)
                                        new DownloadManager(driveFile, localFile).download(mService);
                                }

                                pageToken = fileList.getNextPageToken();
                                fontDrive.setPageToken(pageToken);
                            }
                            catch (IOException e)
                            {
                                fontDrive.setPageToken(null);
                                return false;
                            }
                        } while(pageToken != null && !pageToken.isEmpty());
                    }
                }
            }
        }

        // From here the steps match the upload sections of backupDiaryGDrive, with no syncStatus
        // check on entry, only before each file.
        if(Utils.pref.getBoolean("SYNC_PHOTO", true))
        {
            folderPhoto = createFolder("photo", folderPhoto);

            if(folderPhoto != null)
            {
                ArrayList<String> dbImageList = Utils.db.getAllImageList();

                if(!dbImageList.isEmpty())
                {
                    ArrayList<String> imageList = new ArrayList<>();
                    Drive.Files.List imageLists = mService.files().list().setQ("mimeType contains 'image/' and '" + folderPhoto.getId() + "' in parents" + " and trashed = false");

                    do
                    {
                        try
                        {
                            FileList imagesList = imageLists.execute();

                            if(!imagesList.getItems().isEmpty())
                            {
                                for(com.google.api.services.drive.model.File file : imagesList.getItems()) {
                                    imageList.add(file.getTitle());
                                }
                            }

                            imageLists.setPageToken(imagesList.getNextPageToken());
                        }
                        catch (IOException e)
                        {
                            imageLists.setPageToken(null);
                            return false;
                        }

                    } while (imageLists.getPageToken() != null && !imageLists.getPageToken().isEmpty());

                    dbImageList.removeAll(imageList);

                    if(!dbImageList.isEmpty())
                    {
                        java.io.File imageDir = new java.io.File(PathUtils.DIRECTORY_PHOTO);
                        java.io.File[] listFile = imageDir.listFiles();

                        if(listFile != null)
                        {
                            for(java.io.File imageFile : listFile)
                            {
                                if(dbImageList.contains(imageFile.getName()))
                                {
                                    if(!NetworkUtils.syncStatus.equals("sync"))
                                    {
                                        NetworkUtils.syncStatus = "ready";
                                        return false;
                                    }

                                    java.io.File androidFile = new java.io.File(imageFile.getPath());
                                    FileContent mediaContent = new FileContent("image/jpeg", androidFile);

                                    com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                                    body.setTitle(androidFile.getName());
                                    body.setMimeType("image/jpeg");
                                    body.setDescription(String.valueOf(androidFile.length()));
                                    body.setParents(Collections.singletonList(new ParentReference().setId(folderPhoto.getId())));

                                    Drive.Files.Insert insert = mService.files().insert(body, mediaContent);
                                    com.google.api.services.drive.model.File rFile = insert.execute();

                                    if(rFile == null)
                                        return false;
                                }
                            }
                        }
                    }
                }
            }
        }

        // A single preference covers audio, video and attached files together.
        if(Utils.pref.getBoolean("SYNC_FILE", true))
        {
            folderAudio = createFolder("audio", folderAudio);

            if (folderAudio != null)
            {
                ArrayList<String> dbAudioList = Utils.db.getAllAudioList();

                if (!dbAudioList.isEmpty())
                {
                    ArrayList<String> audioList = new ArrayList<>();
                    Drive.Files.List audioLists = mService.files().list().setQ("mimeType contains 'audio/' and '" + folderAudio.getId() + "' in parents" + " and trashed = false");

                    do
                    {
                        try
                        {
                            FileList audiosList = audioLists.execute();

                            if (!audiosList.getItems().isEmpty())
                            {
                                for (com.google.api.services.drive.model.File file : audiosList.getItems())
                                {
                                    audioList.add(file.getTitle());
                                }
                            }

                            audioLists.setPageToken(audiosList.getNextPageToken());
                        }
                        catch (IOException e)
                        {
                            audioLists.setPageToken(null);
                            return false;
                        }

                    }
                    while (audioLists.getPageToken() != null && !audioLists.getPageToken().isEmpty());

                    dbAudioList.removeAll(audioList);

                    if (!dbAudioList.isEmpty())
                    {
                        java.io.File audioDir = new java.io.File(PathUtils.DIRECTORY_AUDIO);
                        java.io.File[] listFile = audioDir.listFiles();

                        if (listFile != null)
                        {
                            for (java.io.File audioFile : listFile)
                            {
                                if (dbAudioList.contains(audioFile.getName()))
                                {
                                    if(!NetworkUtils.syncStatus.equals("sync"))
                                    {
                                        NetworkUtils.syncStatus = "ready";
                                        return false;
                                    }

                                    java.io.File androidFile = new java.io.File(audioFile.getPath());
                                    FileContent mediaContent = new FileContent("audio/wav", androidFile);

                                    com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                                    body.setTitle(androidFile.getName());
                                    body.setMimeType("audio/wav");
                                    body.setDescription(String.valueOf(androidFile.length()));
                                    body.setParents(Collections.singletonList(new ParentReference().setId(folderAudio.getId())));

                                    Drive.Files.Insert insert = mService.files().insert(body, mediaContent);
                                    com.google.api.services.drive.model.File rFile = insert.execute();

                                    if (rFile == null)
                                        return false;
                                }
                            }
                        }
                    }
                }
            }

            // Video follows under the same SYNC_FILE check, with its own folder and the video/mp4
            // upload type.
            folderVideo = createFolder("video", folderVideo);

            if (folderVideo != null)
            {
                ArrayList<String> dbVideoList = Utils.db.getAllVideoList();

                if (!dbVideoList.isEmpty())
                {
                    ArrayList<String> videoList = new ArrayList<>();
                    Drive.Files.List videoLists = mService.files().list().setQ("mimeType contains 'video/' and '" + folderVideo.getId() + "' in parents" + " and trashed = false");

                    do
                    {
                        try
                        {
                            FileList videosList = videoLists.execute();

                            if (!videosList.getItems().isEmpty())
                            {
                                for (com.google.api.services.drive.model.File file : videosList.getItems())
                                {
                                    videoList.add(file.getTitle());
                                }
                            }

                            videoLists.setPageToken(videosList.getNextPageToken());
                        }
                        catch (IOException e)
                        {
                            videoLists.setPageToken(null);
                            return false;
                        }

                    }
                    while (videoLists.getPageToken() != null && !videoLists.getPageToken().isEmpty());

                    dbVideoList.removeAll(videoList);

                    if (!dbVideoList.isEmpty())
                    {
                        java.io.File videoDir = new java.io.File(PathUtils.DIRECTORY_VIDEO);
                        java.io.File[] listFile = videoDir.listFiles();

                        if (listFile != null)
                        {
                            for (java.io.File videoFile : listFile)
                            {
                                if (dbVideoList.contains(videoFile.getName()))
                                {
                                    if(!NetworkUtils.syncStatus.equals("sync"))
                                    {
                                        NetworkUtils.syncStatus = "ready";
                                        return false;
                                    }

                                    java.io.File androidFile = new java.io.File(videoFile.getPath());
                                    FileContent mediaContent = new FileContent("video/mp4", androidFile);

                                    com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                                    body.setTitle(androidFile.getName());
                                    body.setMimeType("video/mp4");
                                    body.setDescription(String.valueOf(androidFile.length()));
                                    body.setParents(Collections.singletonList(new ParentReference().setId(folderVideo.getId())));

                                    Drive.Files.Insert insert = mService.files().insert(body, mediaContent);
                                    com.google.api.services.drive.model.File rFile = insert.execute();

                                    if (rFile == null)
                                        return false;
                                }
                            }
                        }
                    }
                }
            }

            folderFile = createFolder("file", folderFile);

            if (folderFile != null)
            {
                // Attached-file names are de-duplicated before being compared with Drive titles.
                ArrayList<String> dbFileList = Utils.removeDuplicateList(Utils.db.getAllFileList());

                if (!dbFileList.isEmpty())
                {
                    ArrayList<String> fileList = new ArrayList<>();
                    Drive.Files.List fileLists = mService.files().list().setQ("'" + folderFile.getId() + "' in parents" + " and trashed = false");

                    do
                    {
                        try
                        {
                            FileList filesList = fileLists.execute();

                            if (!filesList.getItems().isEmpty())
                            {
                                for (com.google.api.services.drive.model.File file : filesList.getItems())
                                {
                                    fileList.add(file.getTitle());
                                }
                            }

                            fileLists.setPageToken(filesList.getNextPageToken());
                        }
                        catch (IOException e)
                        {
                            fileLists.setPageToken(null);
                            return false;
                        }

                    }
                    while (fileLists.getPageToken() != null && !fileLists.getPageToken().isEmpty());

                    dbFileList.removeAll(fileList);

                    if (!dbFileList.isEmpty())
                    {
                        java.io.File fileDir = new java.io.File(PathUtils.DIRECTORY_FILE);
                        java.io.File[] listFile = fileDir.listFiles();

                        if (listFile != null)
                        {
                            for (java.io.File attachedFile : listFile)
                            {
                                if (dbFileList.contains(attachedFile.getName()))
                                {
                                    if(!NetworkUtils.syncStatus.equals("sync"))
                                    {
                                        NetworkUtils.syncStatus = "ready";
                                        return false;
                                    }

                                    java.io.File androidFile = new java.io.File(attachedFile.getPath());
                                    FileContent mediaContent = new FileContent("", androidFile);

                                    com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                                    body.setTitle(androidFile.getName());
                                    body.setMimeType("");
                                    body.setDescription(String.valueOf(androidFile.length()));
                                    body.setParents(Collections.singletonList(new ParentReference().setId(folderFile.getId())));

                                    Drive.Files.Insert insert = mService.files().insert(body, mediaContent);
                                    com.google.api.services.drive.model.File rFile = insert.execute();

                                    if (rFile == null)
                                        return false;
                                }
                            }
                        }
                    }
                }
            }
        }

        // True once every section finished or had nothing to do.
        return true;
    }
	
	/**
	 * Builds the Drive client for the stored account and continues with the given sync code. When
	 * no account is stored, it opens an account picker and returns. The credential asks only for
	 * the drive.file scope, which covers files the app creates or opens.
	 */
	public void initService(int sync)
    {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Collections.singletonList("https://www.googleapis.com/auth/drive.file"));
        mAccountName = Utils.pref.getString("ACCOUNT_NAME", null);

        if(mAccountName != null)
        {
            credential.setSelectedAccountName(mAccountName);
            mService = getDriveService(credential);
            syncDiaryGDrive(sync);
        }
        else
        {
            try
            {
                Intent accountIntent = null;
                // From API level 23 (M) the framework chooser is used, limited to accounts of type
                // com.google; older versions use the credential's own chooser intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    accountIntent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
                else
                    accountIntent = credential.newChooseAccountIntent();

                // The picker's answer arrives later under REQUEST_ACCOUNT_PICKER; this call
                // returns at once, so the requested sync code is not continued from here.
                startActivityForResult(accountIntent, REQUEST_ACCOUNT_PICKER);
                Utils.callActivity = true;
            }
            catch(android.content.ActivityNotFoundException anfe)
            {
                // With no activity to pick accounts, a snackbar offers the Play services store
                // page instead.
                ShowSnackbarPlayService(getString(R.string.sync_50), getString(R.string.dialog_04));
            }
        }
    }

    /**
     * Takes the root URL from the apiRootUrl preference, falling back to the library default, and
     * parses JSON with Gson.
     */
    public Drive getDriveService(GoogleAccountCredential credential)
    {
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setRootUrl(Utils.pref.getString("apiRootUrl", Drive.DEFAULT_ROOT_URL)).build();
    }

    /**
     * Returns a database copy's stamp from its description, falling back to its title minus the
     * 9-character prefix popdiary. (with its dot). Example: an empty description and a title of
     * that prefix followed by fourteen digits give those fourteen digits.
     */
    public String getDescription(com.google.api.services.drive.model.File driveDb)
    {
        String timeStamp = driveDb.getDescription();

        if(TextUtils.isEmpty(timeStamp))
            timeStamp = driveDb.getTitle().substring(9);

        return timeStamp;
    }

    /**
     * Maps a Drive title to a file inside dir, or returns null when the title is null or resolves
     * outside dir. dir must end with a separator, because the title is appended by plain string
     * concatenation. Both paths are made canonical, so "." and ".." segments and links are
     * resolved before the prefix test; a title such as ../x resolves to dir's parent and is
     * refused.
     */
    private java.io.File resolveLocalFile(String dir, String title) throws IOException
    {
        if(title == null)
            return null;

        java.io.File target = new java.io.File(dir + title);
        String base = new java.io.File(dir).getCanonicalPath();
        // The trailing separator stops a sibling, such as a directory named font2 next to font,
        // from passing a plain prefix test.
        if(!base.endsWith(java.io.File.separator))
            base += java.io.File.separator;

        return target.getCanonicalPath().startsWith(base) ? target : null;
    }

    /** A name as it stands inside a Drive query's quotes: backslash and quote escaped. */
    private static String quoted(String name)
    {
        // Backslashes are doubled first. Escaping the apostrophe first would add a backslash that
        // the next step would then double. Example: it's becomes it\'s.
        return name.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Looks a folder up by title anywhere in the account, reading every page. Exactly one match is
     * returned; none gives null; more than one sets folderError and gives null. A failing page
     * clears the token and is rethrown.
     */
    public com.google.api.services.drive.model.File isFolderExists(String name) throws IOException, IllegalArgumentException, SecurityException
    {
        List<com.google.api.services.drive.model.File> folderList = new ArrayList<>();
        String pageToken = null;

        Drive.Files.List folderDrive = mService.files().list().setQ("mimeType = 'application/vnd.google-apps.folder' and title = '" + name + "'" + " and trashed = false");

        do {
            try
            {
                FileList files = folderDrive.execute();
                folderList.addAll(files.getItems());
                pageToken = files.getNextPageToken();
                folderDrive.setPageToken(pageToken);
            }
            catch (IOException e)
            {
                folderDrive.setPageToken(null);
                throw e;
            }
        }
        while (pageToken != null && !pageToken.isEmpty());

        if(folderList.size() == 1)
        {
            return folderList.get(0);
        }
        else if(folderList.size() > 1)
            folderError = true;

        return null;
    }

    /**
     * Keeps the 20 newest database copies in the given route folder and deletes the rest. Titles
     * from every page are sorted newest first, and each title from index 20 on is listed again and
     * every file carrying it is deleted. Example: 23 copies leave indices 22, 21 and 20 to delete
     * and 20 to keep. Returns false when the folder holds no copies or a listing fails.
     */
    public boolean deleteOldGDriveDb(com.google.api.services.drive.model.File folderRoute) throws IOException, IllegalArgumentException, SecurityException
    {
        String pageToken = null;
        List<com.google.api.services.drive.model.File> googleFileList = new ArrayList<>();

        Drive.Files.List filesDrive = mService.files().list().setQ("title contains 'popdiary.20' and '" + folderRoute.getId() + "' in parents and trashed = false");

        do
        {
            try
            {
                FileList fileList = filesDrive.execute();
                googleFileList.addAll(fileList.getItems());
                pageToken = fileList.getNextPageToken();
                filesDrive.setPageToken(pageToken);
            }
            catch (IOException e)
            {
                filesDrive.setPageToken(null);
                return false;
            }
        } while(pageToken != null && !pageToken.isEmpty());

        if(!googleFileList.isEmpty())
        {
            ArrayList<String> dbTitles = new ArrayList<>();
            for(com.google.api.services.drive.model.File driveDb : googleFileList)
                dbTitles.add(driveDb.getTitle());

            // After sorting, positions 0 to 19 hold the copies that are kept.
            ArrayList<String> driveDbList = driveDbSortArray(dbTitles);

            if(driveDbList.size() > 20)
            {
                for(int i = driveDbList.size() - 1; i >= 20; --i)
                {
                    pageToken = null;
                    googleFileList = new ArrayList<>();
                    filesDrive = mService.files().list().setQ("title = '" + driveDbList.get(i) + "' and '" + folderRoute.getId() + "' in parents and trashed = false");

                    do
                    {
                        try
                        {
                            FileList fileList = filesDrive.execute();
                            googleFileList.addAll(fileList.getItems());
                            pageToken = fileList.getNextPageToken();
                            filesDrive.setPageToken(pageToken);
                        }
                        catch (IOException e)
                        {
                            filesDrive.setPageToken(null);
                            return false;
                        }
                    } while(pageToken != null && !pageToken.isEmpty());

                    if(!googleFileList.isEmpty())
                    {
                        // Every file with the title is deleted, so two copies sharing one stamp
                        // both go.
                        for(com.google.api.services.drive.model.File driveDb : googleFileList)
                            deleteDriveFile(mService, driveDb.getId());
                    }
                }
            }

            // True once every listing succeeded; deleteDriveFile reports no failures back.
            return true;
        }

        return false;
    }

    /**
     * Sorts titles case-insensitively and then reverses them, giving descending order. With
     * fixed-width stamps after the same prefix this is newest first. The given list is sorted in
     * place and also returned.
     */
    public ArrayList<String> driveDbSortArray(ArrayList<String> dbTitles)
    {
        Collections.sort(dbTitles, (String s1, String s2) -> s1.compareToIgnoreCase(s2));
        Collections.reverse(dbTitles);
        return dbTitles;
    }

    /**
     * Same ordering as driveDbSortArray, applied in place to Drive file objects by title.
     */
    private void GDriveFileSortArray(List<com.google.api.services.drive.model.File> driveFiles)
    {
        Collections.sort(driveFiles, (com.google.api.services.drive.model.File file1, com.google.api.services.drive.model.File file2) -> file1.getTitle().compareToIgnoreCase(file2.getTitle()));
        Collections.reverse(driveFiles);
    }

    /**
     * Deletes a Drive file by id. An IOException is caught and dropped, so a caller deleting
     * several files carries on.
     */
    public static void deleteDriveFile(Drive service, String fileId)
    {
        try
        {
            service.files().delete(fileId).execute();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Writes a local database copy named popdiary. plus the current stamp into DIRECTORY_ROUTE,
     * then prunes that directory to 20 copies.
     */
    public void saveDatabase()
    {
        if(isSave)
        {
            String dbName = "popdiary." + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
            exportDatabase(PathUtils.DIRECTORY_ROUTE, dbName);
            deleteOldestFile();

            // Cleared so a later call without another saveTime writes nothing.
            isSave = false;
        }
    }

    /**
     * Copies the app's database file to path_dir/database_name, creating the directory when it is
     * missing. Returns true after the copy and false when creating or copying throws an
     * IOException.
     */
    public boolean exportDatabase(String path_dir, String database_name)
    {
        java.io.File database_dir = new java.io.File(path_dir);

        // mkdirs creates missing parent directories too.
        if(!database_dir.exists())
            database_dir.mkdirs();

        java.io.File database_path = new java.io.File(database_dir, database_name);

        try
        {
            database_path.createNewFile();
            PathUtils.CopyFile(PathUtils.DATA_DIRECTORY_DATABASE, database_path);
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Moves src to dst, first by rename and, when rename fails, as it does for example across file
     * systems, by copying the tree and then deleting the source. A failed copy shows a toast and
     * finishes the activity.
     */
    public void MoveFile(java.io.File src, java.io.File dst)
    {
        if(src.exists())
        {
            // renameTo signals failure by returning false rather than throwing, which sends the
            // move down the copy path.
            if(!src.renameTo(dst))
            {
                if(DirCopy(src, dst))
                {
                    removeDirectory(src);
                    // removeDirectory deletes only files, so src itself is deleted separately.
                    src.delete();
                }
                else
                {
                    showToastOnUiThread(getString(R.string.file_23));
                    finish();
                }
            }
            else
            {
                removeDirectory(src);
                src.delete();
            }
        }
    }

    /**
     * Recursively copies the contents of sourceDir into destDir, creating subdirectories as it
     * goes and copying files in 4096-byte chunks. The first failure, while copying or while
     * closing a stream, returns false and leaves what was already copied. destDir must already
     * exist, because only subdirectories are created here.
     */
    public boolean DirCopy(java.io.File sourceDir, java.io.File destDir)
    {
        java.io.File[] files = sourceDir.listFiles();
        for(java.io.File file : files)
        {
            // Each entry keeps its name under destDir, so the directory shape is kept.
            java.io.File target = new java.io.File(destDir.getAbsolutePath() + java.io.File.separator + file.getName());

            if(file.isDirectory())
            {
                target.mkdirs();
                if(!DirCopy(file, target))
                    return false;
            }
            else
            {
                FileInputStream fis = null;
                FileOutputStream fos = null;

                try
                {
                    fis = new FileInputStream(file);
                    fos = new FileOutputStream(target);

                    byte[] buf = new byte[4096];
                    int i = 0;

                    // read returns -1 at end of file, and only the i bytes actually read are
                    // written, so a short last chunk is copied exactly.
                    while ((i = fis.read(buf)) != -1)
                        fos.write(buf, 0, i);
                }
                catch (Exception e)
                { return false; }
                finally
                {
                    try
                    {
                        if (fis != null)
                            fis.close();
                        if (fos != null)
                            fos.close();
                    }
                    catch (IOException ee)
                    { return false; }
                }
            }
        }

        return true;
    }

    /**
     * Deletes every file below the given path, recursing into subdirectories, but deletes no
     * directory, the given one included. A plain file passed in is deleted directly.
     */
    public void removeDirectory(java.io.File file)
    {
        if(file.isDirectory())
        {
            java.io.File[] files = file.listFiles();
            for(java.io.File child : files)
            {
                removeDirectory(child);
            }
        }
        else
            file.delete();
    }

    /**
     * Keeps the 20 newest local database copies in DIRECTORY_ROUTE. Names are sorted descending as
     * plain strings and entries from index 20 up are deleted; 25 files leave 5 to delete. A
     * missing directory is created and nothing is pruned.
     */
    public void deleteOldestFile()
    {
        java.io.File routeDir = new java.io.File(PathUtils.DIRECTORY_ROUTE);

        if(!routeDir.exists())
            routeDir.mkdirs();
        else
        {
            ArrayList<String> routeDbList = new ArrayList<>(Arrays.asList(routeDir.list()));
            // Plain string order works for the copies saveDatabase writes, which all share the
            // popdiary. prefix followed by a fixed-width stamp.
            Collections.sort(routeDbList);
            Collections.reverse(routeDbList);

            if(routeDbList.size() > 20)
            {
                for(int i = routeDbList.size() - 1; i >= 20; --i)
                {
                    new java.io.File(PathUtils.DIRECTORY_ROUTE + routeDbList.get(i)).delete();
                }
            }
        }
    }

    /**
     * Empties the private savedState preferences file; apply writes the change asynchronously.
     */
    public void clearSaved()
    {
        SharedPreferences.Editor pref = getSharedPreferences("savedState", MODE_PRIVATE).edit();
        pref.clear();
        pref.apply();
    }

    /**
     * Asks the main activity to refresh after a restore, only while that activity exists and is
     * not finishing.
     */
    public void updateRestoreSync()
    {
        if(POPdiary.POPActivity != null && !POPdiary.POPActivity.isFinishing())
            ((POPdiary) POPdiary.POPActivity).updateRestoreSync();
    }

    /**
     * Reopens the diary database helper, replacing Utils.db, and reports true when the database
     * holds no categories.
     */
    public boolean isDowngrade()
    {
        Utils.db = DiaryDBHelper.reInstance(this);

        if(Utils.db.getAllCategoryCount() == 0)
            return true;
        else
            return false;
    }

    /**
     * Inserts one default category with id 1 at position 0, only when the category table is empty,
     * so repeated calls add nothing.
     */
    public void createUnclassifiedCategory()
    {
        if(Utils.db.getAllCategoryCount() == 0)
        {
            Category category = new Category();
            category.setId(1);
            category.setCategoryName(getString(R.string.category_13));
            category.setCategoryAccount("");
            category.setCategoryImage("category_16");
            category.setCategoryColor("#FFA227");
            category.setCategoryPosition(String.valueOf(0));
            Utils.db.createCategory(category);
        }
    }

    /**
     * Request codes 1 to 9 are treated as sync codes. When the first requested permission was
     * granted, the same code goes through goSyncDiaryGDrive again; a denial or an empty result
     * does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode > 0 && requestCode < 10)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                goSyncDiaryGDrive(requestCode);
        }
    }

    /**
     * Play services counts as installed when the package manager knows its package;
     * NameNotFoundException means it is absent.
     */
    public boolean isInstalledGooglePlayService()
    {
        try
        {
            getPackageManager().getApplicationInfo("com.google.android.gms", 0 );
            return true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Offers to install Play services in a two-button dialog wired to dismissClickListener and
     * installClickListener. The dialog is kept in mCustomDialog so that those listeners can
     * dismiss it.
     */
    public void installPlayService(final Context context)
    {
        mCustomDialog = new CustomDialog(this, this.getString(R.string.sync_30), this.getString(R.string.sync_31), this.getString(R.string.dialog_01), this.getString(R.string.dialog_08), dismissClickListener, installClickListener);
        mCustomDialog.show();
    }

    /**
     * Posts the toast to the main looper, so this can be called from a task's background thread.
     */
    public void showToastOnUiThread(String message)
    {
        new Handler(Looper.getMainLooper()).postDelayed(() -> Utils.showToast(SyncActivity.this, message), 0);
    }

    /**
     * runOnUiThread runs at once when already on the UI thread and posts otherwise.
     * syncDiaryGDrive can reach this from initService inside a task's background work.
     */
    public void showSnackBarOnUiThread(String message)
    {
        runOnUiThread(() -> Utils.ShowSnackBar(SyncActivity.this, message));
    }

    /**
     * Shows a long snackbar on the content view. Its action opens the Play services store page and
     * falls back to a toast when no store app can open it.
     */
    public void ShowSnackbarPlayService(String message, String action)
    {
        mSnackBar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).setAction(action, view -> {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                intent.setPackage("com.android.vending");
                startActivity(intent);
                Utils.callActivity = true;
            }
            catch(android.content.ActivityNotFoundException anfe)
            {
                Utils.showToast(SyncActivity.this, getString(R.string.sync_32));
            }
        });

        Utils.SnackBarStyle(SyncActivity.this, mSnackBar);
        mSnackBar.show();
    }

    /**
     * Returns the root folder, found once and cached in parent, or creates it. A duplicate root
     * sets folderError and yields null instead of creating another copy.
     */
    public com.google.api.services.drive.model.File createParent() throws IOException, IllegalArgumentException, SecurityException
    {
        if(parent == null)
            parent = isParentExists();

        if(parent != null)
            return parent;
        else if(folderError)
            return null;
        else
        {
            // No parent is set, so the new root lands at the top level of the account.
            com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
            body.setTitle("POPdiary");
            body.setMimeType("application/vnd.google-apps.folder");
            return mService.files().insert(body).execute();
        }
    }

    /**
     * Fills parent and then folderData, finding or creating the Data folder under the root.
     * Callers check folderData for null afterwards, since a duplicate at either level leaves it
     * unset when it was not already cached.
     */
    public void createFolderData() throws IOException, IllegalArgumentException, SecurityException
    {
        parent = createParent();

        if(parent != null)
        {
            // Each level is looked up only while its cache is empty.
            if (folderData == null)
                folderData = isFolderExists("Data", parent);

            if (folderData == null)
            {
                if (folderError)
                    return;

                com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                body.setTitle("Data");
                body.setMimeType("application/vnd.google-apps.folder");
                body.setParents(Collections.singletonList(new ParentReference().setId(parent.getId())));
                folderData = mService.files().insert(body).execute();
            }
        }
    }

    /**
     * Returns a category folder under Data: the cached object when one is given, else the single
     * match, else a newly created folder. Returns null when folderData is null or folderError is
     * set; callers store the result back into their cache field.
     */
    public com.google.api.services.drive.model.File createFolder(String folderName, com.google.api.services.drive.model.File folderDrive) throws IOException, IllegalArgumentException, SecurityException
    {
        if(folderData != null)
        {
            if (folderDrive == null)
                folderDrive = isFolderExists(folderName, folderData);

            if (folderDrive != null)
                return folderDrive;
            else if (folderError)
                return null;
            else
            {
                com.google.api.services.drive.model.File folder = new com.google.api.services.drive.model.File();
                folder.setTitle(folderName);
                folder.setMimeType("application/vnd.google-apps.folder");
                folder.setParents(Collections.singletonList(new ParentReference().setId(folderData.getId())));
                return mService.files().insert(folder).execute();
            }
        }

        return null;
    }

    /**
     * Applies the same one-match rule as isFolderExists to the POPdiary root folder.
     */
    public com.google.api.services.drive.model.File isParentExists() throws IOException, IllegalArgumentException, SecurityException
    {
        List<com.google.api.services.drive.model.File> folderList = new ArrayList<>();
        String pageToken = null;

        // Searches the whole account for non-trashed folders with this title, reading every page.
        Drive.Files.List folderDrive = mService.files().list().setQ("mimeType = 'application/vnd.google-apps.folder' and title = 'POPdiary'" + " and trashed = false");

        do
        {
            try
            {
                FileList files = folderDrive.execute();
                folderList.addAll(files.getItems());
                pageToken = files.getNextPageToken();
                folderDrive.setPageToken(pageToken);
            }
            catch (IOException e)
            {
                folderDrive.setPageToken(null);
                throw e;
            }
        }
        while (pageToken != null && !pageToken.isEmpty());

        if (folderList.size() == 1)
        {
            return folderList.get(0);
        }
        else if (folderList.size() > 1)
            folderError = true;

        return null;
    }

    /**
     * Finds a child folder of parent by title, reading every page. One match is returned; more
     * than one sets folderError; none, or a null parent, gives null. A failing page clears the
     * token and is rethrown to the caller.
     */
    public com.google.api.services.drive.model.File isFolderExists(String name, com.google.api.services.drive.model.File parent) throws IOException, IllegalArgumentException, SecurityException
    {
        if(parent != null)
        {
            List<com.google.api.services.drive.model.File> folderList = new ArrayList<>();
            String pageToken = null;

            Drive.Files.List folderDrive = mService.files().list().setQ("mimeType = 'application/vnd.google-apps.folder' and title = '" + name + "' and '" + parent.getId() + "' in parents and trashed = false");

            do
            {
                try
                {
                    FileList files = folderDrive.execute();
                    folderList.addAll(files.getItems());
                    pageToken = files.getNextPageToken();
                    folderDrive.setPageToken(pageToken);
                }
                catch (IOException e)
                {
                    folderDrive.setPageToken(null);
                    throw e;
                }
            }
            while (pageToken != null && !pageToken.isEmpty());

            // Returning null on a duplicate, together with folderError, is what stops the create*
            // methods from adding yet another folder.
            if (folderList.size() == 1)
            {
                return folderList.get(0);
            }
            else if (folderList.size() > 1)
            {
                folderError = true;
                return null;
            }
            else
                return null;
        }

        return null;
    }

    /**
     * Lookup-only chain used by the downloads: fills parent and folderData when unset but never
     * creates them.
     */
    public void folderDataExists() throws IOException
    {
        if (parent == null)
            parent = isParentExists();

        if (folderData == null)
            folderData = isFolderExists("Data", parent);
    }

    /**
     * Lookup-only chain from root to Data to route, used by restore and sync. A missing level
     * leaves the next one null, because isFolderExists returns null for a null parent.
     */
    public void folderRouteExists() throws IOException
    {
        if (parent == null)
            parent = isParentExists();

        if (folderData == null)
            folderData = isFolderExists("Data", parent);

        if (folderRoute == null)
            folderRoute = isFolderExists("route", folderData);
    }
	
	/**
	 * Starts background downloads only when a Drive client and an account already exist. Unlike
	 * goSyncDiaryGDrive, it never asks for an account or builds a client.
	 */
	public void startGDriveDownload()
    {
        mAccountName = Utils.pref.getString("ACCOUNT_NAME", null);

        if(mService != null && mAccountName != null)
            syncDownloadGDrive();
    }
	
	/**
	 * Applies the same network rule as syncDiaryGDrive, then starts one download task for each
	 * category whose DOWNLOAD_ flag is still false. Each task stores its result in that flag, so a
	 * category that succeeded is skipped on later calls and a failed one is tried again.
	 */
	public void syncDownloadGDrive()
    {
        boolean syncUseData = Utils.pref.getBoolean("SYNCUSEDATA", false);
        int syncNetwork = NetworkUtils.getConnectivityStatus(this);

        boolean isNetwork = false;

        if(!syncUseData)
            isNetwork = syncNetwork == NetworkUtils.TYPE_WIFI;
        else
            isNetwork = syncNetwork == NetworkUtils.TYPE_WIFI || syncNetwork == NetworkUtils.TYPE_MOBILE;

        String syncName = Utils.pref.getString("SYNC_NAME", "");

        // Only files not yet downloaded are fetched, and only for the account that was synced
        if(isNetwork && (mAccountName.equals(syncName) || syncName.isEmpty()))
        {
            if(!Utils.pref.getBoolean("DOWNLOAD_FONT", false))
                new syncDownloadFontGDrive().execute();

            if(!Utils.pref.getBoolean("DOWNLOAD_PHOTO", false))
                new syncDownloadPhotoGDrive().execute();

            if(!Utils.pref.getBoolean("DOWNLOAD_VIDEO", false))
                new syncDownloadVideoGDrive().execute();

            if(!Utils.pref.getBoolean("DOWNLOAD_AUDIO", false))
                new syncDownloadAudioGDrive().execute();

            if(!Utils.pref.getBoolean("DOWNLOAD_FILE", false))
                new syncDownloadFileGDrive().execute();
        }
    }

    /**
     * Downloads fonts the diary database lists but the font directory lacks. Folders are only
     * looked up: a missing Data folder returns false, while a missing font folder or nothing to
     * fetch returns true. Any exception returns false, which leaves DOWNLOAD_FONT false for a
     * later attempt.
     */
    public boolean downloadFontGDrive()
    {
        try
        {
            folderDataExists();
            if (folderData == null)
                return false;

            // Cached font folder reused when set; otherwise looked up, never created.
            if(folderFont == null)
                folderFont = isFolderExists("font", folderData);

            if (folderFont != null)
            {
                ArrayList<String> dbFontList = Utils.db.getAllFontList();

                if (!dbFontList.isEmpty())
                {
                    java.io.File fontDir = new java.io.File(PathUtils.DIRECTORY_FONT);

                    ArrayList<String> fontList = new ArrayList<>(Arrays.asList(fontDir.list()));
                    if(!fontList.isEmpty())
                        dbFontList.removeAll(fontList);

                    if(!dbFontList.isEmpty())
                    {
                        String pageToken;

                        // Each name is searched on its own. The first match is downloaded, and
                        // break leaves that name's page loop; a name with no match on any page is
                        // passed over.
                        for(String fontname : dbFontList)
                        {
                            pageToken = null;
                            Drive.Files.List fontDrive = mService.files().list().setQ("title = '" + quoted(fontname) + "' and '" + folderFont.getId() + "' in parents and trashed = false");

                            do
                            {
                                try
                                {
                                    FileList fileList = fontDrive.execute();

                                    if(!fileList.getItems().isEmpty())
                                    {
                                        com.google.api.services.drive.model.File driveFile = fileList.getItems().get(0);
                                        driveFile = mService.files().get(driveFile.getId()).execute();

                                        java.io.File localFile = resolveLocalFile(PathUtils.DIRECTORY_FONT, driveFile.getTitle());
                                        if(localFile != null)
                                            new DownloadManager(driveFile, localFile).download(mService);

                                        // Leaves the page loop once the name is found, so later
                                        // pages are not requested.
                                        break;
                                    }

                                    pageToken = fileList.getNextPageToken();
                                    fontDrive.setPageToken(pageToken);
                                }
                                catch (IOException e)
                                {
                                    fontDrive.setPageToken(null);
                                    return false;
                                }
                            } while(pageToken != null && !pageToken.isEmpty());
                        }
                    }
                }
            }
        }
        catch (final Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * Same steps as downloadFontGDrive, for the photo folder and DIRECTORY_PHOTO: database names
     * minus local names, each looked up by title, and the first match downloaded.
     */
    public boolean downloadPhotoGDrive()
    {
        try
        {
            folderDataExists();
            if (folderData == null)
                return false;

            if(folderPhoto == null)
                folderPhoto = isFolderExists("photo", folderData);

            if(folderPhoto != null)
            {
                ArrayList<String> dbImageList = Utils.db.getAllImageList();

                if(!dbImageList.isEmpty())
                {
                    java.io.File photoDir = new java.io.File(PathUtils.DIRECTORY_PHOTO);

                    ArrayList<String> fileList = new ArrayList<>(Arrays.asList(photoDir.list()));
                    if(!fileList.isEmpty())
                        dbImageList.removeAll(fileList);

                    if(!dbImageList.isEmpty())
                    {
                        String pageToken;

                        for(String name : dbImageList)
                        {
                            pageToken = null;
                            Drive.Files.List fileDrive = mService.files().list().setQ("title = '" + name + "' and '" + folderPhoto.getId() + "' in parents and trashed = false");

                            do
                            {
                                try
                                {
                                    FileList files = fileDrive.execute();

                                    if(!files.getItems().isEmpty())
                                    {
                                        com.google.api.services.drive.model.File driveFile = files.getItems().get(0);
                                        driveFile = mService.files().get(driveFile.getId()).execute();

                                        java.io.File localFile = resolveLocalFile(PathUtils.DIRECTORY_PHOTO, driveFile.getTitle());
                                        if(localFile != null)
                                            new DownloadManager(driveFile, localFile).download(mService);

                                        break;
                                    }

                                    pageToken = files.getNextPageToken();
                                    fileDrive.setPageToken(pageToken);
                                }
                                catch (IOException e)
                                {
                                    fileDrive.setPageToken(null);
                                    return false;
                                }
                            } while(pageToken != null && !pageToken.isEmpty());
                        }
                    }
                }
            }
        }
        catch (final Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * Same steps for the video folder and DIRECTORY_VIDEO; any exception returns false.
     */
    public boolean downloadVideoGDrive()
    {
        try
        {
            folderDataExists();
            if(folderData == null)
                return false;

            if(folderVideo == null)
                folderVideo = isFolderExists("video", folderData);

            if(folderVideo != null)
            {
                ArrayList<String> dbVideoList = Utils.db.getAllVideoList();

                if(!dbVideoList.isEmpty())
                {
                    java.io.File videoDir = new java.io.File(PathUtils.DIRECTORY_VIDEO);

                    ArrayList<String> fileList = new ArrayList<>(Arrays.asList(videoDir.list()));
                    if(!fileList.isEmpty())
                        dbVideoList.removeAll(fileList);

                    if(!dbVideoList.isEmpty())
                    {
                        String pageToken;

                        for(String name : dbVideoList)
                        {
                            pageToken = null;
                            Drive.Files.List fileDrive = mService.files().list().setQ("title = '" + name + "' and '" + folderVideo.getId() + "' in parents and trashed = false");

                            do
                            {
                                try
                                {
                                    FileList files = fileDrive.execute();

                                    if(!files.getItems().isEmpty())
                                    {
                                        com.google.api.services.drive.model.File driveFile = files.getItems().get(0);
                                        driveFile = mService.files().get(driveFile.getId()).execute();

                                        java.io.File localFile = resolveLocalFile(PathUtils.DIRECTORY_VIDEO, driveFile.getTitle());
                                        if(localFile != null)
                                            new DownloadManager(driveFile, localFile).download(mService);

                                        break;
                                    }

                                    pageToken = files.getNextPageToken();
                                    fileDrive.setPageToken(pageToken);
                                }
                                catch (IOException e)
                                {
                                    fileDrive.setPageToken(null);
                                    return false;
                                }
                            } while(pageToken != null && !pageToken.isEmpty());
                        }
                    }
                }
            }
        }
        catch (final Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * Same steps for the audio folder and DIRECTORY_AUDIO, walking the remaining names by index.
     */
    public boolean downloadAudioGDrive()
    {
        try
        {
            folderDataExists();
            if(folderData == null)
                return false;

            if(folderAudio == null)
                folderAudio = isFolderExists("audio", folderData);

            if(folderAudio != null)
            {
                ArrayList<String> dbAudioList = Utils.db.getAllAudioList();

                if(!dbAudioList.isEmpty())
                {
                    java.io.File audioDir = new java.io.File(PathUtils.DIRECTORY_AUDIO);

                    ArrayList<String> fileList = new ArrayList<>(Arrays.asList(audioDir.list()));
                    if(!fileList.isEmpty())
                        dbAudioList.removeAll(fileList);

                    if(!dbAudioList.isEmpty())
                    {
                        String pageToken;

                        for(int i = 0; i < dbAudioList.size(); ++i)
                        {
                            String name = dbAudioList.get(i);
                            pageToken = null;
                            Drive.Files.List fileDrive = mService.files().list().setQ("title = '" + name + "' and '" + folderAudio.getId() + "' in parents and trashed = false");

                            do
                            {
                                try
                                {
                                    FileList files = fileDrive.execute();

                                    if(!files.getItems().isEmpty())
                                    {
                                        com.google.api.services.drive.model.File driveFile = files.getItems().get(0);
                                        driveFile = mService.files().get(driveFile.getId()).execute();

                                        java.io.File localFile = resolveLocalFile(PathUtils.DIRECTORY_AUDIO, driveFile.getTitle());
                                        if(localFile != null)
                                            new DownloadManager(driveFile, localFile).download(mService);

                                        break;
                                    }

                                    pageToken = files.getNextPageToken();
                                    fileDrive.setPageToken(pageToken);
                                }
                                catch (IOException e)
                                {
                                    fileDrive.setPageToken(null);
                                    return false;
                                }
                            } while(pageToken != null && !pageToken.isEmpty());
                        }
                    }
                }
            }
        }
        catch (final Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * Same steps for attached files, whose database list is de-duplicated before local names are
     * removed.
     */
    public boolean downloadFileGDrive()
    {
        try
        {
            folderDataExists();
            if(folderData == null)
                return false;

            if(folderFile == null)
                folderFile = isFolderExists("file", folderData);

            if(folderFile != null)
            {
                ArrayList<String> dbFileList = Utils.removeDuplicateList(Utils.db.getAllFileList());

                if(!dbFileList.isEmpty())
                {
                    java.io.File fileDir = new java.io.File(PathUtils.DIRECTORY_FILE);

                    ArrayList<String> fileList = new ArrayList<>(Arrays.asList(fileDir.list()));
                    if(!fileList.isEmpty())
                        dbFileList.removeAll(fileList);

                    if(!dbFileList.isEmpty())
                    {
                        String pageToken;

                        for(String name : dbFileList)
                        {
                            // Apostrophes are escaped only for the query; the local file takes its
                            // name from the Drive title returned by the lookup.
                            name = name.replace("'", "\\'");
                            pageToken = null;
                            Drive.Files.List fileDrive = mService.files().list().setQ("title = '" + name + "' and '" + folderFile.getId() + "' in parents and trashed = false");

                            do
                            {
                                try
                                {
                                    FileList files = fileDrive.execute();

                                    if(!files.getItems().isEmpty())
                                    {
                                        com.google.api.services.drive.model.File driveFile = files.getItems().get(0);
                                        driveFile = mService.files().get(driveFile.getId()).execute();

                                        java.io.File localFile = resolveLocalFile(PathUtils.DIRECTORY_FILE, driveFile.getTitle());
                                        if(localFile != null)
                                            new DownloadManager(driveFile, localFile).download(mService);

                                        break;
                                    }

                                    pageToken = files.getNextPageToken();
                                    fileDrive.setPageToken(pageToken);
                                }
                                catch (IOException e)
                                {
                                    fileDrive.setPageToken(null);
                                    return false;
                                }
                            } while(pageToken != null && !pageToken.isEmpty());
                        }
                    }
                }
            }
        }
        catch (final Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * Two-way sync. It compares the newest Drive database stamp with the local SAVE_TIME, then
     * restores, backs up or only reconciles files.
     */
    public class syncDiaryGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean>
    {
        /**
         * Set only in the restore branch, so a successful backup or file sync does not refresh the
         * main activity.
         */
        boolean restoreStatus = false;

        @Override
        protected void onPreExecute()
        {
            setPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void params)
        {
            if (mService != null)
            {
                try
                {
                    authStatus = true;

                    // Lookup only: the route folder is not created here, and an absent one is
                    // handled in the else branch below.
                    folderRouteExists();
                    if(folderRoute != null)
                    {
                        List<com.google.api.services.drive.model.File> driveFileList = new ArrayList<>();
                        String pageToken = null;

                        Drive.Files.List driveDbs = mService.files().list().setQ("title contains 'popdiary.20' and '" + folderRoute.getId() + "' in parents and trashed = false");
                        do {
                            try {
                                FileList files = driveDbs.execute();
                                driveFileList.addAll(files.getItems());
                                pageToken = files.getNextPageToken();
                                driveDbs.setPageToken(pageToken);
                            }
                            catch (IOException e) {
                                driveDbs.setPageToken(null);
                                return false;
                            }
                        } while (pageToken != null && !pageToken.isEmpty());

                        if (!driveFileList.isEmpty())
                        {
                            GDriveFileSortArray(driveFileList);

                            com.google.api.services.drive.model.File driveDb = driveFileList.get(0);

                            driveSyncTime = getDescription(driveDb);
                            // SAVE_TIME is written by saveTime on each local save and by each
                            // successful run; the fallback stamp applies when none is stored yet.
                            String localSaveTime = Utils.pref.getString("SAVE_TIME", "20141012200000");

                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

                            // Both stamps are parsed with the same 14-digit pattern. An unparsable
                            // stamp throws a ParseException, which the generic handler turns into
                            // code 411.
                            Date driveDate = dateFormat.parse(driveSyncTime);
                            Date localDate = dateFormat.parse(localSaveTime);

                            // The newer side wins: Drive copy is restored, local data is backed up
                            if(driveDate.after(localDate))
                            {
                                restoreStatus = true;
                                return restoreDiaryGDrive();
                            }
                            else if(localDate.after(driveDate))
                            {
                                return backupDiaryGDrive();
                            }
                            else
                            {
                                // Equal stamps mean neither side has a newer database, so only
                                // files are reconciled; timeStamp takes the Drive stamp so a
                                // successful run leaves SAVE_TIME equal to it.
                                timeStamp = driveSyncTime;
                                return syncGDriveFiles(folderData);
                            }
                        }
                        else
                            return backupDiaryGDrive();
                    }
                    else
                    {
                        // No route folder: a duplicate folder ends the run with false; otherwise a
                        // first backup creates the folders, and a failed backup falls through to
                        // false.
                        if(folderError)
                            return false;
                        else
                        {
                            if(backupDiaryGDrive())
                                return true;
                        }
                    }
                }
                catch (final UserRecoverableAuthIOException e)
                {
                    catchUserRecoverableAuthIOException(e, REQUEST_AUTHORIZATION_SYNC);
                }
                catch (final IOException e)
                {
                    catchSecurityIOException(e);
                }
                catch (final Exception e)
                {
                    catchSecurityException(e);
                }
            }
            else
            {
                // Without a client, the task calls initService with code 1 and reports failure
                // without an error dialog; initService may start a fresh run once a client exists.
                initService(1);
                authStatus = false;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            setPostExecute(result);

            if(result && restoreStatus)
                updateRestoreSync();
        }
    }

    /**
     * Runs when the stored SYNC_NAME differs from the current account. If the route folder already
     * holds a database copy, nothing is transferred; the task ends with false and a dialog shows
     * that copy's date with a backup-or-restore choice. With no route folder, or none in it, it
     * backs up.
     */
    public class accountChangeGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean>
    {
        /**
         * True only when a database copy was found; onPostExecute then shows the choice dialog
         * instead of treating false as a plain failure.
         */
        boolean syncRadio = false;

        @Override
        protected void onPreExecute()
        {
            setPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void params)
        {
            if (mService != null)
            {
                try
                {
                    authStatus = true;

                    folderRouteExists();
                    if(folderRoute != null)
                    {
                        List<com.google.api.services.drive.model.File> driveFileList = new ArrayList<>();
                        String pageToken = null;

                        Drive.Files.List driveDbs = mService.files().list().setQ("title contains 'popdiary.20' and '" + folderRoute.getId() + "' in parents and trashed = false");
                        do {
                            try {
                                FileList files = driveDbs.execute();
                                driveFileList.addAll(files.getItems());
                                pageToken = files.getNextPageToken();
                                driveDbs.setPageToken(pageToken);
                            }
                            catch (IOException e) {
                                driveDbs.setPageToken(null);
                                return false;
                            }
                        } while (pageToken != null && !pageToken.isEmpty());

                        if (!driveFileList.isEmpty())
                        {
                            GDriveFileSortArray(driveFileList);
                            com.google.api.services.drive.model.File driveDb = driveFileList.get(0);
                            driveSyncTime = getDescription(driveDb);
                            syncRadio = true;
                            // Awaiting the user's choice is no failure: no error dialog before it.
                            authStatus = false;
                            return false;
                        }
                    }

                    return backupDiaryGDrive();
                }
                catch (final UserRecoverableAuthIOException e)
                {
                    catchUserRecoverableAuthIOException(e, REQUEST_AUTHORIZATION_SYNC);
                }
                catch (final IOException e)
                {
                    catchSecurityIOException(e);
                }
                catch (final Exception e)
                {
                    catchSecurityException(e);
                }
            }
            else
            {
                initService(1);
                authStatus = false;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            setPostExecute(result);

            if(!result)
            {
                if(!POPdiary.POPActivity.isFinishing())
                {
                    if (syncRadio)
                    {
                        // The date parts stay empty when Drive gave no stamp; otherwise characters
                        // 0 to 4, 4 to 6 and 6 to 8 of the stamp are year, month and day.
                        String year = "", month = "", date = "";

                        if(!TextUtils.isEmpty(driveSyncTime))
                        {
                            year = driveSyncTime.substring(0, 4);
                            month = driveSyncTime.substring(4, 6);
                            date = driveSyncTime.substring(6, 8);
                        }

                        // The sync_53 format takes the account name and the three date parts, in
                        // that order.
                        String initialMessage = String.format(getString(R.string.sync_53), mAccountName, year, month, date);
                        syncDialog = new SyncDialog(POPdiary.POPActivity, 1, getString(R.string.sync_17), initialMessage, dismissSyncClickListener, setSyncClickListener);
                        syncDialog.show();
                    }
                }
            }
        }
    }

    /**
     * Sync code 2: runs backupDiaryGDrive with whatever category flags are set, or calls
     * initService when no client exists.
     */
    public class backupDiaryGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            setPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void params)
        {
            boolean success = false;

            if (mService != null)
                success = backupDiaryGDrive();
            else
            {
                initService(2);
                authStatus = false;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            setPostExecute(result);
        }
    }

    /**
     * Sync code 3: uploads only the database, following the first part of backupDiaryGDrive but
     * without checking syncStatus or uploading media.
     */
    public class backupDBGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            setPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void params)
        {
            if (mService != null)
            {
                try
                {
                    authStatus = true;

                    createFolderData();
                    if(folderData == null)
                        return false;

                    com.google.api.services.drive.model.File rFile = null;
                    java.io.File refreshDBFile;

                    if (DbExportRestore.exportDb())
                    {
                        refreshDBFile = new java.io.File(PathUtils.DIRECTORY_DATABASE + "popdiarydb");
                        FileContent mediaContent = new FileContent("", refreshDBFile);

                        folderRoute = createFolder("route", folderRoute);

                        if(folderRoute != null)
                        {
                            com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                            body.setTitle("popdiary." + timeStamp);
                            body.setMimeType("");
                            body.setDescription(timeStamp);
                            body.setParents(Collections.singletonList(new ParentReference().setId(folderRoute.getId())));

                            Drive.Files.Insert insert = mService.files().insert(body, mediaContent);
                            rFile = insert.execute();

                            deleteOldGDriveDb(folderRoute);
                        }

                        removeDirectory(refreshDBFile);
                        // True only when the upload returned a file; a missing route folder gives
                        // false.
                        return rFile != null;
                    }
                }
                catch (final UserRecoverableAuthIOException e)
                {
                    catchUserRecoverableAuthIOException(e, REQUEST_AUTHORIZATION_BACKUP);
                }
                catch (final IOException e)
                {
                    catchSecurityIOException(e);
                }
                catch (final Exception e)
                {
                    catchSecurityException(e);
                }
            }
            else
            {
                initService(3);
                authStatus = false;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            setPostExecute(result);
        }
    }

    /**
     * Sync code 4: runs restoreDiaryGDrive, or calls initService when no client exists.
     */
    public class restoreDiaryGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            setPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void params)
        {
            boolean success = false;

            if (mService != null)
                success = restoreDiaryGDrive();
            else
            {
                initService(4);
                authStatus = false;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            setPostExecute(result);

            // The main activity is told to reload only when the restore succeeded.
            if(result)
                updateRestoreSync();
        }
    }

    /**
     * Silent database upload used while another run is active. There is no progress display, no
     * syncStatus change, no error state and no result handling, and any exception is caught and
     * ends in false.
     */
    public class backupOnlyDBGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean>
    {
        /**
         * Calls no setPreExecute, so timeStamp, syncStatus and the sync bar keep the values of the
         * run in progress, and the copy is titled with that run's stamp.
         */
        @Override
        protected void onPreExecute() { }

        @Override
        protected Boolean doInBackground(Void params)
        {
            if (mService != null)
            {
                try
                {
                    createFolderData();
                    if(folderData == null)
                        return false;

                    com.google.api.services.drive.model.File rFile = null;
                    java.io.File refreshDBFile;

                    if (DbExportRestore.exportDb())
                    {
                        refreshDBFile = new java.io.File(PathUtils.DIRECTORY_DATABASE + "popdiarydb");
                        FileContent mediaContent = new FileContent("", refreshDBFile);

                        folderRoute = createFolder("route", folderRoute);

                        if(folderRoute != null)
                        {
                            com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                            body.setTitle("popdiary." + timeStamp);
                            body.setMimeType("");
                            body.setDescription(timeStamp);
                            body.setParents(Collections.singletonList(new ParentReference().setId(folderRoute.getId())));

                            Drive.Files.Insert insert = mService.files().insert(body, mediaContent);
                            rFile = insert.execute();

                            deleteOldGDriveDb(folderRoute);
                        }

                        removeDirectory(refreshDBFile);
                        return rFile != null;
                    }
                }
                catch (final Exception e) { }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) { }
    }

    /**
     * Runs downloadFontGDrive in the background and records its result in DOWNLOAD_FONT. With no
     * onPreExecute of its own, it leaves the sync bar and syncStatus untouched.
     */
    public class syncDownloadFontGDrive extends AsyncTaskExecutorService<Void, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void params)
        {
            return downloadFontGDrive();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
	        Utils.savePrefs("DOWNLOAD_FONT", result);
        }
    }

    /**
     * Photo counterpart, recording its result in DOWNLOAD_PHOTO.
     */
    public class syncDownloadPhotoGDrive extends AsyncTaskExecutorService<Void, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void params)
        {
            return downloadPhotoGDrive();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            Utils.savePrefs("DOWNLOAD_PHOTO", result);
        }
    }

    /**
     * Video counterpart, recording its result in DOWNLOAD_VIDEO.
     */
    public class syncDownloadVideoGDrive extends AsyncTaskExecutorService<Void, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void params)
        {
            return downloadVideoGDrive();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            Utils.savePrefs("DOWNLOAD_VIDEO", result);
        }
    }

    /**
     * Audio counterpart, recording its result in DOWNLOAD_AUDIO.
     */
    public class syncDownloadAudioGDrive extends AsyncTaskExecutorService<Void, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void params)
        {
            return downloadAudioGDrive();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            Utils.savePrefs("DOWNLOAD_AUDIO", result);
        }
    }

    /**
     * Attached-file counterpart, recording its result in DOWNLOAD_FILE.
     */
    public class syncDownloadFileGDrive extends AsyncTaskExecutorService<Void, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void params)
        {
            return downloadFileGDrive();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            Utils.savePrefs("DOWNLOAD_FILE", result);
        }
    }
}
