/*
 * Exercises backup export and restore against a real temporary directory served by SafFolder as
 * the external-storage documents provider. setUp gives each test a fresh folder with a POPdiary
 * subfolder, installs the provider, mounts the folder as the primary storage volume and grants
 * write permission. Tests reach screens the way a user does: main screen, then Settings, then sync
 * settings. They answer the system pickers with answer(), which returns a tree or document URI as
 * the activity result. Background work is awaited with Screens.waitFor polls. The main field is
 * shared: a test either starts it itself or openSyncSettings() creates it on first use.
 */
package com.galnovan.backup;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.galnovan.dialog.CustomDialog;
import com.galnovan.dialog.ErrorDialog;
import com.galnovan.popdiary.POPdiary;
import com.galnovan.popdiary.R;
import com.galnovan.popdiary.Screens;
import com.galnovan.popdiary.SettingsActivity;
import com.galnovan.prefs.RestoreDatabaseDialog;
import com.galnovan.settings.SyncSettings;
import com.galnovan.sqlite.helper.DiaryDBHelper;
import com.galnovan.sqlite.table.Diary;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.galnovan.popdiary.Screens.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** Export to a device folder through the backup settings, then the restores of the storage screen. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File folder;
    /**
     * Set by Screens.start() in a test, or lazily by openSyncSettings(); tests read its list after
     * restores.
     */
    private POPdiary main;

    @Before
    public void setUp() throws Exception {
        // A new temporary directory per test keeps files from one test out of the next;
        // SafFolder.install also clears the full flag.
        folder = Files.createTempDirectory("saf").toFile();
        new File(folder, "POPdiary").mkdirs();
        SafFolder.install(folder);
        // The volume is named "primary", the same root that SafFolder's "primary:" document ids
        // use, so the storage path and the picked URIs name the same files.
        shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolumeBuilder("primary", folder, "Internal", UserHandle.getUserHandleForUid(Process.myUid()), "mounted")
                        .setIsPrimary(true).setIsEmulated(true).build());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void exportThenRestoreFromFolder() throws Exception {
        main = Screens.start();
        // Main is started before the wipe, so its list must pick up the restored rows without
        // being recreated.
        exportTwoDiariesAndWipe();
        SyncSettings settings = openSyncSettings();
        RestoreStorage storage = openRestoreStorage(settings);
        storage.findViewById(R.id.restore_folder_button).performClick();
        answer(storage, SafFolder.tree("POPdiary"));

        restoreNewestSnapshot();
        waitFor(storage::isFinishing);
        // RestoreStorage finishing with RESULT_OK is what the sync settings receive as a completed
        // restore.
        assertEquals(Activity.RESULT_OK, shadowOf(storage).getResultCode());
        assertEquals(2, Utils.db.getAllDiaries().size());
        assertTrue(new File(PathUtils.DIRECTORY_PHOTO, "photo1.jpg").exists());
        assertEquals(2, main.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void exportThenRestoreFromFileAndSnapshotList() throws Exception {
        // The returned name is the single file the export left in Data/route; the file picker is
        // answered with exactly that document.
        String name = exportTwoDiariesAndWipe();
        SyncSettings settings = openSyncSettings();
        RestoreStorage storage = openRestoreStorage(settings);
        storage.findViewById(R.id.restore_file_button).performClick();
        answer(storage, SafFolder.document("POPdiary/Data/route/" + name));
        // The settings_070 toast marks that the picked file was taken in; only then is the
        // snapshot list opened from the sync settings.
        waitFor(() -> app.getString(R.string.settings_070).equals(ShadowToast.getTextOfLatestToast()));

        fragment(settings).findPreference("pref_restore_db").performClick();
        restoreNewestSnapshot();
        assertEquals(2, Utils.db.getAllDiaries().size());
    }

    @Test
    public void savedDiaryIsExportedWhenExportIsOn() {
        main = Screens.start();
        SyncSettings settings = openSyncSettings();
        // Turning on data export and picking the folder sets EXPORT_STATUS.
        fragment(settings).findPreference("pref_export_data").performClick();
        settings.exportDialog.findViewById(R.id.export_button).performClick();
        answer(settings, SafFolder.tree("POPdiary"));
        waitFor(() -> Utils.pref.getBoolean("EXPORT_STATUS", false));
        settings.exportDialog.dismiss();
        File route = new File(folder, "POPdiary/Data/route");
        // Emptying route means the one file expected below can only come from the save's own
        // export.
        for (File f : route.listFiles()) f.delete();

        main.findViewById(R.id.popdiary_new).performClick();
        main.findViewById(R.id.diary_save).performClick();
        waitFor(() -> route.list().length == 1);
    }

    /** On a full export folder neither the settings export nor a save's export counts as done, and no partial backup stays. */
    @Test
    public void exportToAFullFolderIsAFailure() {
        main = Screens.start();
        // From here every write-mode open in the provider goes to /dev/full, so each export write
        // fails.
        SafFolder.full = true;
        SyncSettings settings = openSyncSettings();
        fragment(settings).findPreference("pref_export_data").performClick();
        settings.exportDialog.findViewById(R.id.export_button).performClick();
        answer(settings, SafFolder.tree("POPdiary"));
        // Error 401 must appear, no file may remain in route, and EXPORT_STATUS must stay false
        // (the default true passed to getBoolean makes an unset key fail the check).
        waitFor(() -> showsError(401));
        File route = new File(folder, "POPdiary/Data/route");
        assertEquals(0, route.list().length);
        assertFalse(Utils.pref.getBoolean("EXPORT_STATUS", true));
        settings.exportDialog.dismiss();
        // Lets the dismissal's pending main-looper work run before main's views are tapped.
        Screens.idle();

        main.findViewById(R.id.popdiary_new).performClick();
        main.findViewById(R.id.diary_save).performClick();
        // For the save's export, the same 401 code arrives as a toast rather than a dialog.
        waitFor(() -> String.format(app.getString(R.string.vivi_129), 401).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, route.list().length);
        assertFalse(Utils.pref.getBoolean("EXPORT_STATUS", true));
    }

    @Test
    public void exportGoesOnWhenAMediaFolderIsMissing() {
        SyncSettings settings = openSyncSettings();
        // File.delete() removes only a file or an empty directory; export must still end with
        // EXPORT_STATUS true.
        new File(PathUtils.DIRECTORY_VIDEO).delete();
        fragment(settings).findPreference("pref_export_data").performClick();
        settings.exportDialog.findViewById(R.id.export_button).performClick();
        answer(settings, SafFolder.tree("POPdiary"));
        waitFor(() -> Utils.pref.getBoolean("EXPORT_STATUS", false));
    }

    @Test
    public void reopeningTheExportFolderDialogKeepsWhatWasExported() {
        SyncSettings settings = openSyncSettings();
        // These stored values are the state the dialog reopens on; EXPORT_PHOTO must still be true
        // after the dialog opens.
        Utils.savePrefs("EXPORT_URI", SafFolder.tree("POPdiary").toString());
        Utils.savePrefs("EXPORT_PHOTO", true);
        fragment(settings).findPreference("pref_export_path").performClick();
        assertTrue(Utils.pref.getBoolean("EXPORT_PHOTO", false));
    }

    /** The auto export: a full folder shows an error and keeps the screen; with no folder it just finishes. */
    @Test
    public void autoExportFailsOnAFullFolderAndFinishesWithoutOne() throws Exception {
        main = Screens.start();
        String name = "popdiary.20240101000000";
        // A copy of the live database named in the same form as the export's route files gives the
        // dialog a backup to send.
        PathUtils.CopyFile(PathUtils.DATA_DIRECTORY_DATABASE, new File(PathUtils.DIRECTORY_ROUTE, name));
        Utils.savePrefs("EXPORT_URI", SafFolder.tree("POPdiary").toString());
        SafFolder.full = true;
        new AutoExportDataDialog(main, name).show();
        // The failure keeps main open; the second dialog, given the same backup, ends by finishing
        // main.
        waitFor(() -> main.getString(R.string.popdiary_error, 401).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Utils.pref.getBoolean("EXPORT_STATUS", true));
        assertFalse(main.isFinishing());

        Utils.savePrefs("EXPORT_URI", "");
        new AutoExportDataDialog(main, name).show();
        waitFor(main::isFinishing);
    }

    @Test
    public void eachSaveLeavesACopyThatRestores() throws InterruptedException {
        main = Screens.start();
        main.findViewById(R.id.popdiary_new).performClick();
        ((EditText) main.findViewById(R.id.diary_title)).setText("First words");
        main.findViewById(R.id.diary_save).performClick();
        // Two saves within one second would share a copy name and leave fewer than the three rows
        // the list wait below expects.
        Thread.sleep(1100); // copies are named by the second
        Screens.idle();
        main.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        ((EditText) main.findViewById(R.id.diary_title)).setText("Second words");
        main.findViewById(R.id.diary_save).performClick();

        fragment(openSyncSettings()).findPreference("pref_restore_db").performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof RestoreDatabaseDialog
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.restore_list)).getCount() == 3);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.restore_list)).performItemClick(null, 2, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        assertEquals("First words", Utils.db.getAllDiaries().get(0).getTitle());
        Screens.idle();
        assertTrue(Screens.texts(main.recyclerView).contains("First words"));
    }

    @Test
    public void fileNotNamedAsBackupIsRefused() throws Exception {
        // A one-byte file whose name is not in the backup form; the settings_069 toast is checked
        // right after the answer, with no wait.
        Files.write(new File(folder, "POPdiary/notes.txt").toPath(), new byte[]{1});
        RestoreStorage storage = openRestoreStorage(openSyncSettings());
        storage.findViewById(R.id.restore_file_button).performClick();
        answer(storage, SafFolder.document("POPdiary/notes.txt"));
        assertEquals(app.getString(R.string.settings_069), ShadowToast.getTextOfLatestToast());
    }

    /** A backup that cannot be decrypted gives 403; then one that cannot be opened gives 402, not the earlier copy. */
    @Test
    public void folderImportStopsAtABackupItCannotReadOrDecrypt() throws Exception {
        File backup = new File(folder, "POPdiary/Data/route/popdiary.20240101000000e");
        backup.getParentFile().mkdirs();
        Files.write(backup.toPath(), new byte[]{1, 2, 3, 4, 5});
        RestoreStorage storage = openRestoreStorage(openSyncSettings());
        storage.findViewById(R.id.restore_folder_button).performClick();
        answer(storage, SafFolder.tree("POPdiary"));
        waitFor(() -> showsError(403));

        backup.delete();
        // The same name now points at a missing target, so opening it fails before any decryption;
        // the test needs 402 instead of 403.
        Files.createSymbolicLink(backup.toPath(), new File(folder, "gone").toPath());
        storage.findViewById(R.id.restore_folder_button).performClick();
        answer(storage, SafFolder.tree("POPdiary"));
        waitFor(() -> showsError(402));
    }

    /** The restore of a Data folder, as below Android 10 and from a picked tree, fails when a file in route cannot be copied. */
    @Test
    public void restoreFailsWhenAFileInASubfolderCannotBeCopied() throws Exception {
        File data = new File(folder, "POPdiary/Data");
        new File(data, "route").mkdirs();
        Files.createSymbolicLink(new File(data, "route/popdiary.20240101000000").toPath(), new File(folder, "gone").toPath());
        RestoreStorage storage = openRestoreStorage(openSyncSettings());
        TextView title = storage.findViewById(R.id.restore_title);
        // The inner async task is run directly, once with a File and once with a tree URI; the
        // dangling link in route makes the copy fail in both. The title shows drive_036 for the
        // File path and settings_050 for the tree.
        storage.new ScopedStorageAsync(data).execute();
        waitFor(() -> app.getString(R.string.drive_036).equals(title.getText().toString()));
        storage.new ScopedStorageAsync(SafFolder.tree("POPdiary/Data")).execute();
        waitFor(() -> app.getString(R.string.settings_050).equals(title.getText().toString()));
    }

    /**
     * True only for a CustomDialog still showing whose visible texts include vivi_129 formatted
     * with the code; it runs inside waitFor polls and changes nothing.
     */
    private boolean showsError(int code) {
        Dialog shown = ShadowDialog.getLatestDialog();
        return shown instanceof CustomDialog && shown.isShowing() && Screens.texts(shown.getWindow().getDecorView())
                .contains(String.format(app.getString(R.string.vivi_129), code));
    }

    @Test
    public void snapshotWithoutCategoryGetsTheDefaultOne() throws Exception {
        SyncSettings settings = openSyncSettings();
        // Emptying the category table before copying the live database into route makes a snapshot
        // with no category rows; after its restore, an ErrorDialog is the latest dialog and
        // exactly one category exists.
        Utils.db.getWritableDatabase().delete("category", null, null);
        PathUtils.CopyFile(PathUtils.DATA_DIRECTORY_DATABASE, new File(PathUtils.DIRECTORY_ROUTE, "popdiary.20240101000000"));
        fragment(settings).findPreference("pref_restore_db").performClick();
        restoreNewestSnapshot();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ErrorDialog);
        assertEquals(1, Utils.db.getAllCategoryCount());
    }

    @Test
    public void photoSyncStaysOnWithoutExportFolder() {
        SyncSettings settings = openSyncSettings();
        // No export folder is stored at this point; the checkbox must stay checked and SYNC_PHOTO
        // must be saved.
        CheckBoxPreference photo = fragment(settings).findPreference("sync_photo");
        photo.performClick();
        assertTrue(photo.isChecked());
        assertTrue(Utils.pref.getBoolean("SYNC_PHOTO", true));
    }

    /** Two diaries and a photo, exported to the POPdiary folder through the export-folder setting; then the app's data is wiped. */
    private String exportTwoDiariesAndWipe() throws Exception {
        SyncSettings settings = openSyncSettings();
        // Diaries go straight into the database and the photo is written as three bytes, so the
        // export has two rows and one media file to copy.
        Utils.db.createDiary(diary("first", "photo1.jpg"));
        Utils.db.createDiary(diary("second", ""));
        Files.write(new File(PathUtils.DIRECTORY_PHOTO, "photo1.jpg").toPath(), new byte[]{1, 2, 3});

        fragment(settings).findPreference("pref_export_path").performClick();
        settings.exportDialog.findViewById(R.id.export_button).performClick();
        answer(settings, SafFolder.tree("POPdiary"));
        waitFor(() -> Utils.pref.getBoolean("EXPORT_STATUS", false));
        TextView path = settings.exportDialog.findViewById(R.id.export_path);
        // The label shows habit_043 followed by the tree's path down to Data/.
        assertEquals(app.getString(R.string.habit_043) + "POPdiary/Data/", path.getText().toString());
        File data = new File(folder, "POPdiary/Data");
        assertTrue(new File(data, "photo/photo1.jpg").exists());
        String[] route = new File(data, "route").list();
        assertEquals(1, route.length);

        // The database is closed before its file is deleted; then external files and preferences
        // are cleared, and Utils and the helper are rebuilt so later calls see an empty app.
        Utils.db.close();
        app.deleteDatabase("popdiarydb");
        delete(app.getExternalFilesDir(null));
        Utils.pref.edit().clear().commit();
        Utils.init(app);
        Utils.db = DiaryDBHelper.reInstance(app);
        assertEquals(0, Utils.db.getAllDiaries().size());
        return route[0];
    }

    private static Diary diary(String title, String photo) {
        Diary d = new Diary();
        d.setYear("2024");
        d.setMonth("5");
        d.setDay("1");
        d.setTime("10:00");
        d.setTitle(title);
        d.setPhotograph_01(photo);
        // Every diary goes to category 1; the second one passes an empty photo name.
        d.setCategoryId(1);
        return d;
    }

    /** The sync settings as the app reaches them: the main screen's Settings control, then its sync entry. */
    private SyncSettings openSyncSettings() {
        if (main == null) main = Screens.start();
        main.findViewById(R.id.popdiary_settings).performClick();
        // Screens.follow() yields the activity of the given class that the clicked screen started.
        SettingsActivity list = Screens.follow(main, SettingsActivity.class);
        list.findViewById(R.id.sa_sync).performClick();
        return Screens.follow(list, SyncSettings.class);
    }

    private RestoreStorage openRestoreStorage(SyncSettings settings) {
        fragment(settings).findPreference("pref_restore_storage").performClick();
        // RestoreStorage is started for a result; its intent is taken from the settings' queue and
        // built, so its extras reach the new activity.
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(RestoreStorage.class, intent).setup().get();
    }

    /** The system picker's answer to the activity's last request. */
    private static void answer(Activity activity, android.net.Uri uri) {
        // The activity must already have started a picker; otherwise request is null and the next
        // line throws. The grant flags copy what a picker's answer carries.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }

    /** Picks the newest backup in the snapshot list and confirms. */
    private static void restoreNewestSnapshot() {
        // More than one row must be present so that position 1 exists.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof RestoreDatabaseDialog
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.restore_list)).getCount() > 1);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.restore_list);
        list.performItemClick(null, 1, 0);
        // The item click opens a confirmation, which becomes the latest dialog.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.positive).performClick();
        Screens.idle();
    }

    private static PreferenceFragmentCompat fragment(SyncSettings settings) {
        // The tag must match the one SyncSettings gives its fragment; on a mismatch the result is
        // null and findPreference throws.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("prefsSync");
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        // listFiles() is null for a plain file, which ends the recursion; children are deleted
        // first because File.delete() leaves a non-empty directory in place.
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }
}
