/*
 * Shares a task link to WeChat or Weibo and reports task progress to the server. The two overrides
 * replace PFShare's sharing steps: the WeChat request carries the current taskId and taskStep in
 * its transaction string, and the Weibo request first checks that the Weibo app is installed.
 * doTask posts the user, task and step to the task URL, shows a loading dialog while the request
 * runs, and calls the optional TaskShareListener when it ends. Call setTaskId and setTaskStep
 * before sharing, because the WeChat path reads them from the fields.
 */
package com.jalritec.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class PFTaskShare extends PFShare {
    /**
     * Read only by the WeChat share path, through getTaskId; doTask takes its own arguments
     * instead.
     */
    private int taskId;
    private int taskStep;

    /**
     * May be null; both request callbacks check for it before use.
     */
    private TaskShareListener listener;

    public int getTaskStep() {
        return taskStep;
    }

    public void setTaskStep(int taskStep) {
        this.taskStep = taskStep;
    }

    /**
     * Replaced by a new instance on each Weibo share, so it holds the API from the latest call.
     */
    public IWeiboShareAPI weiboApi;

    public PFTaskShare(BaseActivity context) {
        super(context);

    }

    @Override
    protected void shareLinkToWechat(boolean timeLine, String urlStr, String descStr, String titleStr, Bitmap iconBitmap) {
        // A new WeChat API object is created and registered on every share rather than kept
        // between calls.
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, null);
        api.registerApp("YOUR_WECHAT_APP_ID");
        WXMediaMessage msg = new WXMediaMessage();

        // On the timeline only the title is shown, so the description goes into the title slot
        // there, and the description itself is left empty. For example, with title "A" and desc
        // "B", the timeline gets title "B" and description "", while a chat gets title "A" and
        // description "B".
        msg.title = timeLine ? descStr : titleStr;
        msg.description = timeLine ? "" : descStr;

        if (iconBitmap != null) {
            msg.setThumbImage(iconBitmap);
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = urlStr;
        msg.mediaObject = webpage;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The task id and step are serialized into the transaction so that the request is tagged
        // with the task being shared. If put fails, the stack trace is printed and whatever the
        // object holds so far is still used.
        JSONObject object = new JSONObject();
        try {
            object.put("taskId", getTaskId());
            object.put("taskStep", getTaskStep());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        req.transaction = buildTransaction("webpage", object.toString());
        req.message = msg;
        // The same flag that picked title and description also picks the scene, which is the
        // timeline or a single chat.
        req.scene = timeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    @Override
    protected void shareLinkToWeibo(String urlStr, String descStr, String titleStr, Bitmap iconBitmap) {

        weiboApi = WeiboShareSDK.createWeiboAPI(mContext, "YOUR_WEIBO_APP_KEY");

        // Without the Weibo app, nothing is sent; instead the user is offered a market page for
        // the app.
        if (!weiboApi.isWeiboAppInstalled()) {
            this.baseActivity.showAlertDialog("提示", "在你的设备中没有找到新浪微博，请确认安装",
                    new OnEnsureListener() {

                        @Override
                        public void ensure(boolean sure) {
                            if (sure) {
                                Uri uri = Uri.parse("market://details?id=com.sina.weibo");
                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                // FLAG_ACTIVITY_NEW_TASK lets the market intent start from a
                                // context that may not be an Activity.
                                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(Intent.createChooser(it, "安装应用"));
                            }
                        }
                    });
        } else {
            weiboApi.registerApp();

            // The image object is attached even when no bitmap is given, in which case it stays
            // unset.
            ImageObject imageobj = new ImageObject();
            if (iconBitmap != null) {
                imageobj.setImageObject(iconBitmap);
            }
            WeiboMultiMessage multmess = new WeiboMultiMessage();

            TextObject textobj = new TextObject();
            textobj.text = descStr + urlStr;
            textobj.title = titleStr;

            multmess.textObject = textobj;
            multmess.imageObject = imageobj;

            SendMultiMessageToWeiboRequest multRequest = new SendMultiMessageToWeiboRequest();
            multRequest.multiMessage = multmess;
            // The current time in milliseconds serves as a transaction id for this single request.
            multRequest.transaction = String.valueOf(System.currentTimeMillis());
            weiboApi.sendRequest(mContext, multRequest);
        }
    }

    /**
     * The posted body is {"userId": logged-in user, "taskId", "taskStep"}, built from the
     * arguments rather than the fields. The loading dialog shown first is dismissed in both
     * callbacks.
     */
    public void doTask(int taskId, int taskStep) {
        baseActivity.showLoadingDialog("请求中");
        String url = PFInterface.taskExecuteUrl();
        JSONObject object = new JSONObject();
        try {
            object.put("userId", AccountInfoManager.sharedManager().loginUserId());
            object.put("taskId", taskId);
            object.put("taskStep", taskStep);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        RoboSpiceManager.getInstance().startPostRequest(mContext, url, object.toString(), "", new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
                // Reloads the user's properties after success, since completing a task step may
                // change them.
                AccountInfoManager.sharedManager().reloadUserProperty();
                baseActivity.dismissLoadingDialog();
                if (listener != null) {
                    listener.OnSeccess();
                }

            }

            @Override
            public void onRequestFailed(RoboSpiceInstance request, String url) {
                baseActivity.dismissLoadingDialog();
                if (listener != null) {
                    listener.Onfailed();
                }

            }
        });
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public TaskShareListener getListener() {
        return listener;
    }

    public void setListener(TaskShareListener listener) {
        this.listener = listener;
    }

    public interface TaskShareListener {

        public void OnSeccess();

        public void Onfailed();
    }

}
