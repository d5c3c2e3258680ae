package com.galnovan.lib.bitmap;

import android.graphics.Bitmap;

import androidx.exifinterface.media.ExifInterface;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap file helpers.
 */
public class BitmapUtils {

    /** writes the bitmap as a JPEG file */
    public static void saveBitmap(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** rotation of the photo file in degrees (0, 90, 180 or 270) from its EXIF data */
    public static int GetExifOrientation(String path) {
        try {
            return new ExifInterface(path).getRotationDegrees();
        } catch (IOException e) {
            return 0;
        }
    }
}
