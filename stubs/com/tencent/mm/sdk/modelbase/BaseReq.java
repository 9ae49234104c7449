/* Stand-in for the WeChat Android SDK (com.tencent.mm.sdk, libammsdk): not served by Maven Central (the
   served opensdk uses other package names). Only the members the app calls; written from the app's calls.
   Sign-in/share/pay: answers as a device without WeChat (nothing is sent, no network). */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();
}
