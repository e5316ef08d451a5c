// Stand-in for the image picker library (com.xzh.imagepicker.utils.Utils): formatting helpers.
package com.xzh.imagepicker.utils;

import java.util.Locale;

public class Utils {
    /** Formats a length in milliseconds as m:ss, or h:mm:ss from one hour up. */
    public static String getVideoDuration(long duration) {
        long seconds = Math.max(0, duration) / 1000;
        long h = seconds / 3600;
        long m = seconds / 60 % 60;
        long s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s);
    }
}
