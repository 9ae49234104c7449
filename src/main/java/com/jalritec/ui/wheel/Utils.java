package com.jalritec.ui.wheel;

import android.content.Context;

public class Utils {

    /** dp to px at the context's display density, rounded. */
    public static int dipToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
