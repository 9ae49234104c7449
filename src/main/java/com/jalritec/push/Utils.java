package com.jalritec.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Push state kept between runs: whether this device is bound to the push service, and the log of
 * push callbacks (MyPushMessageReceiver appends to logStringCache; PushHelper restores and saves it).
 */
public class Utils {

    private static final String PREFS_NAME = "baidu_push";
    private static final String KEY_BIND = "bind_flag";
    private static final String KEY_LOG_TEXT = "log_text";

    /** The push log of this run, one timestamped line per callback. */
    public static String logStringCache = "";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** True once a bind succeeded and no unbind followed. */
    public static boolean hasBind(Context context) {
        return prefs(context).getBoolean(KEY_BIND, false);
    }

    public static void setBind(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_BIND, flag).commit();
    }

    /** The push log saved by setLogText, or "" if none. */
    public static String getLogText(Context context) {
        return prefs(context).getString(KEY_LOG_TEXT, "");
    }

    public static void setLogText(Context context, String text) {
        prefs(context).edit().putString(KEY_LOG_TEXT, text).commit();
    }

    /** The tags of a comma-separated list, trimmed, empty ones left out ("a, b,,c" gives a, b, c). */
    public static List<String> getTagsList(String originalText) {
        List<String> tags = new ArrayList<String>();
        if (originalText == null) {
            return tags;
        }
        for (String tag : originalText.split(",")) {
            String trimmed = tag.trim();
            if (trimmed.length() > 0) {
                tags.add(trimmed);
            }
        }
        return tags;
    }
}
