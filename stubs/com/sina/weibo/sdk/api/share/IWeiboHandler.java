/* Stand-in for the Sina Weibo Android SDK (com.sina.weibo.sdk): not served by Maven Central.
   Only the members the app calls; written from the app's calls. Sign-in/share: answers as a device
   without the Weibo app (nothing is sent, no network). */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
    interface Response {
        void onResponse(BaseResponse baseResp);
    }
}
