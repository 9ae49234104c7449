/*
 * Shows the signed-in user's invite code and an HTML description loaded from the server, lets the
 * user redeem someone else's code, and shares an invite message, optionally with a picture.
 * Shortly after startup a pull-to-refresh runs `loadCode`, whose GET response `onRequestSuccess`
 * stores in the `code`, `description` and `shareDescription` fields before `freshData` redraws the
 * views. Redeeming posts the typed code through `verifyCode`, and the two kinds of request are
 * told apart by their tags in the shared success and failure callbacks. Sharing goes from
 * `onShare` through `downloadPicture`, which may download on a worker thread, then to the
 * `handler`, which opens the chooser in `startChooser`.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFClassicRefreshHeader;
import com.jalritec.common.PFHeader;
import com.jalritec.player.PTTJDownLoadUtil;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.File;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

public class PFInviteActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface{
    private PFHeader mHeader;
    private TextView inviteCodeText;
    private EditText codeInput;
    private HtmlView descriptionView;
    private PtrFrameLayout ptrFrameLayout;

    /**
     * Set only from a successful `freshRequestTag` response; an empty `shareDescription` makes the
     * share button do nothing.
     */
    private String code;
    private String description;
    private String shareDescription;
    private ScrollView mScrollLayout;

    /**
     * When non-empty, the share attaches a cached JPEG whose file name in the app files directory
     * is the MD5 of this URL plus ".jpg".
     */
    String picUrl = null;


    /**
     * Created as a field on the UI thread with the default looper, so messages sent from the
     * download thread are handled there. Message 0 opens the share chooser, while any other
     * message, such as 1 after a failed download, only closes the dialog.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message closes the loading dialog that `downloadPicture` opened, whether or
            // not sharing goes ahead.
            dismissLoadingDialog();
            switch (msg.what) {
                case 0:
                    startChooser(shareDescription);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfinvite);

        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeader = (PFHeader) findViewById(R.id.chat_header);
        mHeader.setDefaultTitle("邀请朋友","");

        inviteCodeText = (TextView)findViewById(R.id.invite_code);
        codeInput = (EditText)findViewById(R.id.code_input);
        descriptionView = (HtmlView)findViewById(R.id.description);
        mScrollLayout = (ScrollView) findViewById(R.id.scroll);
        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.invite_ptr_frame);
        // Keeps horizontal swipes from starting a pull.
        ptrFrameLayout.disableWhenHorizontalMove(true);
        PFClassicRefreshHeader header = new PFClassicRefreshHeader(this);
        // The header is registered as both the view and a UI handler so that it receives pull and
        // refresh state changes.
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);
    }

    @Override
    protected void initEvents() {
        mHeader.setListener(this);
        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
                                             View header) {
                // Checks the scroll view rather than the `content` argument, so a pull starts only
                // when that scroll view is at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mScrollLayout, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadCode();                
            }
        });
        // Starts the first load automatically: `autoRefresh` leads to `onRefreshBegin` and so to
        // `loadCode`.
        ptrFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                ptrFrameLayout.autoRefresh(true);
            }
        },300);
    }

    private void freshData(){
        // Empty values leave the previous text in place, so a response with an empty code does not
        // clear what is already shown.
        if(!TextUtils.isEmpty(code)){
            inviteCodeText.setText(code);
        }

        if(!TextUtils.isEmpty(description)){
            // The server text holds HTML entities; unescaping first lets `HtmlView` render the
            // real markup inside a wrapping div.
            String tem =  StringEscapeUtils.unescapeHtml4(description.toString());
            descriptionView.loadHtml("<div>"+tem+"</div>");
        }
    }

    private void loadCode(){
        String uri = PFInterface.inviteUrl(AccountInfoManager.sharedManager().loginUserId());
        // The response comes back to this activity's callbacks, where the tag "freshRequestTag"
        // marks it as an invite-info load.
        RoboSpiceManager.getInstance().startGetRequest(this,
                uri,
                74,
                "freshRequestTag",
                0,
                this);
    }

    private void verifyCode(String code){
        // The assertion is only a check; `onVerify` is the caller that actually filters out empty
        // input.
        assert !TextUtils.isEmpty(code);

        String uri = PFInterface.inviteRedeemUrl();
        JSONObject obj = new JSONObject();
        try{
            obj.put("userId",AccountInfoManager.sharedManager().loginUserId());
            obj.put("code", code);
        }catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The dialog is closed by `onRequestSuccess` when the redeem succeeds, or by
        // `onRequestFailed`.
        showLoadingDialog("处理中...");

        RoboSpiceManager.getInstance().startPostRequest(this,
                uri,
                obj.toString(),
                "loadRequestTag",
                this);
    }

    public void onVerify(View convertView){
        // Empty input is ignored with no feedback.
        if(!TextUtils.isEmpty(codeInput.getText())){
            verifyCode(codeInput.getText().toString());
        }
    }

    //邀请分享
    public void onShare(View convertView) {
        // Before the first successful refresh `shareDescription` is empty, so tapping share does
        // nothing.
        if(!TextUtils.isEmpty(shareDescription)){
            downloadPicture();
        }
    }

    //开始弹框
    private void startChooser(String msg) {
        assert !TextUtils.isEmpty(msg);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (!TextUtils.isEmpty(picUrl)) {
            intent.setType("image/*");
            File f = MusicApplication.shareInstance().getFileStreamPath(PTTJDownLoadUtil.MD5Encode(picUrl) + ".jpg");
            Uri cameraUri = Uri.fromFile(new File(f.getAbsolutePath()));
            intent.putExtra(Intent.EXTRA_STREAM, cameraUri);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, "邀请朋友");
        intent.putExtra(Intent.EXTRA_TITLE, "邀请朋友");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        intent.putExtra("sms_body", msg);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, "邀请朋友"));
    }

    public void downloadPicture() {
        showLoadingDialog("加载中...");
        final String url = picUrl;
        // With no picture URL, or when the MD5-named file already exists, message 0 is posted at
        // once; otherwise the file is downloaded on a new thread.
        if (TextUtils.isEmpty(url) || PTTJDownLoadUtil.fileexits(
                MusicApplication.shareInstance().getFileStreamPath(PTTJDownLoadUtil.MD5Encode(url) + ".jpg")
                        .getAbsolutePath())) {
            handler.sendEmptyMessage(0);
        } else {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    PTTJDownLoadUtil downloadUtil = new PTTJDownLoadUtil(MusicApplication.shareInstance());
                    if (downloadUtil.downFiletoDecive(url, PTTJDownLoadUtil.MD5Encode(url) + ".jpg")) {
                        handler.sendEmptyMessage(0);
                    } else {
                        // A failed download sends message 1, which closes the dialog without
                        // sharing.
                        handler.sendEmptyMessage(1);
                    }
                }
            }).start();
        }
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {

    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String value, String URIString) {
        try{
            JSONObject result = new JSONObject(value);
            // A missing `errorCode` throws `JSONException` and is treated as a failure below.
            int error = result.getInt("errorCode");

            if(error == 0){
                // Tags are compared ignoring case; a response with any other tag is dropped
                // silently.
                if(request.getTag().equalsIgnoreCase("freshRequestTag")){
                    code = result.getString("code");
                    description = result.getString("description");
                    shareDescription = result.getString("shareDescription");

                    freshData();

                    // Pre-cached responses update the views but leave the pull header's state
                    // alone.
                    if(!request.isPreCache()){
                        ptrFrameLayout.refreshComplete();
                    }
                }else if(request.getTag().equalsIgnoreCase("loadRequestTag")){
                    dismissLoadingDialog();
                    showAlertDialog("提示","兑换成功");
                }
            }else{
                // Any non-zero `errorCode` takes the failure path, so the dialog closes and no
                // message is shown.
                onRequestFailed(request,URIString);
            }
        }catch (JSONException e){
            e.printStackTrace();

            onRequestFailed(request,URIString);
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String URIString) {
        // Posted to the UI thread so the dialog is dismissed there whatever thread reports the
        // failure. A failed refresh also ends the pull header's refreshing state.
        final boolean endRefresh = !request.isPreCache()
                && "freshRequestTag".equalsIgnoreCase(request.getTag());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                if (endRefresh) {
                    ptrFrameLayout.refreshComplete();
                }
            }
        });
    }
}
