/*
 * Shared base activity that applies the user's appearance settings before a screen inflates
 * anything. attachBaseContext runs first and swaps in a context whose configuration carries the
 * chosen font scale. onCreate then initialises Utils and sets the local night mode, and calls
 * super.onCreate only after that.
 */
package com.galnovan.popdiary;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.galnovan.utils.Utils;

/**
 * Base of the app's screens: sets up the shared state (Utils.init) and the appearance settings
 * (dark theme, app text scale) before anything else.
 */
public class BaseActivity extends AppCompatActivity {

    /** App text scale: pref fontScale applies while enableFontScale is on. */
    @Override
    protected void attachBaseContext(Context base) {
        // Reads the default preferences straight from base, because Utils is not initialised until
        // onCreate, which runs later.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(base);
        if (pref.getBoolean("enableFontScale", false)) {
            // The configuration is copied rather than changed in place, so base's own resources
            // keep their font scale.
            Configuration config = new Configuration(base.getResources().getConfiguration());
            config.fontScale = pref.getFloat("fontScale", 1F);
            base = base.createConfigurationContext(config);
        }
        super.attachBaseContext(base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Utils.init must come before the night mode is chosen, since Utils.pref is read right
        // after.
        Utils.init(this);
        // Dark theme: THEME_DARK, or THEME_SYSTEM following the system's night mode. Each screen
        // takes it as it is made (a changed setting restarts the main screen).
        getDelegate().setLocalNightMode(Utils.pref.getBoolean("THEME_DARK", false) ? AppCompatDelegate.MODE_NIGHT_YES
                : Utils.pref.getBoolean("THEME_SYSTEM", false) ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                : AppCompatDelegate.MODE_NIGHT_NO);
        // super.onCreate comes last so AppCompat already has the local night mode when the
        // activity is created.
        super.onCreate(savedInstanceState);
    }
}
