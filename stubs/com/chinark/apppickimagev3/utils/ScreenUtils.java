/* Stand-in for ScreenUtils of chinark's image picker (com.chinark.apppickimagev3): not served.
   Only the members the app calls; written from the app's calls. Remembers the screen size. */
package com.chinark.apppickimagev3.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenUtils {

    private static int screenW;

    public static void initScreen(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenW = metrics.widthPixels;
    }

    public static int getScreenW() {
        return screenW;
    }
}
