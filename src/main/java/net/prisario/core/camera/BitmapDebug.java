/*
 * A process-wide map from key to bitmap. ShowImgActivity reads the key "bitmap"; putting an
 * existing key replaces its bitmap, and an unknown key gives null.
 */
package net.prisario.core.camera;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the photo just taken from the camera screen to the photo screen.
 */
public class BitmapDebug {
    private static final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

    public static void put(String key, Bitmap bitmap) {
        bitmaps.put(key, bitmap);
    }

    public static Bitmap get(String key) {
        return bitmaps.get(key);
    }
}
