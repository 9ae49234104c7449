/*
 * Returns true only when the activity's current resource configuration is landscape. Portrait and
 * any other orientation value give false.
 */
package com.jalritec.util;

import android.app.Activity;
import android.content.res.Configuration;

public class PFActivityUtils {
	public static boolean isScreenLandscape(Activity activity) {
		Configuration mConfiguration = activity.getResources().getConfiguration(); //获取设置的配置信息
		int ori = mConfiguration.orientation; //获取屏幕方向
		if (ori == mConfiguration.ORIENTATION_LANDSCAPE) {
			return true;
		} else if (ori == mConfiguration.ORIENTATION_PORTRAIT) {
			return false;
		} else return false;
	}
}
