/*
 * Static helpers that read the configuration and display metrics from a context's resources; the
 * private constructor keeps the class from being instantiated.
 */
package com.velnovex.LaurenDaigleSongOffline;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Facts about the device's screen.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * @return whether the smallest screen width is 600dp or more
     */
    public static boolean isTablet(final Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * @return the display's width held upright, in pixels: the smaller of its width and height
     */
    public static int getScreenWidth(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // On a 1280x800 display this returns 800 in either orientation, so callers get a width
        // that does not change on rotation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
