/*
 * Checks a set of runtime permissions and asks the user only for the ones not yet held. check()
 * first filters the permissions through ContextCompat.checkSelfPermission. If none are missing,
 * the listener hears onPermissionGranted at once. Otherwise a one-shot launcher is registered on
 * the activity's result registry, launched with the missing ones, and unregistered inside its own
 * callback. The listener must be set before check(), and the context must be a ComponentActivity,
 * because check() casts it to one.
 */
package com.galnovan.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Map;

/**
 * Runtime permission request: new PermissionClass(activity).setPermissionListener(l)
 * .setPermissions(...).check(). The listener hears onPermissionGranted when all are held,
 * otherwise onPermissionDenied with the ones refused.
 */
public class PermissionClass {

    /**
     * Counter for the registry keys: each registration takes the next value, so registrations in
     * one process never share a key.
     */
    private static int requestCount = 0;

    private final Context context;
    private PermissionListener listener;
    /**
     * Empty by default, so check() with no permissions set calls onPermissionGranted straight
     * away.
     */
    private String[] permissions = new String[0];

    public PermissionClass(Context context) {
        this.context = context;
    }

    public PermissionClass setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public PermissionClass setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void check() {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Only permissions not yet granted go into missing, so the dialog never asks again for
            // ones already held.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        // A one-element array lets the callback lambda reach the launcher it is registered with,
        // because a plain local could not be assigned after the lambda captures it.
        final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = ((ComponentActivity) context).getActivityResultRegistry().register(
                "PermissionClass" + (++requestCount),
                new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> result) -> {
                    // Unregisters first, so each request leaves no entry behind in the activity's
                    // registry.
                    launcher[0].unregister();
                    ArrayList<String> denied = new ArrayList<>();
                    for (String permission : missing) {
                        // A permission that is missing from the result map, or mapped to false,
                        // counts as denied.
                        if (!Boolean.TRUE.equals(result.get(permission))) denied.add(permission);
                    }
                    if (denied.isEmpty()) listener.onPermissionGranted();
                    else listener.onPermissionDenied(denied);
                });
        launcher[0].launch(missing.toArray(new String[0]));
    }
}
