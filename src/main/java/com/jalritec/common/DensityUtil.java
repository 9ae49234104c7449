package com.jalritec.common;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen's density, read once from a context's display metrics: constructing one records it
 * for the static getter.
 */
public class DensityUtil {

    private static int dmDensityDpi = DisplayMetrics.DENSITY_DEFAULT;

    public DensityUtil(Context context) {
        dmDensityDpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    /** The screen's dots per inch (160 at mdpi, 480 at xxhdpi). */
    public static int getDmDensityDpi() {
        return dmDensityDpi;
    }
}
