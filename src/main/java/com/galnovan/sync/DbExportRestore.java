/*
 * Both directions are plain byte copies through PathUtils.CopyFile. They report failure as false
 * after printing the IOException instead of throwing it. PathUtils.init must have run first so the
 * paths are set.
 */
package com.galnovan.sync;

import com.galnovan.utils.PathUtils;
import com.galnovan.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Copies the live database to DIRECTORY_DATABASE/popdiarydb and back.
 */
public class DbExportRestore {

    private static final String DB_NAME = "popdiarydb";

    public static boolean exportDb() {
        try {
            // The folder is made first because FileOutputStream cannot create a missing parent
            // directory.
            PathUtils.createDirectory(PathUtils.DIRECTORY_DATABASE);
            PathUtils.CopyFile(PathUtils.DATA_DIRECTORY_DATABASE, new File(PathUtils.DIRECTORY_DATABASE + DB_NAME));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Replaces the live database; the helper reopens it on its next use. */
    public static boolean restoreDb() {
        File source = new File(PathUtils.DIRECTORY_DATABASE + DB_NAME);
        // With no exported copy, nothing is closed or overwritten.
        if (!source.exists()) return false;
        try {
            // The open helper is closed before its file is overwritten, so no open connection
            // keeps working on the file being replaced.
            if (Utils.db != null) Utils.db.close();
            PathUtils.CopyFile(source, PathUtils.DATA_DIRECTORY_DATABASE);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
