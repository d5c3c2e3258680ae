package com.galnovan.stubs;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the Play services availability check on the device: Play services are there and
 * up to date (SUCCESS).
 */
@Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
public class ShadowGoogleApiAvailability {

    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    @Implementation
    public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
