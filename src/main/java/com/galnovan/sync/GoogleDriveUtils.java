/*
 * Abstract with a private constructor, so it is never instantiated; it only gives the inherited
 * statics another name.
 */
package com.galnovan.sync;

/**
 * Holds no Drive client of its own: GoogleDriveUtils.mService is the static SyncActivity.mService
 * it inherits, so the three names (SyncActivity, POPdiary, GoogleDriveUtils) are one client.
 */
public abstract class GoogleDriveUtils extends SyncActivity {

    private GoogleDriveUtils() {
    }
}
