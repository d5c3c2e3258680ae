/*
 * Runs Drive sync, backup and restore flows against a StandInServer, with a device account, Play
 * services and Wi-Fi set up in setUp. Sync tasks run on worker threads and save SYNC_STATUS when
 * they end, so awaitRun polls for that key while idling the main looper. Restore tests first
 * export a database that holds one diary, upload it as a route file, then delete the diary
 * locally, so only a restore can bring the title back. Static state from the sync classes is reset
 * before each test because it survives between tests in the same sandbox.
 */
package com.galnovan.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.galnovan.dialog.SyncDialog;
import com.galnovan.intro.IntroActivity;
import com.galnovan.intro.SplashScreen;
import com.galnovan.popdiary.POPdiary;
import com.galnovan.popdiary.R;
import com.galnovan.popdiary.Screens;
import com.galnovan.stubs.ShadowGoogleApiAvailability;
import com.galnovan.stubs.ShadowGoogleAuthUtil;
import com.galnovan.stubs.StandInServer;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Drive sync and restore against the stand-in server, with an account and Play services on the
 * device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleAuthUtil.class, ShadowGoogleApiAvailability.class})
public class DriveSyncTest {

    // The account name is added to AccountManager and saved as ACCOUNT_NAME. Tests expect it to
    // end up as SYNC_NAME after a sync.
    private static final String ACCOUNT = "diary.owner@gmail.com";
    // A fourteen-digit stamp. It is used as the uploaded copy's name suffix, passed as the third
    // addFile argument, and expected back as SAVE_TIME after a restore.
    private static final String COPY = "20240301090000";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer drive;

