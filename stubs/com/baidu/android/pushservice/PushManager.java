/* Stand-in for the Baidu Push SDK (com.baidu.android.pushservice / com.baidu.frontia): not served by Maven
   Central. Only the members the app calls; written from the app's calls. There is no push service or
   push server here: startWork only records that work was asked for, and no bind result or message comes
   by itself. A test delivers them as the push service would, by a broadcast to the app's own push
   receiver (declared in the manifest for the actions below): testDeliverBind, testDeliverMessage,
   testDeliverNotificationClick. */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.List;

public class PushManager {
    /** The broadcasts the push service sends to the app's receiver (FrontiaPushMessageReceiver). */
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
    public static final String ACTION_NOTIFICATION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";

    private static final String EXTRA_METHOD = "method";
    private static final String METHOD_BIND = "method_bind";
    private static final String EXTRA_ERROR_CODE = "error_msg";
    private static final String EXTRA_APP_ID = "appid";
    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_CHANNEL_ID = "channel_id";
    private static final String EXTRA_REQUEST_ID = "request_id";
    private static final String EXTRA_MESSAGE = "message_string";
    private static final String EXTRA_CUSTOM_CONTENT = "extra_extra_custom_content";
    private static final String EXTRA_NOTIFICATION_TITLE = "notification_title";
    private static final String EXTRA_NOTIFICATION_CONTENT = "notification_content";

    private static String sApiKey;
    private static int sRequestCount;

    /** Asks the push service to bind this device; the result would come later as a bind broadcast. */
    public static void startWork(Context context, int loginType, String apiKey) {
        sApiKey = apiKey;
    }

    /** Location-based push: nothing to switch on without the service. */
    public static void enableLbs(Context context) {
    }

    /** Tags live on the push server, which is not here: no answer follows. */
    public static void setTags(Context context, List<String> tags) {
    }

    public static void delTags(Context context, List<String> tags) {
    }

    /** Test hook: whether the app has asked for push work (startWork) in this process. */
    public static boolean testIsWorkStarted() {
        return sApiKey != null;
    }

    /** Test hook: the push service answers startWork (errorCode 0: bound). */
    public static void testDeliverBind(Context context, int errorCode, String appid, String userId,
            String channelId) {
        Intent intent = newBroadcast(context, ACTION_RECEIVE);
        intent.putExtra(EXTRA_METHOD, METHOD_BIND);
        intent.putExtra(EXTRA_ERROR_CODE, errorCode);
        intent.putExtra(EXTRA_APP_ID, errorCode == 0 ? appid : null);
        intent.putExtra(EXTRA_USER_ID, errorCode == 0 ? userId : null);
        intent.putExtra(EXTRA_CHANNEL_ID, errorCode == 0 ? channelId : null);
        context.sendBroadcast(intent);
    }

    /** Test hook: a pass-through message arrives (customContent: null or a JSON string). */
    public static void testDeliverMessage(Context context, String message, String customContent) {
        Intent intent = newBroadcast(context, ACTION_MESSAGE);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_CUSTOM_CONTENT, customContent);
        context.sendBroadcast(intent);
    }

    /** Test hook: the user taps a push notification. */
    public static void testDeliverNotificationClick(Context context, String title, String description,
            String customContent) {
        Intent intent = newBroadcast(context, ACTION_NOTIFICATION_CLICK);
        intent.putExtra(EXTRA_NOTIFICATION_TITLE, title);
        intent.putExtra(EXTRA_NOTIFICATION_CONTENT, description);
        intent.putExtra(EXTRA_CUSTOM_CONTENT, customContent);
        context.sendBroadcast(intent);
    }

    private static Intent newBroadcast(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REQUEST_ID, String.valueOf(++sRequestCount));
        return intent;
    }
}
