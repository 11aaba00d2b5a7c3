/*
 * Classifies the device screen either by its smallest width in density-independent pixels or by
 * the configuration's screen-size bucket.
 */
package com.valvalia.altizure.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

public class ScreenSizeUtil {

    /**
     * Taking the smaller side keeps the result the same after rotation; for example, 1080 by 1920
     * pixels at density 3.0 gives 360 by 640 dp, so the result is 360.
     */
    private static float smallestWidthInDP(@NonNull Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float heightDP = displayMetrics.heightPixels / displayMetrics.density;
        float widthDP = displayMetrics.widthPixels / displayMetrics.density;
        return Math.min(widthDP, heightDP);
    }

    public static boolean sw600dp(@NonNull Context context) {
        // The test is inclusive, so exactly 600 dp returns true; the same holds for 720
        // below.
        return smallestWidthInDP(context) >= 600;
    }

    public static boolean sw720dp(@NonNull Context context) {
        return smallestWidthInDP(context) >= 720;
    }
    public static boolean isLarge (@NonNull Context context){
        // Masks out only the size bits of screenLayout; LARGE and XLARGE count as large, while
        // SMALL, NORMAL and UNDEFINED do not.
        int screenSize=context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return  screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
}
