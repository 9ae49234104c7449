package com.jalritec.common;

import android.content.Context;
import android.content.res.Resources;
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

    /** dp to px with the device's own display density (callers pass no context), rounded. */
    public static int dip2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
