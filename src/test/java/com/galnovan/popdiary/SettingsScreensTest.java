/*
 * Drives the settings screens through Robolectric the way a user reaches them. Each test starts at
 * the main screen from Screens.start, opens SettingsActivity through its settings control, then
 * opens one sub-screen by clicking its entry, with follow returning each newly started activity. A
 * StandInServer gets a fresh folder per test, and its URL is saved as both apiRootUrl and
 * storePageUrl, so calendar and store-page requests reach it; it is stopped after the test.
 * Dialogs are reached through ShadowDialog.getLatestDialog, and background work is awaited with
 * Screens.idle or waitFor. Results are checked in saved preferences, in the database, or in views
 * after the main screen restarts.
 */
package com.galnovan.popdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.galnovan.popdiary.Screens.follow;
import static com.galnovan.popdiary.Screens.returnTo;
import static com.galnovan.popdiary.Screens.tap;
import static com.galnovan.popdiary.Screens.viewsOf;
import static com.galnovan.popdiary.Screens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.galnovan.calendar.CalendarDayView;
import com.galnovan.dialog.AdDialog;
import com.galnovan.gallery.AlbumActivity;
import com.galnovan.gallery.ImageActivity;
import com.galnovan.intro.SplashScreen;
import com.galnovan.prefs.BackupList;
import com.galnovan.prefs.PrefsAppear;
import com.galnovan.prefs.PrefsAppearSplashBg;
import com.galnovan.prefs.PrefsCalendar;
import com.galnovan.prefs.PrefsInfoAbout;
import com.galnovan.prefs.RestoreDatabaseDialog;
import com.galnovan.settings.SyncSettings;
import com.galnovan.stubs.ShadowGoogleApiAvailability;
import com.galnovan.stubs.ShadowGoogleAuthUtil;
import com.galnovan.stubs.StandInServer;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;
import com.warkiz.widget.IndicatorSeekBar;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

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
import org.robolectric.shadows.ShadowToast;

