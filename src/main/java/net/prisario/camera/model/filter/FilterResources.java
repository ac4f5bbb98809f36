/*
 * Maps a filter number, as kept in FilterSettings, to its string and drawable resource ids. Both
 * arrays are read by the same index with no range check, so a number outside 0..24 throws
 * ArrayIndexOutOfBoundsException. The order is shared with the rows of LOOKS in CameraManager,
 * which hold each filter's colour values, and SwitchGLSurfaceView counts on exactly 25 entries.
 */
package net.prisario.camera.model.filter;

import com.camera.pixel.swag.R;

/**
 * Names and icons of the 25 filters. 0 is the unfiltered original and 1 the beauty filter.
 */
public class FilterResources {
    /**
     * Position n here, in ICONS and in LOOKS describes the same filter, so adding or moving one
     * means changing all three together with FILTER_COUNT.
     */
    private static final int[] NAMES = {
            R.string.filter_original,
            R.string.filter_beauty,
            R.string.filter_mono,
            R.string.filter_sepia,
            R.string.filter_vivid,
            R.string.filter_fade,
            R.string.filter_warm,
            R.string.filter_cool,
            R.string.filter_rose,
            R.string.filter_lime,
            R.string.filter_sky,
            R.string.filter_gold,
            R.string.filter_noir,
            R.string.filter_pop,
            R.string.filter_retro,
            R.string.filter_mint,
            R.string.filter_dusk,
            R.string.filter_dawn,
            R.string.filter_ice,
            R.string.filter_ember,
            R.string.filter_lilac,
            R.string.filter_teal,
            R.string.filter_amber,
            R.string.filter_ocean,
            R.string.filter_film
    };

    private static final int[] ICONS = {
            R.drawable.filter_original,
            R.drawable.filter_beauty,
            R.drawable.filter_mono,
            R.drawable.filter_sepia,
            R.drawable.filter_vivid,
            R.drawable.filter_fade,
            R.drawable.filter_warm,
            R.drawable.filter_cool,
            R.drawable.filter_rose,
            R.drawable.filter_lime,
            R.drawable.filter_sky,
            R.drawable.filter_gold,
            R.drawable.filter_noir,
            R.drawable.filter_pop,
            R.drawable.filter_retro,
            R.drawable.filter_mint,
            R.drawable.filter_dusk,
            R.drawable.filter_dawn,
            R.drawable.filter_ice,
            R.drawable.filter_ember,
            R.drawable.filter_lilac,
            R.drawable.filter_teal,
            R.drawable.filter_amber,
            R.drawable.filter_ocean,
            R.drawable.filter_film
    };

    public static int getNameRes(int filter) {
        return NAMES[filter];
    }

    public static int getIconRes(int filter) {
        return ICONS[filter];
    }
}
