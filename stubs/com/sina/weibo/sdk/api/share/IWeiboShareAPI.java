/* Stand-in for the Sina Weibo Android SDK (com.sina.weibo.sdk): not served by Maven Central.
   Only the members the app calls; written from the app's calls. Sign-in/share: answers as a device
   with the Weibo app whose user approves a request only when a test confirms it (SsoHandler.testConfirm
   names the Weibo account, WeiboShareSDK.testConfirm answers a share); no network. */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboShareAPI {
    boolean isWeiboAppInstalled();

    boolean registerApp();

    boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request);

    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
