/*
 * Provides static helpers that write a bitmap to a JPEG file and read a stored photo's EXIF
 * rotation.
 */
package com.galnovan.lib.bitmap;

import android.graphics.Bitmap;

import androidx.exifinterface.media.ExifInterface;

import com.galnovan.utils.PathUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap file helpers.
 */
public class BitmapUtils {

    /** writes the bitmap as a JPEG file */
    public static void saveBitmap(Bitmap bitmap, String path) {
        // The stream is closed even on failure; a write error is only printed, so the caller
        // cannot tell the file was not written.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** rotation in degrees (0, 90, 180 or 270) from the EXIF data of the photo of that name in DIRECTORY_PHOTO */
    public static int GetExifOrientation(String photoName) {
        try {
            // A missing or unreadable file gives 0, so the photo is treated as unrotated.
            return new ExifInterface(PathUtils.DIRECTORY_PHOTO + photoName).getRotationDegrees();
        } catch (IOException e) {
            return 0;
        }
    }
}
