/* Stand-in for the WeChat Android SDK (com.tencent.mm.sdk, libammsdk): not served by Maven Central (the
   served opensdk uses other package names). Only the members the app calls; written from the app's calls.
   Sign-in/share: answers as a device with WeChat installed (no network): the requests sent are kept, and
   one is answered only when a test confirms it (testConfirm), as WeChat answers a share the user completed
   or a sign-in the user approved; unconfirmed, the user backed out and nothing answers. A payment is never
   answered (PFPayer is the billing stand-in). */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;

/** Makes the WeChat API object of a device with WeChat installed. */
public class WXAPIFactory {
    /** The requests the app sent to WeChat, kept for a test to read. */
    public static final List<BaseReq> testSent = new ArrayList<BaseReq>();

    /**
     * WeChat answers a sent message, as it does when the user has completed the share: it starts the app's
     * wxapi.WXEntryActivity with the response (ERR_OK, the request's transaction). Only a test calls it.
     */
    public static void testConfirm(Context context, BaseReq sent) {
        testConfirm(context, sent, null);
    }

    /**
     * WeChat answers a sign-in (SendAuth) the user approved as the WeChat account named (its unionid): the
     * answer's code is that unionid, which the stand-in server reads as the account (WeChat's own server,
     * which would trade a code for it, cannot be had). Only a test calls it.
     */
    public static void testConfirm(Context context, BaseReq sent, String account) {
        Intent answer = new Intent();
        answer.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
        answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        answer.putExtra("_wxapi_command_type", sent.getType());
        answer.putExtra("_wxapi_baseresp_transaction", sent.transaction);
        answer.putExtra("_wxapi_sendauth_resp_token", account);
        context.startActivity(answer);
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Installed();
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Installed();
    }

    private static class Installed implements IWXAPI {
        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        /** A WeChat that supports the timeline (0x21020001, the first version that does). */
        @Override
        public int getWXAppSupportAPI() {
            return 0x21020001;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            testSent.add(req);
            return true;
        }

        /** Hands the answer to a sent message or sign-in (testConfirm's intent) to the handler's onResp. */
        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            int type = intent.getIntExtra("_wxapi_command_type", 0);
            BaseResp resp;
            if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                resp = new SendMessageToWX.Resp();
            } else if (type == ConstantsAPI.COMMAND_SENDAUTH) {
                resp = new SendAuth.Resp();
                ((SendAuth.Resp) resp).code = intent.getStringExtra("_wxapi_sendauth_resp_token");
            } else {
                return false;
            }
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            resp.transaction = intent.getStringExtra("_wxapi_baseresp_transaction");
            handler.onResp(resp);
            return true;
        }
    }
}