/** Each settings screen as the app reaches it: the main screen, its settings control, SettingsActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowGoogleAuthUtil.class})
public class SettingsScreensTest {
    // Holds the server's storage and any picture files made by a test, and gives each test its own
    // folder.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    // Reassigned with follow whenever a settings change restarts the main screen, because the old
    // instance no longer shows the new views.
    private POPdiary main;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        main = Screens.start();
        server = new StandInServer(tmp.newFolder("server"));
        // Both URLs are saved after the main screen has started and before any settings screen
        // opens, so every request made from those screens goes to this test's server.
        Utils.savePrefs("apiRootUrl", server.url());
        Utils.savePrefs("storePageUrl", server.url());
    }

    @After
    public void tearDown() {
        // Each test builds its own server, so each one must be stopped here.
        server.stop();
    }

    // Clicks the main screen's settings control and returns the SettingsActivity it started, as
    // follow finds it.
    private SettingsActivity openSettings() {
        main.findViewById(R.id.popdiary_settings).performClick();
        return follow(main, SettingsActivity.class);
    }

    // Clicks one entry on the settings screen and returns the activity it starts, already typed as
    // the class the caller expects.
    private static <T extends Activity> T open(SettingsActivity settings, int entry, Class<T> screen) {
        settings.findViewById(entry).performClick();
        return follow(settings, screen);
    }

    // Most preference screens host their fragment in R.id.prefs_content. SyncSettings is looked up
    // by tag instead, in the restore test. The cast throws if the screen is not a
    // FragmentActivity.
    private static PreferenceFragmentCompat prefs(Activity screen) {
        return (PreferenceFragmentCompat) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.prefs_content);
    }

    @Test
    public void darkPhotosToggleIsSavedAndApplied() {
        PrefsAppear appear = open(openSettings(), R.id.sa_appear, PrefsAppear.class);
        prefs(appear).findPreference("pref_themePhoto").performClick();
        // The toggle writes THEME_PHOTOS as soon as it is clicked.
        assertTrue(Utils.pref.getBoolean("THEME_PHOTOS", false));
        // ThemeUtils.isDarkPhoto is only checked after the back press, which is when the setting
        // is expected to take effect.
        appear.onBackPressed();
        assertTrue(ThemeUtils.isDarkPhoto);
    }

    @Test
    public void appearanceTakesEffectWhenTheMainScreenRestarts() {
        // Baseline tab text size, taken before any appearance change, for the 1.3x comparison
        // further down.
        float tabSize = ((TextView) main.findViewById(R.id.popdiary_view_list)).getTextSize();
        PrefsAppear appear = open(openSettings(), R.id.sa_appear, PrefsAppear.class);
        prefs(appear).findPreference("pref_colorTheme").performClick();
        Dialog colors = ShadowDialog.getLatestDialog();
        // Picks the swatch tagged color_theme_05 in the colour dialog and confirms it.
        colors.findViewById(R.id.dia_color_content).findViewWithTag("color_theme_05").performClick();
        colors.findViewById(R.id.dialog_positive).performClick();
        // Runs pending work before the next preference is clicked, so the colour dialog has
        // finished when the font-scale dialog opens.
        Screens.idle();
        prefs(appear).findPreference("pref_fontScale").performClick();
        Dialog scale = ShadowDialog.getLatestDialog();
        ((IndicatorSeekBar) scale.findViewById(R.id.fontScale_seekBar)).setProgress(130);
        scale.findViewById(R.id.dialog_positive).performClick();
        Screens.idle();
        appear.onBackPressed();

        // Leaving the appearance screen restarts the main screen, so the new instance is fetched
        // before its views are read.
        main = follow(main, POPdiary.class);
        assertEquals(tabSize * 1.3f, ((TextView) main.findViewById(R.id.popdiary_view_list)).getTextSize(), 0.5f);
        // A new diary shows diary_bar in the chosen theme colour. It is then closed so the
        // settings control can be reached again.
        main.findViewById(R.id.popdiary_new).performClick();
        assertEquals(ContextCompat.getColor(main, R.color.theme_05), ((ColorDrawable) main.findViewById(R.id.diary_bar).getBackground()).getColor());
        main.findViewById(R.id.diary_close).performClick();

        appear = open(openSettings(), R.id.sa_appear, PrefsAppear.class);
        // Dark theme is switched on in a second visit. The restarted main screen's root background
        // must have a luminance below 0.1.
        prefs(appear).findPreference("pref_themeDark").performClick();
        appear.onBackPressed();
        main = follow(main, POPdiary.class);
        assertTrue(Color.luminance(((ColorDrawable) main.findViewById(R.id.popdiary_root).getBackground()).getColor()) < 0.1f);
    }

    // Walks the table row by row. Children that are not a TableRow stop the inner loop at once and
    // are skipped. Returns the first cell whose tag matches, or throws AssertionError if none
    // does.
    private static View cellWithTag(TableLayout table, String tag) {
        for (int i = 0; i < table.getChildCount(); i++)
            for (int j = 0; table.getChildAt(i) instanceof TableRow && j < ((TableRow) table.getChildAt(i)).getChildCount(); j++)
                if (tag.equals(((TableRow) table.getChildAt(i)).getChildAt(j).getTag())) return ((TableRow) table.getChildAt(i)).getChildAt(j);
        throw new AssertionError("no cell " + tag);
    }

    @Test
    public void splashCoverPickedInTheAlbumShowsOnTheLauncher() throws Exception {
        File picture = tmp.newFile("cover.png");
        Files.write(picture.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // Screens.pictures offers this small file to the album, so the album has one picture to
        // choose.
        Screens.pictures(picture);

        PrefsAppear appear = open(openSettings(), R.id.sa_appear, PrefsAppear.class);
        prefs(appear).findPreference("pref_splashBg").performClick();
        PrefsAppearSplashBg editor = follow(appear, PrefsAppearSplashBg.class);
        // The red filter is chosen before the cover, and the launcher is later expected to draw
        // the cover with that same colour.
        cellWithTag(editor.findViewById(R.id.splashbg_filter_table), "splash_filter_red").performClick();
        editor.findViewById(R.id.splashbg_cover_plus).performClick();
        AlbumActivity album = follow(editor, AlbumActivity.class);
        // Picks the first album and then the first image. Each child screen is closed and returnTo
        // resumes its parent, so the choice goes back to the album and then to the editor in that
        // order.
        tap(album.findViewById(R.id.sa_album_recycler), 0);
        ImageActivity images = follow(album, ImageActivity.class);
        tap(images.findViewById(R.id.g_image_recycler), 0);
        images.onBackPressed();
        returnTo(album, images);
        album.findViewById(R.id.sa_album_done).performClick();
        returnTo(editor, album);
        editor.onBackPressed();

        // The saved cover record names a file that must have been copied under DIRECTORY_PHOTO.
        String cover = Utils.db.getCover(2L).getCoverBackground();
        assertTrue(new File(PathUtils.DIRECTORY_PHOTO + cover).exists());
        // A freshly built launcher reads the saved cover. It should apply the red filter in
        // SRC_OVER mode and hide the logo.
        SplashScreen launcher = Robolectric.buildActivity(SplashScreen.class).setup().get();
        int red = ContextCompat.getColor(launcher, R.color.splash_filter_red);
        assertEquals(new PorterDuffColorFilter(red, PorterDuff.Mode.SRC_OVER),
                launcher.<android.widget.ImageView>findViewById(R.id.splash_cover).getColorFilter());
        assertEquals(View.GONE, launcher.findViewById(R.id.splash_logo).getVisibility());
    }

    @Test
    public void startWeekAndHolidaysChangedInOneVisitBothShow() {
        // The calendar view is selected first, so calendarFragment is in place when it is checked
        // after settings close.
        main.findViewById(R.id.popdiary_view_calendar).performClick();
        PrefsCalendar calendar = open(openSettings(), R.id.sa_calendar, PrefsCalendar.class);
        prefs(calendar).findPreference("pref_cal_firstweek").performClick();
        // Monday is picked in the first-week dialog and confirmed before the holiday toggle is
        // changed in the same visit.
        ShadowDialog.getLatestDialog().findViewById(R.id.sa_week_monday).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sa_week_done).performClick();
        Screens.idle();
        prefs(calendar).findPreference("pref_cal_holiday").performClick();
        calendar.onBackPressed();
        Screens.idle();

        // After the month is picked, the first CalendarDayView found must fall on a Monday, and
        // the frame must show the holiday name the test looks for. Both settings changes must
        // therefore apply together.
        Screens.pickMonth(main, 2026, Calendar.MARCH);
        CalendarDayView firstCell = viewsOf(main.calendarFragment.getView(), CalendarDayView.class, new ArrayList<>()).get(0);
        assertEquals(Calendar.MONDAY, firstCell.get(Calendar.DAY_OF_WEEK));
        assertTrue(Screens.texts(main.findViewById(R.id.popdiary_calendar_frame)).contains("삼일절"));
    }

    @Test
    public void countryHolidaysComeFromTheCalendarServer() throws Exception {
        // Registers one event on the server under the holiday calendar id, so the fetched country
        // list has something to show.
        server.putEvent("en.usa#holiday@group.v.calendar.google.com", "2022-07-04", "Independence Day");
        // An account is on the device and already saved as ACCOUNT_NAME, so the fetch runs without
        // an account picker. The test further down leaves the name unset and goes through the
        // picker.
        shadowOf(AccountManager.get(main)).addAccount(new Account("user@example.com", "com.google"));
        Utils.savePrefs("ACCOUNT_NAME", "user@example.com");
        Utils.savePrefs("HOLIDAY", true);

        PrefsCalendar calendar = open(openSettings(), R.id.sa_calendar, PrefsCalendar.class);
        prefs(calendar).findPreference("pref_cal_holidayslist").performClick();
        LinearLayout countries = ShadowDialog.getLatestDialog().findViewById(R.id.sa_holidays_list);
        ((CheckBox) countries.getChildAt(35)).setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.sa_holidays_done).performClick();
        // Waits until key "35" is saved, which happens only after the holiday fetch has finished.
        waitFor(() -> Utils.pref.contains("35"));
        assertEquals("United States_35", Utils.pref.getString("CountryList", ""));
        calendar.onBackPressed();

        main.findViewById(R.id.popdiary_view_calendar).performClick();
        // Calendar counts months from zero, so month 6 here and in the cell test matches the
        // event's month 07.
        main.calendarFragment.setCurrentPagerItem(2022, 6);
        Screens.idle();
        boolean shown = false;
        // Every cell is checked. Only a cell with the event's year, month and day that also shows
        // the event text sets shown.
        for (CalendarDayView cell : viewsOf(main.calendarFragment.getView(), CalendarDayView.class, new ArrayList<>()))
            shown |= cell.get(Calendar.YEAR) == 2022 && cell.get(Calendar.MONTH) == 6 && cell.get(Calendar.DATE) == 4
                    && Screens.texts(cell).contains("Independence Day");
        assertTrue(shown);
    }

    // The store page is set on the server before the about screen opens, because the screen reads
    // it when it opens.
    private PrefsInfoAbout openAbout(String storePage) {
        server.setStorePage(storePage);
        Screens.playServices();
        return open(openSettings(), R.id.sa_about, PrefsInfoAbout.class);
    }

    @Test
    public void latestVersionIsReadFromTheStorePage() throws Exception {
        PrefsInfoAbout about = openAbout("<div itemprop=\"softwareVersion\">9.0</div>" + "<p>".repeat(40));
        TextView latest = about.findViewById(R.id.latest_version);
        // The latest version is filled in in the background, so the test polls until it shows
        // update_09. The current version line is update_08 formatted with the package's name and
        // code, "1.0 (1)".
        waitFor(() -> latest.getText().toString().equals(about.getString(R.string.update_09)));
        assertEquals(String.format(about.getString(R.string.update_08), "1.0 (1)"),
                ((TextView) about.findViewById(R.id.current_version)).getText().toString());
    }

    @Test
    public void storePageWithoutVersionLeavesLatestEmpty() throws Exception {
        // The page has no softwareVersion element. The test first waits for the current version so
        // the screen has finished filling in, then checks that the latest-version text is still
        // empty.
        PrefsInfoAbout about = openAbout("<html><body>no version here</body></html>");
        TextView current = about.findViewById(R.id.current_version);
        waitFor(() -> current.getText().toString().contains("1.0 (1)"));
        assertEquals("", ((TextView) about.findViewById(R.id.latest_version)).getText().toString());
    }

    @Test
    public void storeVersionWithATwoDigitMinorIsOfferedOverOneDigit() throws Exception {
        // The installed versionName becomes 1.9 and the store offers 1.10. The test expects
        // update_09, so the parts must be compared as numbers (10 > 9), not as text, where "1.10"
        // sorts before "1.9".
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionName = "1.9";
        PrefsInfoAbout about = openAbout("<div itemprop=\"softwareVersion\">1.10</div>" + "<p>".repeat(40));
        TextView latest = about.findViewById(R.id.latest_version);
        waitFor(() -> latest.getText().toString().equals(about.getString(R.string.update_09)));
    }

    @Test
    public void thisYearsHolidaysAreFetchedOnceTheFirstAccountIsPicked() throws Exception {
        // The year comes from the current clock, so the event falls in the year the app fetches.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        server.putEvent("en.usa#holiday@group.v.calendar.google.com", year + "-07-04", "Independence Day");
        shadowOf(AccountManager.get(main)).addAccount(new Account("user@example.com", "com.google"));

        // No ACCOUNT_NAME is saved in this test, so confirming the country list is expected to
        // start the account picker.
        PrefsCalendar calendar = open(openSettings(), R.id.sa_calendar, PrefsCalendar.class);
        prefs(calendar).findPreference("pref_cal_holidayslist").performClick();
        LinearLayout countries = ShadowDialog.getLatestDialog().findViewById(R.id.sa_holidays_list);
        ((CheckBox) countries.getChildAt(35)).setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.sa_holidays_done).performClick();
        Screens.idle();
        // Takes the picker intent the screen started for a result and hands it back an account
        // name. That result is what starts the fetch of this year's holidays.
        Intent picker = shadowOf(calendar).getNextStartedActivityForResult().intent;
        shadowOf(calendar).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        // The stored value under "35" must contain the event title joined to the year by an
        // underscore.
        waitFor(() -> Utils.pref.getString("35", "").contains("Independence Day_" + year));
    }

    @Test
    public void backupListSkipsAZipNamedWithoutItsTime() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        // Two archives are placed in external storage, one with only a date part in its name and
        // one with a date and a time part.
        new File(storage, "popdiary_20240301.zip").createNewFile();
        new File(storage, "popdiary_20240301_090000.zip").createNewFile();
        ListView list = Robolectric.buildActivity(BackupList.class).setup().get().findViewById(R.id.backupList);
        // The adapter is set in the background, so the count is read only once the adapter exists.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getCount());
    }

    @Test
    public void snapshotGoneBeforeItsRestoreLeavesTheDiaries() throws Exception {
        Screens.diary("Kept", "note", Calendar.getInstance(), "09:00", 1);
        // A copy of the current database, holding one diary, is put in DIRECTORY_ROUTE under a
        // popdiary. name with a timestamp suffix, so the restore dialog can list it.
        File snapshot = new File(PathUtils.DIRECTORY_ROUTE, "popdiary.20240101000000");
        snapshot.getParentFile().mkdirs();
        PathUtils.CopyFile(PathUtils.DATA_DIRECTORY_DATABASE, snapshot);
        SyncSettings sync = open(openSettings(), R.id.sa_sync, SyncSettings.class);
        ((PreferenceFragmentCompat) sync.getSupportFragmentManager().findFragmentByTag("prefsSync")).findPreference("pref_restore_db").performClick();
        // The restore list is filled in the background, so the test waits until the latest dialog
        // is a RestoreDatabaseDialog with two rows.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof RestoreDatabaseDialog
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.restore_list)).getCount() == 2);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.restore_list)).performItemClick(null, 1, 0);
        // Row 1 is chosen and its snapshot file is deleted before the positive button. The restore
        // then expects the backup_38 toast and leaves the one diary in place.
        snapshot.delete();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        assertEquals(main.getString(R.string.backup_38), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Utils.db.getAllDiaries().size());
    }

    @Test
    public void leavingTheMainScreenThroughTheAdDialogEndsTheApp() {
        // A back press on the main screen opens an AdDialog instead of closing the screen.
        main.getOnBackPressedDispatcher().onBackPressed();
        View exit = ShadowDialog.getLatestDialog().findViewById(R.id.positive);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AdDialog);
        assertEquals(View.INVISIBLE, exit.getVisibility());
        // The exit button starts out invisible and shows only after pending main-looper work runs.
        // Clicking it then finishes the main screen.
        Screens.idle();
        assertEquals(View.VISIBLE, exit.getVisibility());
        exit.performClick();
        assertTrue(main.isFinishing());
    }
}
