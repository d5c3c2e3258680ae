/*
 * Hosts the appearance settings screen. The nested fragment binds each preference to its stored
 * value and handler, and the enclosing activity holds the snapshot fields that decide what happens
 * on exit. When the fragment is built, it copies the stored day color, night color, font-scale and
 * photo values into both an "old" field and a current field of the activity. Dialogs and toggles
 * then save new values and update only the current fields or raise flags. Back and PrefsOnClick
 * both run SavePrefsAppear, which compares fields against snapshots and then restarts the main
 * diary, refreshes it in place, or just closes this screen.
 */
package com.galnovan.prefs;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnovan.popdiary.BaseActivity;
import com.galnovan.popdiary.POPdiary;
import com.galnovan.popdiary.R;
import com.galnovan.helper.DividerItemDecoration;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;

public class PrefsAppear extends BaseActivity {

    /**
     * Numeric suffixes of the stored day and night color keys. The old* copies are taken when the
     * fragment is created, and SavePrefsAppear compares them with the current values to decide on
     * a restart.
     */
    private int color = 0;
    private int oldColor = 0;
    private int nightColor = 0;
    private int oldNightColor = 0;
    /**
     * Font-scale enable flag and scale value, both current and as of screen open. A scale
     * difference alone triggers a restart only while the diary activity is open.
     */
    private boolean sEnableFontScale;
    private boolean oldEnableFontScale;
    private float sFontScale;
    private float oldFontScale;
    /**
     * Photo-theme state as of screen open. On exit it is compared with the stored THEME_PHOTOS
     * value, since there is no current field for it.
     */
    private boolean oldDarkPhoto;
    /**
     * Raised by the fragment when a font size or line spacing dialog is confirmed, so the open
     * diary can reapply note text metrics on exit. Neither flag causes a restart by itself.
     */
    boolean setFontSize = false;
    boolean setLineSpacing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs_layout);
        initToolbar();
        // On recreation, replace swaps any restored fragment for a fresh one, which rereads every
        // stored value.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.prefs_content, new PrefsAppearFragment())
                .commit();
    }

    private void initToolbar() {
        ThemeUtils.initPrefsToolbar(this, R.string.setting_05);
    }

    /**
     * The mode is posted 200 ms later on the calling thread's looper, so it is applied after the
     * preference change handler has returned. Below API 17 the call does nothing.
     */
    public void changeLocalNightMode(int mode) {
        if (Build.VERSION.SDK_INT >= 17) {
            Handler handler = new Handler();
            handler.postDelayed(() -> getDelegate().setLocalNightMode(mode), 200);
        }
    }

    /**
     * Each handler saves its change at once and mirrors it into the fields of the host
     * PrefsAppear. Every getActivity() cast therefore requires that host.
     */
    public static class PrefsAppearFragment extends PreferenceFragmentCompat
            implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
        private CheckBoxPreference pref_themeDark;
        private CheckBoxPreference pref_themeSystem;
        private CheckBoxPreference pref_themeBgColor;
        private CheckBoxPreference pref_themePhoto;
        private CheckBoxPreference pref_fontScale;
        private PrefsAppearColorDialog colorDialog;
        private PrefsAppearFontSizeDialog fontSizeDialog;
        private PrefsAppearFontScaleDialog fontScaleDialog;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Each key looked up below must exist in preference_appear. findPreference returns
            // null for a missing key, and the calls that follow would then throw.
            setPreferencesFromResource(R.xml.preference_appear, rootKey);
            pref_themeSystem = findPreference("pref_themeSystem");
            pref_themeDark = findPreference("pref_themeDark");
            pref_themeBgColor = findPreference("pref_themeBgColor");
            pref_themePhoto = findPreference("pref_themePhoto");
            Preference pref_darkColorTheme = findPreference("pref_darkColorTheme");
            Preference pref_colorTheme = findPreference("pref_colorTheme");
            pref_fontScale = findPreference("pref_fontScale");
            Preference pref_fontSize = findPreference("pref_fontSize");
            Preference pref_lineSpacing = findPreference("pref_lineSpacing");
            Preference pref_splashBg = findPreference("pref_splashBg");

            // These calls fill the old* snapshots with the values stored when the screen opens.
            // initFontScale needs pref_fontScale, which is looked up just above.
            initColorTheme();
            initNightColor();
            initFontScale();

            // Following the system theme is offered only on API 28 and up. Below that the box is
            // forced off and disabled, leaving the dark toggle as the only night-mode switch on
            // this screen.
            if (Build.VERSION.SDK_INT >= 28) {
                pref_themeSystem.setChecked(Utils.pref.getBoolean("THEME_SYSTEM", false));
                pref_themeSystem.setOnPreferenceChangeListener(this);
            } else {
                pref_themeSystem.setChecked(false);
                pref_themeSystem.setEnabled(false);
            }

            pref_themeDark.setChecked(Utils.pref.getBoolean("THEME_DARK", false));
            pref_themeDark.setOnPreferenceChangeListener(this);

            pref_themeBgColor.setChecked(Utils.pref.getBoolean("THEME_BGCOLOR", false));
            pref_themeBgColor.setOnPreferenceClickListener(this);

            // The photo toggle's starting state is also kept as oldDarkPhoto. On exit, a change to
            // it refreshes the diary in place instead of restarting it.
            pref_themePhoto.setChecked(Utils.pref.getBoolean("THEME_PHOTOS", false));
            ((PrefsAppear) getActivity()).oldDarkPhoto = pref_themePhoto.isChecked();
            pref_themePhoto.setOnPreferenceClickListener(this);

            pref_darkColorTheme.setOnPreferenceClickListener(this);
            pref_colorTheme.setOnPreferenceClickListener(this);
            pref_fontScale.setOnPreferenceClickListener(this);
            pref_fontSize.setOnPreferenceClickListener(this);
            pref_lineSpacing.setOnPreferenceClickListener(this);
            pref_splashBg.setOnPreferenceClickListener(this);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The library divider is turned off and replaced by the app's DividerItemDecoration on
            // the list.
            setDivider(null);
            setDividerHeight(0);

            // getListView is touched only once the fragment has a view.
            if (getView() != null) {
                RecyclerView listView = getListView();
                listView.setLayoutManager(new LinearLayoutManager(getActivity()));
                listView.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.divider));
            }
        }

        /**
         * Takes the text after the last underscore and parses it. For example, the default
         * "color_theme_01" gives "01" and so 1 for both color and oldColor. A key without an
         * underscore has lastIndexOf -1, so the whole string is parsed, and a non-numeric suffix
         * throws NumberFormatException.
         */
        private void initColorTheme() {
            String selectedColor = Utils.pref.getString("selectedColor", "color_theme_01");
            int last = selectedColor.lastIndexOf('_');
            String s = selectedColor.substring(last + 1);
            ((PrefsAppear) getActivity()).color = Integer.parseInt(s);
            ((PrefsAppear) getActivity()).oldColor = ((PrefsAppear) getActivity()).color;
        }

        /**
         * Same parsing for the night color: the default "night_cyan_202" yields 202 for both
         * nightColor and oldNightColor.
         */
        private void initNightColor() {
            String selectedColor = Utils.pref.getString("nightColor", "night_cyan_202");
            int last = selectedColor.lastIndexOf('_');
            String s = selectedColor.substring(last + 1);
            ((PrefsAppear) getActivity()).nightColor = Integer.parseInt(s);
            ((PrefsAppear) getActivity()).oldNightColor = ((PrefsAppear) getActivity()).nightColor;
        }

        /**
         * Copies the stored enable flag and scale into both the current and old activity fields.
         * On API 24 and lower, the checkbox summary is replaced by another string resource.
         */
        private void initFontScale() {
            boolean ischecked = Utils.pref.getBoolean("enableFontScale", false);
            pref_fontScale.setChecked(ischecked);
            if (Build.VERSION.SDK_INT <= 24) pref_fontScale.setSummary(getString(R.string.setting_252));
            ((PrefsAppear) getActivity()).sEnableFontScale = ischecked;
            ((PrefsAppear) getActivity()).oldEnableFontScale = ischecked;

            float fontScale = Utils.getPrefsFontScale();
            ((PrefsAppear) getActivity()).sFontScale = fontScale;
            ((PrefsAppear) getActivity()).oldFontScale = fontScale;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Any key not listed falls to default. Every branch returns false, so the library's
            // own click handling still runs afterward.
            String key = preference.getKey();
            switch (key) {

                // Opens the splash background screen for a result with request code 9000.
                // onActivityResult does not check that code.
                case "pref_splashBg":
                    Intent intent_bg = new Intent(getActivity(), PrefsAppearSplashBg.class);
                    Utils.callActivityForResult(getActivity(), intent_bg, 9000, R.anim.slide_up_pager);
                    return false;

                // The checkbox has already toggled when this listener runs, so isChecked() gives
                // the new state that gets saved.
                case "pref_themeBgColor":
                    Utils.savePrefs("THEME_BGCOLOR", pref_themeBgColor.isChecked());
                    return false;

                case "pref_themePhoto":
                    Utils.savePrefs("THEME_PHOTOS", pref_themePhoto.isChecked());
                    return false;

                // Opens the color dialog seeded with the stored night key. Because that key does
                // not start with "color", the dialog loads its dark palette. On confirm, the new
                // key is saved and its numeric suffix goes into nightColor. The night theme is
                // switched at once only when that number differs from oldNightColor.
                case "pref_darkColorTheme":
                    String dark = Utils.pref.getString("nightColor", "night_cyan_202");
                    colorDialog = new PrefsAppearColorDialog(getActivity(), dark);
                    colorDialog.setOnDismissListener(dialogInterface -> {
                        if (colorDialog.isOK()) {
                            String selectedColor = colorDialog.getSelectedColor();
                            Utils.savePrefs("nightColor", selectedColor);
                            int last = selectedColor.lastIndexOf('_');
                            String s = selectedColor.substring(last + 1);
                            ((PrefsAppear) getActivity()).nightColor = Integer.parseInt(s);
                            if (((PrefsAppear) getActivity()).oldNightColor != ((PrefsAppear) getActivity()).nightColor)
                                ThemeUtils.changeToNightColor(((PrefsAppear) getActivity()).nightColor);
                        }
                    });
                    colorDialog.show();
                    return false;

                // Same flow for the day theme, using the "selectedColor" key. Its "color_theme_01"
                // form makes the dialog show the day palette. ThemeUtils.changeToTheme runs only
                // when the new number differs from oldColor.
                case "pref_colorTheme":
                    String option = Utils.pref.getString("selectedColor", "color_theme_01");
                    colorDialog = new PrefsAppearColorDialog(getActivity(), option);
                    colorDialog.setOnDismissListener(dialogInterface -> {
                        if (colorDialog.isOK()) {
                            String selectedColor = colorDialog.getSelectedColor();
                            Utils.savePrefs("selectedColor", selectedColor);
                            int last = selectedColor.lastIndexOf('_');
                            String s = selectedColor.substring(last + 1);
                            ((PrefsAppear) getActivity()).color = Integer.parseInt(s);
                            if (((PrefsAppear) getActivity()).oldColor != ((PrefsAppear) getActivity()).color)
                                ThemeUtils.changeToTheme(((PrefsAppear) getActivity()).color);
                        }
                    });
                    colorDialog.show();
                    return false;

                // Checking the box saves the enable flag and opens the scale dialog at the stored
                // scale. Confirming saves the chosen scale. Cancel or any other dismissal unchecks
                // the box and clears the flag again. Unchecking only clears the flag, so the last
                // saved fontScale stays stored.
                case "pref_fontScale":
                    if (pref_fontScale.isChecked()) {
                        Utils.savePrefs("enableFontScale", true);
                        float scale = Utils.getPrefsFontScale();
                        fontScaleDialog = new PrefsAppearFontScaleDialog(getActivity(), scale);
                        fontScaleDialog.setOnDismissListener(dialog -> {
                            if (fontScaleDialog.isOK()) {
                                float new_scale = fontScaleDialog.getFontScale();
                                Utils.savePrefs("enableFontScale", true);
                                Utils.savePrefs("fontScale", new_scale);
                                ((PrefsAppear) getActivity()).sEnableFontScale = true;
                                ((PrefsAppear) getActivity()).sFontScale = new_scale;
                            } else {
                                pref_fontScale.setChecked(false);
                                Utils.savePrefs("enableFontScale", false);
                                ((PrefsAppear) getActivity()).sEnableFontScale = false;
                            }
                        });
                        fontScaleDialog.show();
                    } else {
                        Utils.savePrefs("enableFontScale", false);
                        ((PrefsAppear) getActivity()).sEnableFontScale = false;
                    }
                    return false;

                // Seeds the size dialog with the stored size (default 16) and the stored scale
                // (default 1), which only affects the preview. The size is saved and setFontSize
                // raised only on confirm.
                case "pref_fontSize":
                    int size = Utils.pref.getInt("fontSize", 16);
                    float scale = Utils.pref.getFloat("fontScale", 1F);
                    fontSizeDialog = new PrefsAppearFontSizeDialog(getActivity(), size, scale);
                    fontSizeDialog.setOnDismissListener(dialog -> {
                        boolean isOK = fontSizeDialog.isOK();
                        int fontSize = fontSizeDialog.getFontSize();
                        if (isOK) {
                            Utils.savePrefs("fontSize", fontSize);
                            ((PrefsAppear) getActivity()).setFontSize = true;
                        }
                    });
                    fontSizeDialog.show();
                    return false;

                case "pref_lineSpacing":
                    // Line spacing is editable only on API 28 and up, where a confirmed value is
                    // saved and setLineSpacing is raised. Older versions show
                    // PrefsAppearLineSpacingApiDialog, which is given no value and whose outcome
                    // is not read here.
                    if (Build.VERSION.SDK_INT >= 28) {
                        float value = Utils.pref.getFloat("lineSpacing", 1F);
                        PrefsAppearLineSpacingDialog dialog = new PrefsAppearLineSpacingDialog(getActivity(), value);
                        dialog.setOnDismissListener(dialogInterface -> {
                            if (dialog.isOk()) {
                                float val = dialog.getLineSpacing();
                                Utils.savePrefs("lineSpacing", val);
                                ((PrefsAppear) getActivity()).setLineSpacing = true;
                            }
                        });
                        dialog.show();
                    } else {
                        PrefsAppearLineSpacingApiDialog dialog = new PrefsAppearLineSpacingApiDialog(getActivity());
                        dialog.show();
                    }
                    return false;


                default:
                    return false;
            }
        }

        /**
         * These branches return true, which lets the library accept and store the new checked
         * state.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            switch (key) {
                // Turning the system theme on clears the dark box and its key. setChecked does not
                // invoke the change listener, so this does not re-enter the handler.
                // settings_refresh is saved either way, which sends SavePrefsAppear into its
                // restart branch.
                case "pref_themeSystem":
                    boolean setOn = (boolean) newValue;
                    Utils.savePrefs("THEME_SYSTEM", setOn);
                    Utils.savePrefs("settings_refresh", true);
                    if (setOn) {
                        if (pref_themeDark.isChecked()) {
                            pref_themeDark.setChecked(false);
                            Utils.savePrefs("THEME_DARK", false);
                        }
                        ((PrefsAppear) getActivity()).changeLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    } else {
                        ((PrefsAppear) getActivity()).changeLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    }
                    return true;

                // Mirror of the case above: dark on clears the system box and key and forces night
                // mode. Dark off returns to MODE_NIGHT_NO, not to the system mode.
                case "pref_themeDark":
                    boolean darkOn = (boolean) newValue;
                    Utils.savePrefs("THEME_DARK", darkOn);
                    Utils.savePrefs("settings_refresh", true);
                    if (darkOn) {
                        if (pref_themeSystem.isChecked()) {
                            pref_themeSystem.setChecked(false);
                            Utils.savePrefs("THEME_SYSTEM", false);
                        }
                        ((PrefsAppear) getActivity()).changeLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    } else {
                        ((PrefsAppear) getActivity()).changeLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    }
                    return true;


                default:
                    return true;
            }
        }

    }

    /**
     * Runs for every result, whatever the request code, and resets Utils.lockState2 to false.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utils.lockState2 = false;
    }

    /**
     * Public with a single View parameter, the signature a layout android:onClick attribute needs.
     * It leaves the screen the same way Back does.
     */
    public void PrefsOnClick(View view) {
        SavePrefsAppear();
    }

    /**
     * super is not called, because every branch of SavePrefsAppear finishes this activity itself.
     */
    @Override
    public void onBackPressed() {
        SavePrefsAppear();
    }

    /**
     * Font size or line spacing changes are pushed to the open diary first. After that, the first
     * matching condition wins. The settings_refresh flag (cleared here), a changed day or night
     * color number, or a font-scale change each lead to reStartActivity. A changed photo setting
     * only calls updateDarkPhoto, and otherwise the screen simply closes. For example, oldColor 1
     * and color 1 with nothing else changed reach the plain finish.
     */
    public void SavePrefsAppear() {
        // POPActivity is a static reference that may be null or finishing. diaryOpen gates the
        // text-metric refresh and the scale-only restart.
        POPdiary diary = (POPdiary) POPdiary.POPActivity;
        final boolean diaryOpen = diary != null && !diary.isFinishing();
        if ((setFontSize || setLineSpacing) && diaryOpen) {
            diary.SetNoteFontSizeLineSpacing();
        }
        if (Utils.pref.getBoolean("settings_refresh", false)) {
            Utils.savePrefs("settings_refresh", false);
            reStartActivity(diary);
        } else if (oldColor != color) {
            reStartActivity(diary);
        } else if (oldNightColor != nightColor) {
            reStartActivity(diary);
        } else if (oldEnableFontScale != sEnableFontScale || ((oldFontScale != sFontScale) && diaryOpen)) {
            reStartActivity(diary);
        } else if (oldDarkPhoto != Utils.pref.getBoolean("THEME_PHOTOS", false)) {
            Activity activity = POPdiary.POPActivity;
            if (activity != null && !activity.isFinishing())
                ((POPdiary) activity).updateDarkPhoto();

            nfinish();
        } else {
            // overridePendingTransition is called right after finish(), where it takes effect for
            // this exit, just as in nfinish.
            finish();
            overridePendingTransition(0, R.anim.fade_zoom_out);
        }
    }

    /**
     * With the diary alive, noSync is saved and Utils.isReStart is set before a fresh instance of
     * the diary's class starts. finishAffinity then finishes this activity and those beneath it in
     * the task that share its affinity. With no live diary, it only closes this screen.
     */
    private void reStartActivity(POPdiary diary) {
        if (diary != null && !diary.isFinishing()) {
            Utils.savePrefs("noSync", true);
            Utils.isReStart = true;
            diary.startActivity(new Intent(diary, diary.getClass()));
            overridePendingTransition(R.anim.p_fade_in, R.anim.hold);
            finishAffinity();
        } else nfinish();
    }

    private void nfinish() {
        finish();
        overridePendingTransition(0, R.anim.fade_zoom_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lock state is rechecked through Utils each time this screen returns to the
        // foreground.
        Utils.onResumeLockState(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
