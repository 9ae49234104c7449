/* Stand-in for the Sina Weibo Android SDK (com.sina.weibo.sdk): not served by Maven Central.
   Only the members the app calls; written from the app's calls. Sign-in/share: answers as a device
   with the Weibo app whose user approves a request only when a test confirms it (SsoHandler.testConfirm
   names the Weibo account, WeiboShareSDK.testConfirm answers a share); no network. */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.openapi.UsersAPI;

import java.util.UUID;

/** Single sign-on through the Weibo app, which is installed here; its user approves only in a test. */
public class SsoHandler {
    /** The sign-in the Weibo app shows, waiting for its user (a test's confirm); none when backed out. */
    private static WeiboAuthListener waiting;

    private final Activity activity;
    private final AuthInfo authInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public boolean isWeiboAppInstalled() {
        return true;
    }

    /** The Weibo app asks its user to approve the sign-in; it answers only when a test confirms it. */
    public void authorize(WeiboAuthListener listener) {
        waiting = listener;
    }

    /**
     * The Weibo app's user approves the waiting sign-in with this Weibo account: the Weibo service
     * keeps the account and issues it a token, which reaches the app's listener. Only a test calls it.
     */
    public static void testConfirm(String id, String screenName, String gender, String avatar) {
        String token = UUID.randomUUID().toString().replace("-", "");
        UsersAPI.issue(token, id, screenName, gender, avatar);
        Bundle values = new Bundle();
        values.putString("uid", id);
        values.putString("access_token", token);
        values.putString("expires_in", "2592000");
        WeiboAuthListener listener = waiting;
        waiting = null;
        listener.onComplete(values);
    }

    /** The approved sign-in went straight to the listener (testConfirm): no result to deliver here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
