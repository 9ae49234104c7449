/* Stand-in for the WeChat Android SDK (com.tencent.mm.sdk, libammsdk): not served by Maven Central (the
   served opensdk uses other package names). Only the members the app calls; written from the app's calls.
   Sign-in/share: answers as a device with WeChat installed, a request only when a test confirms it; never a payment. */
package com.tencent.mm.sdk.constants;

/** Command types of requests and responses. */
public final class ConstantsAPI {
    public static final int COMMAND_SENDAUTH = 1;
    public static final int COMMAND_SENDMESSAGE_TO_WX = 2;
    public static final int COMMAND_GETMESSAGE_FROM_WX = 3;
    public static final int COMMAND_SHOWMESSAGE_FROM_WX = 4;
    public static final int COMMAND_PAY_BY_WX = 5;

    private ConstantsAPI() {
    }
}
