/* Stand-in for the Baidu Push SDK (com.baidu.android.pushservice / com.baidu.frontia): not served by Maven
   Central. Only the members the app calls; written from the app's calls. Push does nothing here: no
   binding, no messages. */
package com.baidu.android.pushservice;

import android.content.Context;

import java.util.List;

/** The push service is not running here, so no request is made and no callback follows. */
public class PushManager {
    public static void startWork(Context context, int loginType, String apiKey) {
    }

    public static void enableLbs(Context context) {
    }

    public static void setTags(Context context, List<String> tags) {
    }

    public static void delTags(Context context, List<String> tags) {
    }
}
