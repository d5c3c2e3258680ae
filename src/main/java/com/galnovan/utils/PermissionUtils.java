/*
 * Wraps the ContextCompat and ActivityCompat permission calls and picks which permission to test
 * by the running API level. Newer devices check the media permission asked for, or need none for
 * writing. Older ones fall back to WRITE_EXTERNAL_STORAGE.
 */
package com.galnovan.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks.
 */
public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        // Reports only the current grant state and never asks the user.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** READ_MEDIA_* from API 33; below it the storage permission the app asks for instead */
    public static boolean hasMediaPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return hasPermission(context, permission);
        // Below API 33 the permission argument is ignored and only the storage permission is
        // tested.
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** From API 29 the app writes only its own folders and chosen documents, which need no permission. */
    public static boolean hasWritePermission(Context context) {
        // Example: on API 29 this is true without asking; on API 28 it follows the storage grant.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * true when GET_ACCOUNTS is held; otherwise requests it with the request code and returns
     * false (the activity's onRequestPermissionsResult goes on).
     */
    public static boolean checkAccountPermission(Activity activity, int requestCode) {
        // Below API 23 permissions are granted at install, so the check returns true without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !hasPermission(activity, Manifest.permission.GET_ACCOUNTS)) {
            // The request is asynchronous: false means only that the dialog was shown, not that
            // the user refused.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS}, requestCode);
            return false;
        }
        return true;
    }
}
