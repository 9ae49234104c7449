/* Stand-in for the Sina Weibo Android SDK (com.sina.weibo.sdk): not served by Maven Central.
   Only the members the app calls; written from the app's calls. Sign-in/share: answers as a device
   without the Weibo app (nothing is sent, no network). */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** Share through the Weibo app. The Weibo app is never installed here: nothing is sent. */
public class WeiboShareSDK {
    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new NotInstalled();
    }

    private static class NotInstalled implements IWeiboShareAPI {
        @Override
        public boolean isWeiboAppInstalled() {
            return false;
        }

        @Override
        public boolean registerApp() {
            return false;
        }

        @Override
        public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
            return false;
        }

        /** No share was ever sent, so no intent carries a Weibo answer. */
        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            return false;
        }
    }
}
