/* Stand-in for the WeChat Android SDK (com.tencent.mm.sdk, libammsdk): not served by Maven Central (the
   served opensdk uses other package names). Only the members the app calls; written from the app's calls.
   Sign-in/share: answers as a device with WeChat installed, a request only when a test confirms it; never a payment. */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/** Sign-in with WeChat: the request asks for a scope, the answer carries a code. */
public final class SendAuth {
    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDAUTH;
        }
    }

    public static class Resp extends BaseResp {
        public String code;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDAUTH;
        }
    }
}
