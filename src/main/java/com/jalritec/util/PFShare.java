/*
 * Shares a web page to WeChat chat, WeChat timeline or Weibo. A share request starts an HtmlTask
 * that downloads the page with account headers, reads its title and a few meta tags, and loads the
 * share image. Missing share fields fall back to the page's own title and description. When the
 * task finishes the loading dialog is dismissed, then either the chosen target is called or a
 * picker is shown. The last task is kept, and its parsed fields are reused when the same URL is
 * shared again after a successful fetch.
 */
package com.jalritec.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.config.AppUtils;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.IBaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;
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

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PFShare {
    /**
     * Type_Null means no target was chosen, so the finished task shows the picker instead.
     */
    public enum ShareType {
        Type_Null,
        TYPE_WeChat_TALK,
        Type_WeChat_TIMELINE,
        Type_WeiBo,
    }

    /**
     * Used as the context for the share SDKs and intents, while baseActivity shows the dialogs and
     * toasts.
     */
    protected Activity mContext;
    protected IBaseActivity baseActivity;

    /**
     * The most recent fetch; it serves as a one-entry cache keyed by the requested URL.
     */
    private HtmlTask task;

    /**
     * Takes the URL as its only parameter and leaves the parsed values in public fields that
     * PFShare reads after completion.
     */
    class HtmlTask extends AsyncTask<String, Integer, Boolean> {
        public Document doc;
        public String description;
        public String app_share_title;
        public String app_share_description;
        public String app_share_img_link;
        public Bitmap bitmap;
        public ShareType type = ShareType.Type_Null;
        public String url;
        public String urlString;

        public HtmlTask() {
            this.type = ShareType.Type_Null;
        }

        /**
         * The given image is kept unless the page supplies an app-share-img-link meta tag, which
         * replaces it.
         */
        public HtmlTask(Bitmap bitmap) {
            this.type = ShareType.Type_Null;
            this.bitmap = bitmap;
        }

        public HtmlTask(ShareType type) {
            this.type = type;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean ret = false;
            try {
                // The requested URL is stored for the cache check; urlString below holds the final
                // address after redirects and is the one that gets shared.
                url = params[0];

                // Waits at most 5000 ms; ignoring the content type keeps non-HTML responses from
                // failing, and the headers send the app and API identity, a token built from the
                // URL, and the logged-in user's id and token.
                doc = Jsoup.connect(params[0]).timeout(5000)
                        .ignoreContentType(true)
                        .header("X-MEET-API-VERSION", "1.0")
                        .header("X-MEET-APP-ID", "1")
                        .header("X-MEET-API-TOKEN", AppUtils.getAPIToken(url))
                        .header("X-MEET-USER-ID", "" + AccountInfoManager.sharedManager().loginUserId())
                        .header("X-MEET-USER-TOKEN", AccountInfoManager.sharedManager().loginUserToken())
                        .header("User-Agent", AppUtils.getUserAgent())
                        .get();

                Document htmlDocument = Jsoup.parse(doc.toString());
                Element head = htmlDocument.head();
                String title = head.getElementsByTag("title").text();

                Elements elements = head.getElementsByTag("meta");

                urlString = doc.location();
                Log.i("HTML", "urlString = " + urlString);

                // Each meta tag is tested against all four names; if a name repeats, the last tag
                // wins.
                for (Element ele : elements) {
                    if (ele.attr("name").equals("description")) {
                        description = ele.attr("content");
                        Log.i("HTML", description);
                    }

                    if (ele.attr("name").equals("app-share-title")) {
                        app_share_title = ele.attr("content");
                        Log.i("HTML", app_share_title);
                    }

                    if (ele.attr("name").equals("app-share-description")) {
                        app_share_description = ele.attr("content");
                        Log.i("HTML", app_share_description);
                    }

                    if (ele.attr("name").equals("app-share-img-link")) {
                        app_share_img_link = ele.attr("content");

                        ImageLoader imageLoader = ImageLoader.getInstance();
                        if (!imageLoader.isInited()) {
                            imageLoader.init(ImageLoaderConfiguration.createDefault(MusicApplication.shareInstance()));
                        }

                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .showImageForEmptyUri(R.drawable.pic_load_hd)
                                .showImageOnFail(R.drawable.ic_delete)
                                .resetViewBeforeLoading()
                                .cacheOnDisc()
                                .imageScaleType(ImageScaleType.EXACTLY)
                                .bitmapConfig(Bitmap.Config.RGB_565).build();

                        // Loads synchronously on this worker thread, so the image is ready before
                        // onPostExecute shares it.
                        bitmap = imageLoader.loadImageSync(app_share_img_link.toString(), options);

                        Log.i("HTML", app_share_img_link);
                    }
                }

                // A page with a title but no app-share-title meta tag shares under its title; the
                // description falls back in the same way.
                if (TextUtils.isEmpty(app_share_title)) {
                    app_share_title = title;
                }

                if (TextUtils.isEmpty(app_share_description)) {
                    app_share_description = description;
                }

                // Success means only that the page was fetched and parsed; it stays true even when
                // no share meta tags were found.
                ret = true;

            } catch (IOException e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Dismissed before branching because both success and failure end the loading state.
            baseActivity.dismissLoadingDialog();

            if (result) {
                switch (type) {
                    case Type_WeChat_TIMELINE:
                        shareLinkToWechat(true, urlString, app_share_description, app_share_title, bitmap);
                        break;
                    case TYPE_WeChat_TALK:
                        shareLinkToWechat(false, urlString, app_share_description, app_share_title, bitmap);
                        break;
                    case Type_WeiBo:
                        shareLinkToWeibo(urlString, app_share_description, app_share_title, bitmap);
                        break;
                    // Tasks started without a target, and any unknown type, show the picker.
                    case Type_Null:
                        showDialog();
                        break;
                    default:
                        showDialog();
                        break;
                }
            } else {
                // Shown when the page could not be fetched; no cached result is kept for it.
                baseActivity.showCustomToast("加载失败，请重试");
            }
        }

        @Override
        protected void finalize() throws Throwable {
            // Frees the image's pixel memory once the task itself is collected.
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
                System.gc();
            }

            super.finalize();
        }
    }

    public PFShare(BaseActivity context) {
        this.mContext = context;
        this.baseActivity = context;
    }

    /**
     * The activity is taken from the fragment, so the fragment should be attached when this runs.
     */
    public PFShare(BaseFragment fragment) {
        this.baseActivity = fragment;
        this.mContext = fragment.getActivity();
    }

    public void shareLinkUrl(String url) {
        shareLinkUrl(url, (Bitmap) null);
    }

    public void shareLinkUrl(String url, Bitmap bitmap) {
        try {
            // get() on a finished task returns its result at once, which is true only when that
            // fetch succeeded.
            if (task != null && task.getStatus() == AsyncTask.Status.FINISHED && task.get()) {
                if (task.url.equals(url)) {
                    // Same URL as the last successful fetch: the picker reuses the cached fields
                    // without downloading again.
                    showDialog();
                } else {
                    baseActivity.showLoadingDialog("加载中");

                    // A finished task needs no cancelling before it is replaced.
                    task = new HtmlTask(bitmap);
                    task.executeOnExecutor(MusicApplication.FULL_TASK_EXECUTOR, url);
                }
            } else {
                baseActivity.showLoadingDialog("加载中");

                // A running or failed task is cancelled; a cancelled AsyncTask does not run
                // onPostExecute, so its stale result never reaches the user.
                if (task != null) {
                    task.cancel(true);
                }
                task = new HtmlTask(bitmap);
                task.executeOnExecutor(MusicApplication.FULL_TASK_EXECUTOR, url);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the overload above, but sends straight to the given target; with a cached result
     * Type_Null does nothing, while a fresh fetch for Type_Null shows the picker.
     */
    public void shareLinkUrl(String url, ShareType type) {
        try {
            // The cache is used only when the last fetch finished, succeeded and was for this URL.
            if (task != null && task.getStatus() == AsyncTask.Status.FINISHED && task.get() && task.url.equals(url)) {
                switch (type) {
                    case Type_WeChat_TIMELINE:
                        shareLinkToWechat(true, task.urlString, task.app_share_description, task.app_share_title, task.bitmap);
                        break;
                    case TYPE_WeChat_TALK:
                        shareLinkToWechat(false, task.urlString, task.app_share_description, task.app_share_title, task.bitmap);
                        break;
                    case Type_WeiBo:
                        shareLinkToWeibo(task.urlString, task.app_share_description, task.app_share_title, task.bitmap);
                        break;
                    default:
                        break;
                }
            } else {
                baseActivity.showLoadingDialog("加载中");

                if (task != null) {
                    task.cancel(true);
                }
                task = new HtmlTask(type);
                task.executeOnExecutor(MusicApplication.FULL_TASK_EXECUTOR, url);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers two entries, chat at position 0 and timeline at position 1, and reads the current
     * task's fields when one is tapped.
     */
    private void showDialog() {
        int[] imgIds = {R.drawable.icon_weixin_hd, R.drawable.icon_pyquan_hd};
        String[] text = {"微信聊天", "朋友圈",};

        OnItemClickListener itemClickListenler = new OnItemClickListener() {
            @Override
            public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                switch (position) {
                    case 0:
                        shareLinkToWechat(false, task.urlString, task.app_share_description, task.app_share_title, task.bitmap);
                        break;
                    case 1:
                        shareLinkToWechat(true, task.urlString, task.app_share_description, task.app_share_title, task.bitmap);
                        break;

                    default:
                        break;
                }
                dialog.dismiss();
            }
        };

        baseActivity.showDialog(imgIds, text, 2, DialogPlus.Gravity.BOTTOM, true, false, itemClickListenler);
    }

    protected String buildTransaction(final String type, String object) {
        // The time value is the type followed by the current milliseconds, for example "webpage"
        // plus the clock reading, or the bare milliseconds when type is null.
        String ret = (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();

        JSONObject json = new JSONObject();

        try {
            json.put("time", ret);

            // The object key is added only for non-empty input; the callers here pass null, so it
            // is left out.
            if (!TextUtils.isEmpty(object)) {
                json.put("object", object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * b selects the timeline, which is sent with an empty description; false sends to a chat with
     * the description, and the thumbnail is attached only when an image exists.
     */
    protected void shareLinkToWechat(boolean b, String urlString, String app_share_description, String app_share_title, Bitmap bitmap) {
        IWXAPI iwxapi = WXAPIFactory.createWXAPI(mContext, null);
        // The app is registered before sendReq on every call.
        iwxapi.registerApp("YOUR_WECHAT_APP_ID");

        WXMediaMessage wxMediaMessage = new WXMediaMessage();
        wxMediaMessage.title = app_share_title;
        wxMediaMessage.description = b ? "" : app_share_description;
        if (bitmap != null) {
            wxMediaMessage.setThumbImage(bitmap);
        }

        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = urlString;
        wxMediaMessage.mediaObject = webPage;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage", null);
        req.message = wxMediaMessage;
        // The scene constant, not the message, decides where the share goes.
        req.scene = b ? SendMessageToWX.Req.WXSceneTimeline
                : SendMessageToWX.Req.WXSceneSession;
        iwxapi.sendReq(req);
    }

    protected void shareLinkToWeibo(String urlString, String app_share_description, String app_share_title, Bitmap bitmap) {
        IWeiboShareAPI weiboShareAPI = WeiboShareSDK.createWeiboAPI(mContext, "YOUR_WEIBO_APP_KEY");
        // Without the Weibo app the user is asked to install it, and confirming opens its app
        // store page through a chooser.
        if (!weiboShareAPI.isWeiboAppInstalled()) {
            baseActivity.showAlertDialog("提示", "在你的设备中没有找到新浪微博，请确认安装", new OnEnsureListener() {
                @Override
                public void ensure(boolean ensured) {
                    if (ensured) {
                        Uri uri = Uri.parse("market://details?id=com.sina.weibo");
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        // NEW_TASK allows starting the activity even when mContext is not an
                        // activity.
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(Intent.createChooser(it, "安装应用"));
                    }
                }
            });
        } else {
            weiboShareAPI.registerApp();

            ImageObject imageObject = new ImageObject();
            if (bitmap != null) {
                imageObject.setImageObject(bitmap);
            }

            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            TextObject textObject = new TextObject();
            // The text is the description (empty when null) followed directly by the URL with no
            // separator.
            textObject.text = (app_share_description == null ? "" : app_share_description) + urlString;
            textObject.title = app_share_title;
            weiboMessage.textObject = textObject;
            if (bitmap != null) {
                // The image object is attached only when a bitmap exists, so text-only shares
                // carry no empty image.
                weiboMessage.imageObject = imageObject;
            }

            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();// 用transaction唯一标识一个请求
            request.multiMessage = weiboMessage;
            // The current time in milliseconds serves as the request's transaction id.
            request.transaction = String.valueOf(System.currentTimeMillis());

            weiboShareAPI.sendRequest(mContext, request);// 发送请求消息到微博，唤起微博分享界面
        }
    }
}
