/*
 * The theme codes live in static fields that Utils.init loads from the preferences, and the change
 * methods update field and preference together. getPrimaryColor turns the active code into a
 * colour resource id by name at run time. The background helpers build GradientDrawable or
 * ColorDrawable shapes from that colour.
 */
package com.galnovan.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.galnovan.popdiary.R;

import java.util.Locale;

/**
 * Theme state and theme-coloured backgrounds: the colour theme sTheme (1-20) in the light theme,
 * nTheme (201-207) in the dark one, each with its colour resource theme_NN.
 */
public class ThemeUtils {

    // light colour theme code, pref "sTheme"
    public static int sTheme = 1;
    // dark colour theme code, pref "nTheme"
    public static int nTheme = 202;
    // photos are shown under a dark mask, pref "THEME_PHOTOS"
    public static boolean isDarkPhoto = false;

    public static void changeToTheme(int theme) {
        // Field and preference are set together so that Utils.init restores the same theme at the
        // next start; screens already shown are not redrawn here.
        sTheme = theme;
        Utils.savePrefs("sTheme", theme);
    }

    public static void changeToNightColor(int theme) {
        nTheme = theme;
        Utils.savePrefs("nTheme", theme);
    }

    /** dark theme set, or the system's night mode followed */
    public static boolean isDarkTheme(Context context) {
        // THEME_DARK wins over THEME_SYSTEM; with neither set, the light theme is used whatever
        // the system mode.
        if (Utils.pref.getBoolean("THEME_DARK", false)) return true;
        return Utils.pref.getBoolean("THEME_SYSTEM", false)
                && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** colour resource id of the chosen theme's colour: theme_01…theme_20, or theme_201…theme_207 when dark */
    public static int getPrimaryColor(Context context) {
        // Example: sTheme 3 gives "theme_03", while nTheme 202 gives "theme_202" with no padding.
        // An unknown name yields id 0, and ContextCompat.getColor then throws
        // Resources.NotFoundException.
        String name = isDarkTheme(context) ? "theme_" + nTheme : String.format(Locale.US, "theme_%02d", sTheme);
        return context.getResources().getIdentifier(name, "color", context.getPackageName());
    }

    public static void onActivityCreateSetTheme(Activity activity) {
        // sTheme and nTheme do not pick the style here; every activity gets AppTheme.
        activity.setTheme(R.style.AppTheme);
    }

    public static void onActivityCreateSetFullscreenTheme(Activity activity) {
        activity.setTheme(R.style.CoreFullscreenTheme);
    }

    public static void transparentStatusBar(Activity activity) {
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    public static void setWindowCustomColor(Activity activity, int colorRes) {
        // colorRes is a resource id, resolved here to a colour.
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorRes));
    }

    public static void darkThemeNavigationBarColor(Dialog dialog) {
        // In the light theme the navigation bar colour is left as it is.
        if (isDarkTheme(dialog.getContext()))
            dialog.getWindow().setNavigationBarColor(ContextCompat.getColor(dialog.getContext(), R.color.theme_navigation_night));
    }

    /** Title of a settings screen's toolbar; its back button calls the screen's PrefsOnClick. */
    public static void initPrefsToolbar(Activity activity, int titleRes) {
        ((TextView) activity.findViewById(R.id.toolbar_title)).setText(titleRes);
    }

    /** Title of a full-screen dialog's toolbar; its back button closes the dialog. */
    public static void initPrefsToolbar(Dialog dialog, int titleRes) {
        ((TextView) dialog.findViewById(R.id.toolbar_title)).setText(titleRes);
        // Only this dialog overload wires the back button; the activity overload sets the title
        // alone.
        dialog.findViewById(R.id.toolbar_back).setOnClickListener(v -> dialog.dismiss());
    }

    /** Shows the dark mask over photos only when the dark-photo setting is on, in the dark theme. */
    public static void photoMaskVisibility(View mask) {
        // Both conditions are read on each call, so calling this again after a theme change
        // updates the mask.
        mask.setVisibility(isDarkPhoto && isDarkTheme(mask.getContext()) ? View.VISIBLE : View.GONE);
    }

    private static int primary(Context context) {
        // Resolves the active theme colour to an ARGB int; every helper below uses it.
        return ContextCompat.getColor(context, getPrimaryColor(context));
    }

    /**
     * A new drawable on each call, so views never share one background.
     */
    private static GradientDrawable oval(int fill) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(fill);
        return d;
    }

    /** filled circle in the theme colour */
    public static void SelectedCircleColor(Context context, View view) {
        view.setBackground(oval(primary(context)));
    }

    /** filled circle in the theme colour with a white rim */
    public static void SelectedWCircleColor(Context context, View view) {
        GradientDrawable d = oval(primary(context));
        // The rim is 1.5 dp in system display metrics, e.g. 4.5 px rounded to 5 at 3x density.
        d.setStroke(Utils.dp2px(1.5f), Color.WHITE);
        view.setBackground(d);
    }

    /** ring in the theme colour */
    public static void SelectedRingColor(Context context, ImageView view) {
        // The transparent fill leaves only the 2 dp stroke visible.
        GradientDrawable d = oval(Color.TRANSPARENT);
        d.setStroke(Utils.dp2px(2), primary(context));
        view.setBackground(d);
    }

    /** ring in the theme colour round a light circle of the same colour */
    public static void SelectedRingCircleColor(Context context, ImageView view) {
        int color = primary(context);
        // Alpha 0x33 is 51 of 255, about 20 %, of the same colour as the ring.
        GradientDrawable d = oval(ColorUtils.setAlphaComponent(color, 0x33));
        d.setStroke(Utils.dp2px(2), color);
        view.setBackground(d);
    }

    /** background of a selected list row: the theme colour, light */
    public static void SelectedViewBackgroundColor(Context context, View view) {
        // The same 0x33 alpha as the ring's fill, drawn as a flat rectangle rather than an oval.
        view.setBackground(new ColorDrawable(ColorUtils.setAlphaComponent(primary(context), 0x33)));
    }
}
