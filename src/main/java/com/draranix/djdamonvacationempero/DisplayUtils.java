package com.draranix.djdamonvacationempero;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that the layout code needs.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * True for the large and extra-large screen size classes of the current configuration.
     */
    static boolean isLargeScreen(Context context) {
        // Only the size bits of screenLayout are kept, because its other bits carry unrelated
        // layout flags.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants rise with size, so this test also takes XLARGE.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The display's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
