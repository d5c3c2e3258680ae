/*
 * Everything here is static and shared across the app. init loads the preferences, language,
 * screen size, paths, database helper and theme codes, and PathUtils and ThemeUtils rely on it
 * having run. The mutable fields carry state between screens, such as gallery picks and the diary
 * being edited. The helpers save preferences, show toasts and snackbars, start screens for a
 * result, and convert units.
 */
package com.galnovan.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.galnovan.popdiary.R;
import com.galnovan.sqlite.helper.DiaryDBHelper;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * App-wide state and small helpers. init(Context) fills the shared state; BaseActivity calls it
 * first in onCreate.
 */
public class Utils {

    public static SharedPreferences pref;
    /**
     * An editor kept from init; the savePrefs methods do not use it and open a fresh editor each
     * time.
     */
    public static SharedPreferences.Editor edit;
    /**
     * Set by init; DbExportRestore.restoreDb closes it before overwriting its file.
     */
    public static DiaryDBHelper db;
    // app language: "ko", "ja" or another code
    public static String language = "";
    /**
     * Pixels measured at init; nothing here refreshes them on rotation.
     */
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;

    // holiday tables: dates "yyyy-MM-dd" with the names at the same index
    public static ArrayList<String> koholidaysDate = new ArrayList<>();
    public static ArrayList<String> koholidaysName = new ArrayList<>();
    public static ArrayList<String> jaholidaysDate = new ArrayList<>();
    public static ArrayList<String> jaholidaysName = new ArrayList<>();
    public static ArrayList<String> holidaysDate = new ArrayList<>();
    public static ArrayList<String> holidaysName = new ArrayList<>();

    // loaded native ads (none are loaded here)
    public static List<UnifiedNativeAd> nativeAds = new ArrayList<>();

    // another activity of the app or of the system is in front on purpose
    public static boolean callActivity = false;
    public static boolean lockState2 = false;
    // the main screen is being restarted by the settings
    public static boolean isReStart = false;
    // photo slot of the splash editor's picker (13 avatar, 14 cover)
    public static int request = 0;

    // gallery picks: 10 slots, packed, "" when empty
    public static String[] picImages = new String[10];
    public static String[] picAlbums = new String[10];
    /**
     * Number of filled slots at the front of picImages; clearPicks resets it along with the
     * arrays.
     */
    public static int countSelected = 0;
    public static int limit = 10;

    // the diary being edited
    public static String eTime = "";
    public static String oTime = "";
    public static long categoryId = 1;
    public static String txtAlign = "left";
    public static String txtColor = "";
    public static String bgColor = "white";

    private static long lastClickTime = 0;

    static {
        // Runs once when the class loads, so the pick arrays start as empty strings rather than
        // nulls.
        clearPicks();
    }

    public static void init(Context context) {
        // The application context is kept, so the static preference and database references do not
        // hold on to an activity.
        Context app = context.getApplicationContext();
        pref = PreferenceManager.getDefaultSharedPreferences(app);
        edit = pref.edit();
        // Language code of the primary locale, e.g. "ja"; isKoJaLanguage and DateUtils.timeFormat
        // compare it.
        language = app.getResources().getConfiguration().locale.getLanguage();
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        SCREEN_WIDTH = dm.widthPixels;
        SCREEN_HEIGHT = dm.heightPixels;
        // PathUtils.init runs here, so any screen after init finds the folder paths set and the
        // folders made.
        PathUtils.init(app);
        db = DiaryDBHelper.getInstance(app);
        // Defaults 1 and 202 match ThemeUtils' initial values, so a fresh install behaves the same
        // before and after init.
        ThemeUtils.sTheme = pref.getInt("sTheme", 1);
        ThemeUtils.nTheme = pref.getInt("nTheme", 202);
        ThemeUtils.isDarkPhoto = pref.getBoolean("THEME_PHOTOS", false);
    }

    private static void clearPicks() {
        for (int i = 0; i < 10; i++) {
            picImages[i] = "";
            picAlbums[i] = "";
        }
        countSelected = 0;
    }

