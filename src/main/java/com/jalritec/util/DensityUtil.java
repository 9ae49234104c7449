package com.jalritec.util;

import android.content.Context;

/** dp to px conversion and the screen width, from the context's display metrics. */
public class DensityUtil {

    /** Rounds to the nearest pixel, e.g. 10 dp at density 2.0 gives 20 px. */
    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
