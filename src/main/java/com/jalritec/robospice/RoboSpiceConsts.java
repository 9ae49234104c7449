/*
 * Holds process-wide mutable state that the request classes share: the worker thread count, the
 * most recent cookie, a per-URL map of stored Last-Modified values, and device and locale strings
 * read once when the class loads.
 */
package com.jalritec.robospice;

import java.util.HashMap;
import java.util.Locale;

public class RoboSpiceConsts {

    public RoboSpiceConsts(){
        super();
    }

    public static final int DEFAULT_THREAD_COUNT = 10;

    public static String lastModified = "";

    public static String eTag = "";

    public static String ifNoneMatch = "";
    public static String ifModifiedSince = "";
    public static String cookie = "";

    /**
     * Keyed by URL plus "lastModified". The GET request locks on this map itself for both its read
     * and its write.
     */
    public static HashMap<String, String> getRequestMap = new HashMap<String, String>();

    public static String app_version = "1.0";
    public static String device_name = android.os.Build.BRAND + " " + android.os.Build.MODEL;
    public static String os_name = "Android";
    public static String os_version = android.os.Build.VERSION.RELEASE;
    public static String locale = Locale.getDefault().getLanguage();


}
