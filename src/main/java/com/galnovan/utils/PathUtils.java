/*
 * init builds every folder path under the app's external files directory, points
 * DATA_DIRECTORY_DATABASE at the live database and creates the folders. Every other member reads
 * these static fields, so init must run first or they stay null. The remaining methods are small
 * file helpers and forwards to HolidayUtils.
 */
package com.galnovan.utils;

import android.content.Context;
import android.text.TextUtils;

import com.galnovan.sqlite.table.Diary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's storage folders (each path ends with "/") and small file helpers.
 */
public class PathUtils {

    public static String DIRECTORY_ROUTE;
    public static String DIRECTORY_PHOTO;
    public static String DIRECTORY_VIDEO;
    public static String DIRECTORY_AUDIO;
    public static String DIRECTORY_FILE;
    public static String DIRECTORY_FONT;
    public static String DIRECTORY_DATABASE;
    public static String DIRECTORY_TEMP;
    public static String DIRECTORY_THUMB;
    // the splash editor's name of the thumbnail folder: the same folder the launcher reads
    public static String DIRECTORY_THUMB_1;
    public static String DIRECTORY_BACKUP;
    public static String DIRECTORY_CACHE;
    // the live database file
    public static File DATA_DIRECTORY_DATABASE;

    // weekday names {ko, ja, en}, Sunday first
    public static final String[][] Week = HolidayUtils.Week;

    public static void init(Context context) {
        // Each path ends in "/", so callers append a file name directly, as DbExportRestore does.
        String base = context.getExternalFilesDir(null) + "/";
        DIRECTORY_ROUTE = base + "route/";
        DIRECTORY_PHOTO = base + "photo/";
        DIRECTORY_VIDEO = base + "video/";
        DIRECTORY_AUDIO = base + "audio/";
        DIRECTORY_FILE = base + "file/";
        DIRECTORY_FONT = base + "font/";
        DIRECTORY_DATABASE = base + "database/";
        DIRECTORY_TEMP = base + "temp/";
        DIRECTORY_THUMB = base + "thumb/";
        DIRECTORY_THUMB_1 = DIRECTORY_THUMB;
        DIRECTORY_BACKUP = base + "backup/";
        DIRECTORY_CACHE = base + "cache/";
        // The database path comes from the system's database folder, not the external base, so
        // export and restore copy between the two locations.
        DATA_DIRECTORY_DATABASE = context.getDatabasePath("popdiarydb");
        // the folders are the app's own, so they need no permission
        CreateFolder();
    }

    public static void CreateFolder() {
        // DIRECTORY_THUMB_1 is left out because it is the same string as DIRECTORY_THUMB.
        String[] dirs = {DIRECTORY_ROUTE, DIRECTORY_PHOTO, DIRECTORY_VIDEO, DIRECTORY_AUDIO, DIRECTORY_FILE,
                DIRECTORY_FONT, DIRECTORY_DATABASE, DIRECTORY_TEMP, DIRECTORY_THUMB, DIRECTORY_BACKUP, DIRECTORY_CACHE};
        for (String dir : dirs) createDirectory(dir);
    }

    public static File createDirectory(String path) {
        File dir = new File(path);
        // The mkdirs result is ignored: the File is returned whether or not the folder now exists.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    public static void CopyFile(File src, File dst) throws IOException {
        // The destination is created or truncated as its stream opens, and its folder must already
        // exist. Both streams close on every path, even when a read or a write throws.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB blocks; read returns -1 only at end of file, and a short read writes
            // just that many bytes.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    public static void DeleteFile(String path) {
        File file = new File(path);
        // A missing file is passed over, and the delete result is not reported.
        if (file.exists()) file.delete();
    }

    /** file name of the diary's first photograph, or "" */
    public static String getPrimaryPath(Diary diary) {
        // Slots are checked in order from 01 to 11, so a diary whose first two slots are empty
        // returns photograph 03.
        String[] photos = {diary.getPhotograph_01(), diary.getPhotograph_02(), diary.getPhotograph_03(),
                diary.getPhotograph_04(), diary.getPhotograph_05(), diary.getPhotograph_06(), diary.getPhotograph_07(),
                diary.getPhotograph_08(), diary.getPhotograph_09(), diary.getPhotograph_10(), diary.getPhotograph_11()};
        for (String photo : photos) {
            // Null and empty slots both count as empty.
            if (!TextUtils.isEmpty(photo)) return photo;
        }
        return "";
    }

    /**
     * These three forward to HolidayUtils unchanged.
     */
    public static String getSolartermCalendar() {
        return HolidayUtils.getSolartermCalendar();
    }

    public static String getSolartermJapan() {
        return HolidayUtils.getSolartermJapan();
    }

    public static String getSolartermDefault() {
        return HolidayUtils.getSolartermDefault();
    }
}
