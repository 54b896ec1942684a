package com.Fendetix.familydevlive2019;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts used to lay out the playlist grid.
 */
final class DisplayUtils {
    private DisplayUtils() {
    }

    static boolean isLandscape(final Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The width of the screen in pixels, in its current orientation.
     */
    static int getScreenWidth(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
