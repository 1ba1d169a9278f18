/*
 * Writes a bitmap to a file as JPEG at quality 90 and reports success as a boolean instead of
 * throwing.
 */
package core.graphics.bitmap.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapSaver {

    private BitmapSaver() {
    }

    /**
     * Writes the bitmap to the file as JPEG. False for a null bitmap or a file that can't be
     * written.
     */
    public static boolean save(Bitmap bitmap, File file) {
        if (bitmap == null) {
            return false;
        }
        // Opening the stream creates or empties the file, so a failed compress can leave an empty
        // or partial file behind.
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }
}
