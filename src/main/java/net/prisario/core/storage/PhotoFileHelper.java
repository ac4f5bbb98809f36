/*
 * Builds the path for a new photo in a PixelSwag folder under the public Pictures directory,
 * creating that folder first when needed. The file name comes from the current time down to the
 * millisecond.
 */
package net.prisario.core.storage;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PhotoFileHelper {
    private static final String FOLDER = "PixelSwag";

    /**
     * A new, uniquely named .jpg file in the app's folder under the public Pictures directory.
     * The folder is made when missing; null when it can't be made.
     */
    public static File getOutputFile() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER);
        // An existing plain file named PixelSwag makes isDirectory false and mkdirs fail, so the
        // caller gets null.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        // Locale.US keeps the digits ASCII whatever the device language.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, "IMG_" + time + ".jpg");
    }
}