    @Before
    public void setUp() throws Exception {
        Context app = Screens.app();
        drive = new StandInServer(tmp.newFolder("drive"));
        Utils.init(app);
        // commit writes synchronously, so the server URL and account are saved before any screen
        // reads them.
        Utils.pref.edit().putString("apiRootUrl", drive.url()).putString("ACCOUNT_NAME", ACCOUNT).commit();
        shadowOf((Application) app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        Screens.playServices();
        // Connectivity starts as Wi-Fi. noConnectionShowsTheMessage switches it off.
        network(true);
        // statics outlive a test in the same sandbox
        SyncActivity.mService = null;
        NetworkUtils.syncStatus = "ready";
        POPdiary.POPActivity = null;
    }

    @After
    public void tearDown() {
        drive.stop();
    }

    // Reports a connected Wi-Fi network, or no active network at all when wifi is false.
    private static void network(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) Screens.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(wifi ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** A Drive task runs on a worker thread; its end (setPostExecute) stores SYNC_STATUS. */
    private static void awaitRun() throws InterruptedException {
        // Polls up to 500 times at 20 ms, about 10 seconds, idling the main looper each time so
        // the task's post-execute step can run. It does not fail on timeout, so the assertions
        // that follow catch a run that never ended.
        for (int i = 0; i < 500 && !Utils.pref.contains("SYNC_STATUS"); i++) {
            Thread.sleep(20);
            Screens.idle();
        }
        Screens.idle();
    }

    // Only the photo name is attached to the diary. Tests that need the file write beach.jpg
    // themselves.
    private static long diaryWithPhoto(String title) {
        long id = Screens.diary(title, "note", Calendar.getInstance(), "09:00", 1);
        com.galnovan.sqlite.table.Diary diary = Utils.db.getDiary(id);
        diary.setPhotograph_01("beach.jpg");
        Utils.db.updateDiary(diary);
        return id;
    }

    /** A first start: the launcher sends it to the intro. */
    private static IntroActivity firstStart() {
        // The launcher, on a first start, starts the intro. The intro is built from the intent the
        // launcher started.
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        return Robolectric.buildActivity(IntroActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** The database as the app uploads it, holding one diary that is then deleted here. */
    private static byte[] copyWith(String title) throws Exception {
        // Exports the database while it holds the diary, reads the exported file, then deletes
        // both the export and the diary. The returned bytes are the only place the title remains.
        long id = diaryWithPhoto(title);
        assertTrue(DbExportRestore.exportDb());
        File export = new File(PathUtils.DIRECTORY_DATABASE + "popdiarydb");
        byte[] copy = Files.readAllBytes(export.toPath());
        export.delete();
        Utils.db.deleteDiary(id);
        return copy;
    }

    private static ArrayList<String> titles() {
        ArrayList<String> titles = new ArrayList<>();
        Utils.db.getAllDiaries().forEach(d -> titles.add(d.getTitle()));
        return titles;
    }

    @Test
    public void deletingDiariesBacksUpOnlyTheDatabase() throws Exception {
        diaryWithPhoto("Kept");
        new File(PathUtils.DIRECTORY_PHOTO).mkdirs();
        Files.write(new File(PathUtils.DIRECTORY_PHOTO + "beach.jpg").toPath(), new byte[]{1});
        Screens.diary("Old", "note", Calendar.getInstance(), "08:00", 1);
        POPdiary main = Screens.start();
        // Both diaries are dated today and the list is newest first, so position 0 is Kept at
        // 09:00 and position 1 is Old at 08:00. The long-click selects Old for deletion.
        main.recyclerView.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        main.findViewById(R.id.popdiary_delete).performClick();
        // Advances the main looper 100 ms so the sync the deletion starts has begun before
        // awaitRun polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        awaitRun();

        assertTrue(Utils.pref.getBoolean("SYNC_STATUS", false));
        assertTrue(drive.titles("route").get(0).startsWith("popdiary.20"));
        // beach.jpg exists locally, yet the photo folder on the server must stay empty after this
        // sync.
        assertTrue(drive.titles("photo").isEmpty());
    }

    @Test
    public void syncUploadsDatabaseAndPhoto() throws Exception {
        byte[] photo = {1, 2, 3, 4};
        diaryWithPhoto("Beach");
        new File(PathUtils.DIRECTORY_PHOTO).mkdirs();
        Files.write(new File(PathUtils.DIRECTORY_PHOTO + "beach.jpg").toPath(), photo);

        POPdiary main = Screens.start();
        main.findViewById(R.id.nav_sync).performClick();
        awaitRun();

        assertTrue(Utils.pref.getBoolean("SYNC_STATUS", false));
        // Exactly one route file is expected, named popdiary. followed by the upload stamp, and
        // the photo bytes must match byte for byte.
        assertEquals(1, drive.titles("route").size());
        assertTrue(drive.titles("route").get(0).startsWith("popdiary.20"));
        assertArrayEquals(photo, drive.content("photo", "beach.jpg"));
    }

    @Test
    public void accountPickedOnIntroIsStored() {
        // Without a saved account, the intro's account button starts the picker. Two next clicks
        // reach that page.
        Utils.pref.edit().remove("ACCOUNT_NAME").commit();
        IntroActivity intro = firstStart();
        intro.findViewById(R.id.intro_next).performClick();
        intro.findViewById(R.id.intro_next).performClick();
        intro.findViewById(R.id.intro_account).performClick();
        Intent picker = shadowOf(intro).getNextStartedActivity();

        shadowOf(intro).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        assertEquals(ACCOUNT, Utils.pref.getString("ACCOUNT_NAME", null));
    }

    @Test
    public void freshInstallRestoresThroughIntro() throws Exception {
        drive.addFile("POPdiary/Data/route", "popdiary." + COPY, COPY, copyWith("Restored day"));
        drive.addFile("POPdiary/Data/photo", "beach.jpg", "3", new byte[]{7, 8, 9});

        IntroActivity intro = firstStart();
        intro.findViewById(R.id.intro_next).performClick();
        intro.findViewById(R.id.intro_next).performClick();
        intro.findViewById(R.id.restore_gDrive).performClick();
        Intent request = shadowOf(intro).getNextStartedActivity();
        // The restore screen is built from the intent the intro started. It must finish with
        // RESULT_OK, and its result is passed back to the intro, which then holds the restored
        // diary and SAVE_TIME.
        Activity restore = Robolectric.buildActivity(RestoreSyncGDrive.class, request).setup().get();
        awaitRun();

        assertTrue(restore.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(restore).getResultCode());
        shadowOf(intro).receiveResult(request, Activity.RESULT_OK, shadowOf(restore).getResultIntent());
        assertEquals("[Restored day]", titles().toString());
        assertEquals(COPY, Utils.pref.getString("SAVE_TIME", ""));

        // the main screen then fetches the photo the restored diary lists
        Robolectric.buildActivity(POPdiary.class, shadowOf(intro).getNextStartedActivity()).setup();
        // Polls up to 250 times at 20 ms for DOWNLOAD_PHOTO, the preference the main screen is
        // expected to save once the photo fetch is done.
        for (int i = 0; i < 250 && !Utils.pref.contains("DOWNLOAD_PHOTO"); i++) {
            Thread.sleep(20);
            Screens.idle();
        }
        assertArrayEquals(new byte[]{7, 8, 9}, Files.readAllBytes(new File(PathUtils.DIRECTORY_PHOTO + "beach.jpg").toPath()));
    }

    @Test
    public void newerCopyOnDriveIsPulledWithItsPhoto() throws Exception {
        drive.addFile("POPdiary/Data/route", "popdiary." + COPY, COPY, copyWith("From the other phone"));
        // Uses a real PNG from the app's resources as the photo, so the list row has an image it
        // can display.
        drive.addFile("POPdiary/Data/photo", "beach.jpg", "3", Files.readAllBytes(new File("src/main/res/drawable/ic_pop_logo.png").toPath()));
        // photos were fetched once already, for the database this device had
        Utils.pref.edit().putString("SYNC_NAME", ACCOUNT).putString("SAVE_TIME", "20240101000000")
                .putBoolean("DOWNLOAD_PHOTO", true).commit();

        POPdiary main = Screens.start();
        main.findViewById(R.id.nav_sync).performClick();
        awaitRun();
        assertTrue(Screens.texts(main.recyclerView).contains("From the other phone"));
        assertEquals(COPY, Utils.pref.getString("SAVE_TIME", ""));

        File photo = new File(PathUtils.DIRECTORY_PHOTO + "beach.jpg");
        // The photo arrives in the background, so the test waits for a non-empty file before
        // switching to the list.
        Screens.waitFor(() -> photo.length() > 0);
        main.findViewById(R.id.popdiary_view_list).performClick();
        Screens.idle();
        ImageView shown = main.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list_photo);
        assertEquals(ImageView.ScaleType.CENTER_CROP, shown.getScaleType());
    }

    @Test
    public void otherAccountIsAskedOnlyToChoose() throws Exception {
        drive.addFile("POPdiary/Data/route", "popdiary." + COPY, COPY, copyWith("Kept on Drive"));
        // A different SYNC_NAME makes the sync ask the user how to proceed. Exactly one SyncDialog
        // must be shown.
        Utils.pref.edit().putString("SYNC_NAME", "earlier@gmail.com").commit();

        POPdiary main = Screens.start();
        main.startSyncDiaryGDrive();
        awaitRun();

        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof SyncDialog).count());
        Dialog choice = ShadowDialog.getLatestDialog();
        ((RadioButton) choice.findViewById(R.id.sync_dialog_restore)).setChecked(true);
        // SYNC_STATUS is removed so the next awaitRun waits for the restore run instead of
        // returning at once on the first run's value.
        Utils.pref.edit().remove("SYNC_STATUS").commit();
        choice.findViewById(R.id.sync_dialog_ok).performClick();
        awaitRun();
        assertEquals("[Kept on Drive]", titles().toString());
        // After the restore, SYNC_NAME is switched to the current account.
        assertEquals(ACCOUNT, Utils.pref.getString("SYNC_NAME", ""));
    }

    @Test
    public void noConnectionShowsTheMessage() {
        // With no active network, starting a sync must show the sync_10 message and upload
        // nothing.
        network(false);
        POPdiary main = Screens.start();
        main.startSyncDiaryGDrive();
        Screens.idle();

        assertTrue(Screens.texts(main.getWindow().getDecorView()).contains(main.getString(R.string.sync_10)));
        assertTrue(drive.titles("Data").isEmpty());
    }

    @Test
    public void moveByCopyKeepsTheSourceWhenAFolderInsideFailsToCopy() throws Exception {
        File src = tmp.newFolder("from"), dst = tmp.newFolder("to");
        new File(src, "photo").mkdirs();
        Files.write(new File(src, "photo/beach.jpg").toPath(), new byte[]{1});
        // a destination holding files takes no rename, and its "photo" is a file, not a folder
        Files.write(new File(dst, "photo").toPath(), new byte[]{2});

        // After MoveFile, the source file must still exist.
        Screens.start().MoveFile(src, dst);
        assertTrue(new File(src, "photo/beach.jpg").exists());
    }
}
