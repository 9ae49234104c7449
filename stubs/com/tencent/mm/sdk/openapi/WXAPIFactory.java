/* Stand-in for the WeChat Android SDK (com.tencent.mm.sdk, libammsdk): not served by Maven Central (the
   served opensdk uses other package names). Only the members the app calls; written from the app's calls.
   Sign-in/share/pay: answers as a device without WeChat (nothing is sent, no network); a sent message is
   answered only when a test confirms it (testConfirm), as WeChat answers a share the user completed. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;

/** Makes the WeChat API object. WeChat is never installed here, so nothing reaches it. */
public class WXAPIFactory {
    /** The requests the app sent (no WeChat takes them), kept for a test to read. */
    public static final List<BaseReq> testSent = new ArrayList<BaseReq>();

    /**
     * WeChat answers a sent message, as it does when the user has completed the share: it starts the app's
     * wxapi.WXEntryActivity with the response (ERR_OK, the request's transaction). Only a test calls it.
     */
    public static void testConfirm(Context context, BaseReq sent) {
        Intent answer = new Intent();
        answer.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
        answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        answer.putExtra("_wxapi_command_type", sent.getType());
        answer.putExtra("_wxapi_baseresp_transaction", sent.transaction);
        context.startActivity(answer);
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new NotInstalled();
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new NotInstalled();
    }

    private static class NotInstalled implements IWXAPI {
        @Override
        public boolean registerApp(String appId) {
            return false;
        }

        @Override
        public boolean isWXAppInstalled() {
            return false;
        }

        /** 0: no WeChat, so no feature (such as the timeline) is supported. */
        @Override
        public int getWXAppSupportAPI() {
            return 0;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            testSent.add(req);
            return false;
        }

        /** Hands the answer to a sent message (testConfirm's intent) to the handler's onResp. */
        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent.getIntExtra("_wxapi_command_type", 0) != ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                return false;
            }
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            resp.transaction = intent.getStringExtra("_wxapi_baseresp_transaction");
            handler.onResp(resp);
            return true;
        }
    }
}
