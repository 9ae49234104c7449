/*
 * Shows a group's current notice in a popup. The constructor sends a GET for the group's data, and
 * onRequestSuccess parses the reply into the group info and the notice bean. freshNotice then
 * redraws on the UI thread, switching between an empty-state view and a notice view with a title,
 * text and a square image. Tapping the notice opens its link in a web view. noticeBean is the
 * state shared by the network callback, the redraw and the click handler. The listener hears about
 * a load only while the popup is hidden.
 */
package com.jalritec.popupwindow;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.jalritec.api.PFInterface;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.BasePopupWindow;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.activity2.group.PFGroupInfoActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupNoticePopupWindow extends BasePopupWindow implements RoboSpiceInterface {

    private static final String TAG = "GroupNoticePopupWindow";
    /**
     * Group details from the last successful reply; replaced only when that reply has a non-null
     * group object.
     */
    private PFGroupInfoActivity.InfoBean infoBean;

    /**
     * Callbacks for the popup's owner; of these, only onNewNoticeLoaded is invoked in this class,
     * after a successful load.
     */
    public interface GroupNoticeListener{
        void onNoticeReaded(PFGroupInfoActivity.NoticeBean bean);
        void onNewNoticeLoaded(PFGroupInfoActivity.NoticeBean bean);
    }


    private View no_noticeView;
    private View has_noticeView;
    private InstrumentedDraweeView draweeView;
    private EmojiTextView title;
    private EmojiTextView content;
    private BaseActivity activity;
    private int gid;
    /**
     * Last notice parsed from the server; null until a reply carries a notice, and kept rather
     * than cleared when a later reply has none.
     */
    private PFGroupInfoActivity.NoticeBean noticeBean;
    private GroupNoticeListener listener;


    public GroupNoticePopupWindow(BaseActivity context , int gid) {
        super(LayoutInflater.from(context).inflate(R.layout.layout_notice_popup,
                null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.activity = context;
        this.gid = gid;
        // The request starts before the popup is shown, so its reply can arrive at any later time.
        loadNoticeInfo(this.gid);
        setOutsideTouchable(false);
    }

    @Override
    public void initViews() {
        no_noticeView = findViewById(R.id.no_notice);
        has_noticeView = findViewById(R.id.has_notice);
        draweeView = (InstrumentedDraweeView) findViewById(R.id.icon);
         title = (EmojiTextView) findViewById(R.id.title);
         content = (EmojiTextView) findViewById(R.id.content);
        // Draws whatever noticeBean holds right now; while the request is still pending it is
        // null, so the empty-state view appears.
        freshNotice();
    }



    @Override
    public void initEvents() {
        has_noticeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a notice with a non-empty link reacts to taps; any other click is ignored.
                if(noticeBean!=null&& !TextUtils.isEmpty(noticeBean.link)){
                    //点击了Notice
                    Intent intent = WebViewActivity.createActivity(activity, noticeBean.link);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            }
        });
    }

    @Override
    public void init() {

    }

    private void freshNotice() {
        PFGroupInfoActivity.NoticeBean bean = noticeBean;

        if(bean!=null){
            no_noticeView.setVisibility(View.GONE);
            has_noticeView.setVisibility(View.VISIBLE);
            // An empty title or content leaves that text view with its previous value instead of
            // blanking it.
            if(!TextUtils.isEmpty(bean.title))
                title.setText(bean.title);
            if(!TextUtils.isEmpty(bean.content))
                content.setText(bean.content);
            // The attachment is requested square at the photo dimension in pixels; for example, a
            // 48-pixel dimension asks for a 48x48 image.
            int photoW = (int)draweeView.getContext().getResources().getDimension(R.dimen.photo_vactor_size_normal);
            String imgUrl =  PFInterface.imageAttachmentUrl(bean.img,new PFInterface.Size(photoW,photoW));
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imgUrl)).build();
            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().
                    setImageRequest(request).setOldController(draweeView.getController());
            DraweeController con = builder.setControllerListener(
                    draweeView.getListener()).setAutoPlayAnimations(true).build();
            draweeView.setController(con);
        }else{
            no_noticeView.setVisibility(View.VISIBLE);
            has_noticeView.setVisibility(View.GONE);
        }
    }


    public void loadNoticeInfo(final int gid) {
        String url = PFInterface.groupUrl(gid);
        // The tag here must match the string checked in onRequestSuccess, or the reply is not
        // parsed; the popup itself receives the callbacks.
        RoboSpiceManager.getInstance().startGetRequest(null,url,false, "freshRequestTag", 0,this);
    }


    public void setListener(GroupNoticeListener listener) {
        this.listener = listener;
    }


    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String data, String fullUrl) {

        Log.i(TAG,data);

        try {
            JSONObject jsonObject = new JSONObject(data);
            int errorCode = jsonObject.getInt("errorCode");
            if (errorCode == 0) {
                Gson gson = new Gson();
                // A reply with a different tag skips parsing but still reaches the redraw and
                // listener below with the existing noticeBean.
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    // A null group skips both group and notice parsing, so a notice is read only
                    // when a group is present.
                    if (!jsonObject.isNull("group"))
                    {
                        JSONObject group_info = jsonObject.optJSONObject("group");
                        infoBean = gson.fromJson(group_info.toString(), PFGroupInfoActivity.InfoBean.class);

                        if(!jsonObject.isNull("notice")){
                            JSONObject notive_obj = jsonObject.optJSONObject("notice");
                            noticeBean = gson.fromJson(notive_obj.toString(), PFGroupInfoActivity.NoticeBean.class);

                        }
                    }
                }
                // The redraw is posted to the activity's UI thread because freshNotice changes
                // views.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        freshNotice();
                        //通知外界,新的NoticeBean来了
                        if(listener!=null&&!isShowing()){
                            listener.onNewNoticeLoaded(noticeBean);
                        }
                    }
                });
            }else{
                // A non-zero errorCode, like a malformed body, ends in onRequestFailed, which only
                // logs the URL; the views and noticeBean stay as they were.
                onRequestFailed(request,fullUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(request,fullUrl);
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String fullUrl) {
        Log.i(TAG,fullUrl);
    }
}
