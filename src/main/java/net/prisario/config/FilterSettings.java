/*
 * Holds the current filter and effect choices in static fields shared by the whole process.
 * Writers such as the swipe in SwitchGLSurfaceView change them, and a change shows on the next
 * preview draw. Nothing is range-checked here: filter indexes the 25 rows of LOOKS, and the blur
 * level indexes a two-entry radius table in CameraManager.
 */
package net.prisario.config;

import android.content.Context;

/**
 * The session's current choice, read by CameraManager for the preview and the next photo: filter
 * 0 to 24, vignette on or off, lens blur on or off and its level (0 low, 1 high).
 */
public class FilterSettings {
    /**
     * Must stay in 0..24, or CameraManager throws when it builds the look matrix.
     */
    private static int filter;
    private static boolean vignetteEnabled;
    private static boolean lensBlurEnabled;
    /**
     * Starts at 0, the low level; only setLensBlurLevel changes it.
     */
    private static int lensBlurLevel;

    /**
     * Readies the settings before first use: the unfiltered original with both effects off.
     */
    public static void init(Context context) {
        selectFilter(context, 0, false, false);
    }

    /**
     * Sets the filter and both toggles in one call; the blur level keeps its current value.
     */
    public static void selectFilter(Context context, int filter, boolean vignette, boolean lensBlur) {
        FilterSettings.filter = filter;
        vignetteEnabled = vignette;
        lensBlurEnabled = lensBlur;
    }

    public static int getFilter() {
        return filter;
    }

    public static void setFilter(int filter) {
        FilterSettings.filter = filter;
    }

    public static boolean isVignetteEnabled() {
        return vignetteEnabled;
    }

    public static void setVignetteEnabled(boolean enabled) {
        vignetteEnabled = enabled;
    }

    public static boolean isLensBlurEnabled() {
        return lensBlurEnabled;
    }

    public static void setLensBlurEnabled(boolean enabled) {
        lensBlurEnabled = enabled;
    }

    public static int getLensBlurLevel() {
        return lensBlurLevel;
    }

    public static void setLensBlurLevel(int level) {
        lensBlurLevel = level;
    }
}
