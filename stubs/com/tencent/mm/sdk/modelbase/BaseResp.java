/* Stand-in for the WeChat Android SDK (com.tencent.mm.sdk, libammsdk): not served by Maven Central (the
   served opensdk uses other package names). Only the members the app calls; written from the app's calls.
   Sign-in/share: answers as a device with WeChat installed, a request only when a test confirms it; never a payment. */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
    public String transaction;

    public abstract int getType();
}
