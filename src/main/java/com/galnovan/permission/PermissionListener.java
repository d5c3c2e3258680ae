/*
 * Callback pair through which PermissionClass reports the outcome of one check().
 */
package com.galnovan.permission;

import java.util.ArrayList;

public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
