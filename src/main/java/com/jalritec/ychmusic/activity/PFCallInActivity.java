/*
 * Shows an incoming VoIP call screen, lets the user accept or reject it, then swaps to an in-call
 * screen with mute, speaker and a timer until the call is released. Setup reads the caller
 * account, call id, call type and remote tel/nickname entries from the launching Intent, then
 * inflates the ringing layout. Accepting hands the call id to the ECDevice VoIP manager, and a
 * matching onCallAnswered rebuilds the screen as the connected layout. The isConnect flag, cleared
 * by initResourceRefs and set by initCallHold, decides whether hang-up releases or rejects the
 * call and whether closing waits three seconds. releaseCurrCall drops view references, turns mute
 * and loudspeaker back off and restores normal audio mode.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.PFInterface;
import com.jalritec.util.DemoUtils;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.almefen.demo.sqlite.CCPSqliteManager;
import com.almefen.demo.voip.AudioVideoCallActivity;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECVoIPCallManager;

/**
 * VoIP 来电界面
 */
public class PFCallInActivity extends AudioVideoCallActivity implements
        View.OnClickListener ,SeekBar.OnSeekBarChangeListener {

    protected TextView mVtalkNumber; // 接通界面的通话号码或者主被叫号码
    /**
     * Intent whose extras describe the current call; onNewIntent replaces it while ringing,
     * onCallAnswered rereads it, and releaseCurrCall sets it to null.
     */
    Intent currIntent;

    /**
     * Prefixes matched with startsWith against the "com.ccp.phone.remote" entries, so any entry
     * beginning with "tel" or "nickname" matches.
     */
    private static final String KEY_NAME = "nickname";
    private static final String KEY_TEL = "tel";
    private static final int REQUEST_CODE_VOIP_CALL = 120;
    private static final int REQUEST_CODE_CALL_TRANSFER = 130;
    private TextView mVtalkName; // 接通界面的通话名称
    private ImageButton mCameraSwitch;
    private EditText mDmfInput;
    private LinearLayout mDiaerpad;
    private boolean isDialerShow = false;
    private Button mVHangUp; // 通话界面的挂断按钮
    private Button mVideoStop;
    private Button mVideoBegin;
    private Chronometer mChronometer; // 通话界面的计时Chronometer

    private TextView mCallStatus; // 呼叫状态显示
    private TextView mCallStateTips; // 通话状态提示
    /**
     * Source dimensions whose ratio doResizeView applies to keep the video proportions when its
     * width changes.
     */
    private int mWidth;
    private int mHeight;
    private FrameLayout mVideoLayout;
    private ImageView mVideoIcon;
    private RelativeLayout mVideoTipsLy;
    private TextView mVideoTopTips;

    private SurfaceView mVideoView;
    private String mNickName;
    private String mPhoneNumber;
    private String mVoipAccount;
    private InstrumentedDraweeView mPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Marks the call as incoming before any other setup runs.
        isIncomingCall = true;
        initProwerManager();
        enterIncallMode(); // 初始化声音
        // initialize must run before initResourceRefs because setDisplayNameNumber reads the
        // caller fields it fills.
        currIntent = getIntent();
        initialize(currIntent);
        initResourceRefs();
        registerReceiver(new String[]{"com.almefen.demo.INTENT_P2P_ENABLED"});
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new Intent replaces the call only while still ringing; once connected it is ignored.
        if (!isConnect) {
            if (getCallHandler() != null) {
                // Cancels any delayed finish so the screen is not closed under the newly arriving
                // call.
                getCallHandler().removeCallbacks(finish);
            }
            // Passing false keeps the call handler, which the new call still needs.
            releaseCurrCall(false);
            currIntent = intent;
            initialize(currIntent);
            initResourceRefs();
        }
    }

    private void initResourceRefs() {

        // The ringing layout always starts disconnected, so hang-up here means reject.
        isConnect = false;
        setContentView(R.layout.layout_callin);

        mVtalkName = (TextView) findViewById(R.id.layout_callin_name);
        mVtalkNumber = (TextView) findViewById(R.id.layout_callin_number);
        mPhoto = (InstrumentedDraweeView)findViewById(R.id.layout_callin_photo);
        ((Button) findViewById(R.id.layout_callin_cancel))
                .setOnClickListener(this);
        ((Button) findViewById(R.id.layout_callin_accept))
                .setOnClickListener(this);

        setDisplayNameNumber();

    }

    private void setDisplayNameNumber() {
        // Voice calls resolve a nickname from the VoIP account and may load a portrait; other call
        // types show the raw phone number and name.
        if (mCallType == ECVoIPCallManager.CallType.VOICE) {
            if (!TextUtils.isEmpty(mVoipAccount)) {
                if (TextUtils.isEmpty(mNickName)) {
                    // Falls back to the local database nickname only when the remote entries
                    // supplied none; "未知用户" is the last resort.
                    mNickName = CCPSqliteManager.getInstance().queryNicknameOfVoip(mVoipAccount);
                }

                if (TextUtils.isEmpty(mNickName)) {
                    mNickName = "未知用户";
                }
                // In the voice branch the nickname is written into the number field, not the name
                // field.
                mVtalkNumber.setText(mNickName);
                int pid = CCPSqliteManager.getInstance().queryPortraitOfVoip(mVoipAccount);
                Log.i("Calling","name:"+mVoipAccount + "pid:"+pid);
                // A portrait is fetched only for a positive id; the normal photo dimension is used
                // for both width and height of the requested image.
                if (pid > 0) {
                    InstrumentedDraweeView headicon = mPhoto;
                    int size = (int)getResources().getDimension(R.dimen.photo_vactor_size_normal);
                    String strurl = PFInterface.imageAttachmentUrl(pid, new PFInterface.Size(size,size));
                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(strurl)).build();

                    // Passing the old controller lets Fresco reuse it, and the view's own listener
                    // stays attached.
                    PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(headicon.getController());
                    builder.setControllerListener(headicon.getListener());
                    DraweeController controller = builder.setAutoPlayAnimations(true).build();
                    headicon.setController(controller);

                }
            }
        } else {
            if (!TextUtils.isEmpty(mPhoneNumber)) {
                mVtalkNumber.setText(mPhoneNumber);
                Log.d("CCP_Helper", "[CallInActivity] mPhoneNumber " + mPhoneNumber);
            }
            if (!TextUtils.isEmpty(mNickName)) {
                mVtalkName.setText(mNickName);
                Log.d("CCP_Helper", "[CallInActivity] VtalkName" + mVtalkName);
            } else {
                mVtalkName.setText("未知用户");
            }
        }
    }

    /**
     * 从 Intent 中读取来电参数
     *
     * @param intent
     */
    private void initialize(Intent intent) {
        Bundle args = intent.getExtras();
        // Without extras there is no call to show, so the screen closes.
        if (args == null) {
            finish();
            return;
        }

        mVoipAccount = args.getString("com.ccp.phone.caller");
        mCurrentCallId = args.getString("com.ccp.phone.callId");
        mCallType = (ECVoIPCallManager.CallType) args.get("com.ccp.phone.call_type");

        // Both the caller account and the call id are required; the call type is read unchecked
        // and may be null.
        if (mVoipAccount == null
                || mCurrentCallId == null) {
            finish();
            return;
        }

        // Each entry is checked against both prefixes; a later matching entry overwrites an
        // earlier one, and the value comes from DemoUtils.getLastwords with "=" as the separator.
        String[] joinArr = args.getStringArray("com.ccp.phone.remote");
        if (joinArr != null && joinArr.length > 0) {
            for (String remoteValue : joinArr) {
                if (remoteValue.startsWith(KEY_TEL)) {
                    mPhoneNumber = DemoUtils.getLastwords(remoteValue, "=");
                } else if (remoteValue.startsWith(KEY_NAME)) {
                    mNickName = DemoUtils.getLastwords(remoteValue, "=");
                }
            }
        }
    }

    /**
     * 初始化接通界面的显示.
     */
    public void initCallHold() {
        Log.d("CCP_Helper", "[CallInActivity] initCallHold.收到呼叫连接，初始化通话界面.");
        // setContentView replaces the whole hierarchy, so every view, including the photo, must be
        // looked up again from the connected layout.
        isConnect = true;
        setContentView(R.layout.layout_call_interface);
        mPhoto = (InstrumentedDraweeView)findViewById(R.id.layout_callin_photo);
        mCallStateTips = (TextView) findViewById(R.id.layout_callin_duration);
        mCallMute = (ImageView) findViewById(R.id.layout_callin_mute);
        mCallHandFree = (ImageView) findViewById(R.id.layout_callin_handfree);
        mVHangUp = (Button) findViewById(R.id.layout_call_reject);
        mVtalkName = (TextView) findViewById(R.id.layout_callin_name);
        mVtalkName.setVisibility(View.INVISIBLE);
        mVtalkNumber = (TextView) findViewById(R.id.layout_callin_number);
        mCallStatus = (TextView) findViewById(R.id.call_status);

        mCallMute.setOnClickListener(this);
        mCallHandFree.setOnClickListener(this);
        mVHangUp.setOnClickListener(this);

        setDisplayNameNumber();

        // Sets up the shared call controls after the views above are bound.
        initCallTools();

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.layout_callin_accept:
                try {
                    // Acceptance needs a ready device helper and a call id; failures are only
                    // logged, and the ringing screen stays up.
                    if (checkeDeviceHelper() && mCurrentCallId != null) {
                        ECDevice.getECVoIPCallManager().acceptCall(mCurrentCallId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d("CCP_Helper", "[CallInActivity] acceptCall...");
                break;
            case R.id.layout_callin_mute:
                // 设置静音
                setMuteUI();
                break;
            case R.id.layout_callin_handfree:
                // 设置免提
                sethandfreeUI();
                break;
            // Reject before answering and hang up after connecting share one handler, which
            // branches on isConnect.
            case R.id.layout_callin_cancel: // 被叫挂断
            case R.id.layout_call_reject: // 拒绝被叫
                doHandUpReleaseCall();
                break;
        }
    }

    /**
     * 挂断电话
     */
    @Override
    protected void doHandUpReleaseCall() {

        // The parent's hang-up handling runs first.
        super.doHandUpReleaseCall();

        try {
            // 挂断电话
            if (isConnect) {
                // A connected call is released and its recording stopped, but the screen stays
                // until onCallReleased drives finishCalling.
                if (checkeDeviceHelper() && mCurrentCallId != null) {
                    ECDevice.getECVoIPCallManager().releaseCall(mCurrentCallId);
                    stopVoiceRecording(mCurrentCallId);
                }
            } else {
                if (checkeDeviceHelper() && mCurrentCallId != null) {
                    // A ringing call is rejected with argument 3 and the screen closes at once.
                    ECDevice.getECVoIPCallManager().rejectCall(mCurrentCallId, 3);
                }
                finish();
            }
            Log.d("CCP_Helper", "[CallInActivity] call stop isConnect: " + isConnect);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // true also drops the call handler, since nothing is posted after destruction.
        releaseCurrCall(true);
        releaseWakeLock();
        super.onDestroy();
    }

    /**
     * 释放当前通话资源.
     *
     * @param isDestroy 是否同时释放通话处理器
     */
    private void releaseCurrCall(boolean isDestroy) {
        currIntent = null;
        // The handler is kept on a new-Intent reset so later delayed posts still work.
        if (getCallHandler() != null && isDestroy) {
            setCallHandler(null);
        }


        // View references are cleared; the next layout inflation binds fresh ones.
        mCallMute = null;
        mCallHandFree = null;
        mVHangUp = null;
        mCallStateTips = null;
        mVtalkName = null;
        mVtalkNumber = null;
        // 释放通话资源
        if (checkeDeviceHelper()) {
            // 关闭静音
            if (isMute) {
                ECDevice.getECVoIPSetupManager().setMute(!isMute);
            }
            // 关闭扬声器
            if (isHandsfree) {
                ECDevice.getECVoIPSetupManager().enableLoudSpeaker(!isHandsfree);
            }
            if (!TextUtils.isEmpty(mCurrentCallId)) {
                stopVoiceRecording(mCurrentCallId);
            }
        }
        mPhoneNumber = null;
        mNickName = null;
        // Audio returns to normal mode whether or not the device helper is ready.
        MusicApplication.shareInstance().setAudioMode(AudioManager.MODE_NORMAL);

    }
    /**
     * Held as a field so the same instance can be posted with a delay and later removed in
     * onNewIntent.
     */
    final Runnable finish = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };
    /**
     * 结束通话
     */
    private void finishCalling() {
        try {

            // A connected call shows "结束通话", stops the timer, disables all three controls and
            // closes after 3000 ms; an unconnected one closes immediately.
            if (isConnect) {

                mChronometer.stop();
                mCallStateTips.setVisibility(View.VISIBLE);
                isConnect = false;
                mChronometer.setVisibility(View.GONE);
                mCallStateTips.setText("结束通话");
                mCallHandFree.setClickable(false);
                mCallMute.setClickable(false);
                mVHangUp.setClickable(false);
                getCallHandler().postDelayed(finish, 3000);
            }else{
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is consumed so the call screen cannot be left that way;
        // repeated events go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 以下是电话状态的监听
    @Override
    protected void onCallAnswered(String callid) {
        super.onCallAnswered(callid);
        Log.d("CCP_Helper", "[CallInActivity] voip on call answered!!");

        // Events for any other call id are ignored.
        if (callid != null && callid.equals(mCurrentCallId)) {

            // Caller fields are rebuilt from currIntent before the connected layout is drawn, so
            // the name and number reappear there.
            initialize(currIntent);
            initCallHold();

            mChronometer = (Chronometer) findViewById(R.id.chronometer);
            // The timer base is the answer moment, so the displayed duration starts at zero.
            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer.setVisibility(View.VISIBLE);
            mChronometer.start();

            if (getCallHandler() != null) {

            }
        }
    }

    @Override
    protected void onCallReleased(String callid) {
        super.onCallReleased(callid);
        Log.d("CCP_Helper", "[CallInActivity] voip on call released!!");

        if (callid != null) {
            try {
                // Only the current call ends this screen; the recording is stopped before the
                // end-of-call display.
                if (callid.equals(mCurrentCallId)) {
                    stopVoiceRecording(callid);
                    finishCalling();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    @Override
    protected void handleNotifyMessage(Message message) {
        super.handleNotifyMessage(message);
        switch (message.what) {
            case 11:
                if (!checkeDeviceHelper()) {
                    return;
                }
                if (!isConnect) {
                }
                break;
            // This message code takes the same hang-up path as the buttons.
            case 8332:
                doHandUpReleaseCall();
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek position is used directly as the new video width in pixels.
        int point = seekBar.getProgress();

        // 按进度调整视频画面大小
        doResizeView(point);
    }

    private void doResizeView(int point) {
        if(mVideoView != null){

            ViewGroup.LayoutParams params = mVideoView.getLayoutParams();
            params.width = point;
            // Height keeps the source ratio: with mWidth 640, mHeight 480 and point 320, height
            // becomes 480*320/640 = 240. Multiplying first keeps precision, and mWidth must be
            // nonzero, since integer division by zero throws.
            params.height = (int)((mHeight * point)/mWidth);
            mVideoView.setLayoutParams(params);

        }
    }
}
