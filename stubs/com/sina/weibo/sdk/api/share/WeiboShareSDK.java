/* Stand-in for the Sina Weibo Android SDK (com.sina.weibo.sdk): not served by Maven Central.
   Only the members the app calls; written from the app's calls. Sign-in/share: answers as a device
   with the Weibo app whose user approves a request only when a test confirms it (SsoHandler.testConfirm
   names the Weibo account, WeiboShareSDK.testConfirm answers a share); no network. */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Share through the Weibo app, which is installed here. A sent message is answered (to the activity
 * that sent it, as the Weibo app answers a share its user completed) only when a test confirms it.
 */
public class WeiboShareSDK {
    /** The requests the app sent to the Weibo app, kept for a test to read. */
    public static final List<SendMultiMessageToWeiboRequest> testSent =
            new ArrayList<SendMultiMessageToWeiboRequest>();
    private static final Map<SendMultiMessageToWeiboRequest, ComponentName> senders =
            new HashMap<SendMultiMessageToWeiboRequest, ComponentName>();

    /**
     * The Weibo app's user completed the sent share: it starts the activity that sent it with the
     * response (action ACTION_SDK_REQ_ACTIVITY, errCode 0). Only a test calls it.
     */
    public static void testConfirm(Context context, SendMultiMessageToWeiboRequest sent) {
        Intent answer = new Intent("com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY");
        answer.setComponent(senders.get(sent));
        answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        answer.putExtra("_weibo_resp_errcode", 0);
        context.startActivity(answer);
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new WeiboApp();
    }

    private static class WeiboApp implements IWeiboShareAPI {
        @Override
        public boolean isWeiboAppInstalled() {
            return true;
        }

        @Override
        public boolean registerApp() {
            return true;
        }

        @Override
        public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
            testSent.add(request);
            senders.put(request, activity.getComponentName());
            return true;
        }

        /** Hands the Weibo app's answer to a sent share (testConfirm's intent) to the handler. */
        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            if (!intent.hasExtra("_weibo_resp_errcode")) {
                return false;
            }
            BaseResponse response = new BaseResponse();
            response.errCode = intent.getIntExtra("_weibo_resp_errcode", -1);
            handler.onResponse(response);
            return true;
        }
    }
}