    public static void savePrefs(String key, boolean value) {
        // apply writes to disk asynchronously, but getters see the new value at once.
        pref.edit().putBoolean(key, value).apply();
    }

    public static void savePrefs(String key, int value) {
        pref.edit().putInt(key, value).apply();
    }

    public static void savePrefs(String key, float value) {
        pref.edit().putFloat(key, value).apply();
    }

    public static void savePrefs(String key, String value) {
        pref.edit().putString(key, value).apply();
    }

    public static float getPrefsFontScale() {
        return pref.getFloat("fontScale", 1F);
    }

    /** Shows a toast; from a worker thread it is posted to the main thread. */
    public static void showToast(final Context context, final String message) {
        // Toasts are made on the main thread; from any other thread the call is posted to a
        // Handler on the main looper and shows a little later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
        }
    }

    public static void SnackBarStyle(Context context, Snackbar snackbar) {
        View view = snackbar.getView();
        TextView text = view.findViewById(com.google.android.material.R.id.snackbar_text);
        // Allows up to five lines of message text.
        if (text != null) text.setMaxLines(5);
        // The action text takes the current theme colour.
        snackbar.setActionTextColor(ContextCompat.getColor(context, ThemeUtils.getPrimaryColor(context)));
    }

    public static void ShowSnackBar(Activity activity, String message) {
        // Anchored on the content root, so it works with any activity layout.
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        SnackBarStyle(activity, snackbar);
        snackbar.show();
    }

    /** There is no lock screen: coming back to a screen only ends the "outside activity" state. */
    public static void onResumeLockState(Activity activity) {
        callActivity = false;
    }

    public static void callActivityForResult(Activity activity, Intent intent, int requestCode, int enterAnim) {
        // lockState2 is cleared and, once the screen has started, callActivity is set;
        // onResumeLockState clears callActivity again.
        lockState2 = false;
        activity.startActivityForResult(intent, requestCode);
        // The outgoing screen uses R.anim.hold while the new one uses enterAnim.
        activity.overridePendingTransition(enterAnim, R.anim.hold);
        callActivity = true;
    }

    public static Uri getFileUri(Context context, File file) {
        // The authority must match a FileProvider declared in the manifest, or getUriForFile
        // throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, "com.galnovan.popdiary.fileprovider", file);
    }

    /** false when the last accepted tap was less than 500 ms ago */
    public static boolean clickInterval() {
        long now = SystemClock.elapsedRealtime();
        // Example: taps at 1000 ms and 1300 ms give true then false; a rejected tap does not move
        // lastClickTime, so a third tap at 1500 ms is accepted.
        if (now - lastClickTime < 500) return false;
        lastClickTime = now;
        return true;
    }

    /** "3" -> "03" */
    public static String doubleString(String s) {
        // Only one-character text is padded: "12", "" and "-3" come back unchanged.
        return s.length() == 1 ? "0" + s : s;
    }

    public static String doubleString(int i) {
        return doubleString(String.valueOf(i));
    }

    public static int dp2px(float dp) {
        // Uses the system display metrics, not a context's, and rounds: 1.5 dp at 2x density is 3
        // px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
    }

    public static int sp2px(float sp) {
        // Also scales with the system font size setting.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics()));
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // 0 when the platform defines no such dimension.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getActionBarHeight(Context context) {
        TypedValue tv = new TypedValue();
        // 0 when the theme has no actionBarSize.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        return 0;
    }

    public static boolean isKoJaLanguage() {
        // Exact comparison against the code read at init.
        return language.equals("ko") || language.equals("ja");
    }

    /** Export to the chosen device folder is on and a folder is chosen. */
    public static boolean isSyncExport() {
        // Needs both the switch on and a non-empty saved folder URI.
        return pref.getBoolean("SYNC_EXPORT", false) && !pref.getString("EXPORT_URI", "").isEmpty();
    }

    public static ArrayList<String> removeDuplicateList(ArrayList<String> list) {
        // Keeps the first occurrence of each string in its original order, so [b, a, b] gives [b,
        // a]; a new list is returned.
        return new ArrayList<>(new LinkedHashSet<>(list));
    }
}
