/*
 * Drives an outgoing voice call on top of AudioVideoCallActivity. onCreate marks the call as
 * outgoing voice, prepares power and in-call mode, reads the callee account and, when one is
 * given, shows the callee and calls makeCall. The SDK then reports progress through the onCall
 * callbacks, each filtered by isCurrentCall so events for other call ids are ignored. A failed
 * makeCall, the hang-up button, release by the other side and a failure event all lead to endCall,
 * which the isCallEnded flag limits to one run and which schedules the finish. onDestroy removes
 * that pending finish, releases a call still open, undoes mute and loudspeaker and restores the
 * normal audio mode.
 */
package com.jalritec.ychmusic.activity;

import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.almefen.demo.sqlite.CCPSqliteManager;
import com.almefen.demo.voip.AudioVideoCallActivity;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.PFInterface;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECVoIPCallManager;

/**
 * VoIP 去电界面
 *
 * Started from the chat screen with the callee's VoIP account in the extra "VoIPInput". It places
 * a voice call through the SDK, shows the call state as the SDK reports it, and closes when the
 * call ends or fails.
 */
public class PFCallOutActivity extends AudioVideoCallActivity implements View.OnClickListener {

    private static final String TAG = "CCP_Helper";

    /**
     * 被叫的 VoIP 账号
     */
    private static final String EXTRA_VOIP_INPUT = "VoIPInput";

    /**
     * How long the end or failure text stays before the screen closes.
     */
    private static final int FINISH_DELAY_MS = 3000;

    /**
     * Read once in onCreate; used to place the call and to look up the callee's nickname and
     * portrait.
     */
    private String mVoipAccount;
    private String mNickName;

    private InstrumentedDraweeView mPhoto;
    private TextView mVtalkName;
    private TextView mVtalkNumber;
    private TextView mCallStatus; // 呼叫状态显示
    private TextView mCallStateTips; // 通话状态提示
    private Button mVHangUp;
    private Chronometer mChronometer;

    /**
     * Set once the call has ended here or on the other side, so the end is handled once.
     */
    private boolean isCallEnded = false;

    /**
     * Kept in one field so onDestroy can remove exactly this posted callback from the call
     * handler.
     */
    private final Runnable finish = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the call as outgoing and voice-only for the base class.
        isIncomingCall = false;
        mCallType = ECVoIPCallManager.CallType.VOICE;
        initProwerManager();
        enterIncallMode();

        mVoipAccount = getIntent().getStringExtra(EXTRA_VOIP_INPUT);
        initResourceRefs();

        // Without an account there is nothing to dial; returning here skips makeCall, so no call
        // is placed.
        if (TextUtils.isEmpty(mVoipAccount)) {
            showCustomToast("呼叫号码不能为空");
            finish();
            return;
        }
        setDisplayNameNumber();
        makeCall();
    }

    private void initResourceRefs() {
        setContentView(R.layout.layout_call_interface);
        mPhoto = (InstrumentedDraweeView) findViewById(R.id.layout_callin_photo);
        mVtalkName = (TextView) findViewById(R.id.layout_callin_name);
        mVtalkNumber = (TextView) findViewById(R.id.layout_callin_number);
        mCallStatus = (TextView) findViewById(R.id.call_status);
        mCallStateTips = (TextView) findViewById(R.id.layout_callin_duration);
        mCallMute = (ImageView) findViewById(R.id.layout_callin_mute);
        mCallHandFree = (ImageView) findViewById(R.id.layout_callin_handfree);
        mVHangUp = (Button) findViewById(R.id.layout_call_reject);
        mChronometer = (Chronometer) findViewById(R.id.chronometer);

        // The name view stays hidden; the nickname is shown in the number view instead.
        mVtalkName.setVisibility(View.INVISIBLE);
        // Timer and tips stay hidden until the call is answered or ends.
        mChronometer.setVisibility(View.GONE);
        mCallStateTips.setVisibility(View.GONE);

        mCallMute.setOnClickListener(this);
        mCallHandFree.setOnClickListener(this);
        mVHangUp.setOnClickListener(this);

        // Mute and hands-free work from the first ring on.
        initCallTools();
    }

    /**
     * Shows the callee's nickname and portrait as the local IM database knows them.
     */
    private void setDisplayNameNumber() {
        mNickName = CCPSqliteManager.getInstance().queryNicknameOfVoip(mVoipAccount);
        if (TextUtils.isEmpty(mNickName)) {
            mNickName = "未知用户";
        }
        mVtalkNumber.setText(mNickName);

        int pid = CCPSqliteManager.getInstance().queryPortraitOfVoip(mVoipAccount);
        // A portrait id of 0 or below means none is stored, so the view is left as the layout set
        // it.
        if (pid > 0) {
            // getDimension gives pixels, so the server is asked for a square image of that many
            // pixels per side.
            int size = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
            String url = PFInterface.imageAttachmentUrl(pid, new PFInterface.Size(size, size));
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build();
            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request).setOldController(mPhoto.getController());
            builder.setControllerListener(mPhoto.getListener());
            DraweeController controller = builder.setAutoPlayAnimations(true).build();
            mPhoto.setController(controller);
        }
    }

    /**
     * 发起语音呼叫
     */
    private void makeCall() {
        mCallStatus.setText("正在呼叫...");
        try {
            // The call is placed only when the device helper check passes and the SDK has a call
            // manager; otherwise mCurrentCallId keeps its previous value and the check below
            // decides.
            if (checkeDeviceHelper() && ECDevice.getECVoIPCallManager() != null) {
                mCurrentCallId = ECDevice.getECVoIPCallManager().makeCall(mCallType, mVoipAccount);
            }
        } catch (Exception e) {
            // An exception from the SDK is only printed; an unset call id then ends the call
            // below.
            e.printStackTrace();
        }
        Log.d(TAG, "[CallOutActivity] makeCall " + mVoipAccount + " callId " + mCurrentCallId);
        // Without a call id the SDK did not place the call, so no call event will follow.
        if (TextUtils.isEmpty(mCurrentCallId)) {
            endCall("呼叫失败，请稍后再试");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_callin_mute:
                // 设置静音
                setMuteUI();
                break;
            case R.id.layout_callin_handfree:
                // 设置免提
                sethandfreeUI();
                break;
            case R.id.layout_call_reject:
                // 主叫挂断
                doHandUpReleaseCall();
                break;
        }
    }

    /**
     * 挂断电话
     */
    @Override
    protected void doHandUpReleaseCall() {
        // super runs first, so the base class does its part even when this call has already ended.
        super.doHandUpReleaseCall();
        if (isCallEnded) {
            return;
        }
        try {
            // Released only when a call id exists; recording for that call is stopped as well.
            if (checkeDeviceHelper() && mCurrentCallId != null && ECDevice.getECVoIPCallManager() != null) {
                ECDevice.getECVoIPCallManager().releaseCall(mCurrentCallId);
                stopVoiceRecording(mCurrentCallId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Example: hanging up while it still rings, with isConnect false, shows 已取消; after the
        // callee answered it shows 结束通话.
        endCall(isConnect ? "结束通话" : "已取消");
    }

    @Override
    protected void onCallProceeding(String callid) {
        super.onCallProceeding(callid);
        // Progress texts are shown only before the call connects, so a late event cannot overwrite
        // 通话中.
        if (isCurrentCall(callid) && !isConnect) {
            mCallStatus.setText("呼叫中...");
        }
    }

    @Override
    protected void onCallAlerting(String callid) {
        super.onCallAlerting(callid);
        if (isCurrentCall(callid) && !isConnect) {
            mCallStatus.setText("等待对方接听...");
        }
    }

    @Override
    protected void onCallAnswered(String callid) {
        super.onCallAnswered(callid);
        if (!isCurrentCall(callid)) {
            return;
        }
        mCallStatus.setText("通话中");
        // The timer starts at 00:00 when the call connects.
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.setVisibility(View.VISIBLE);
        mChronometer.start();
    }

    @Override
    protected void onCallReleased(String callid) {
        super.onCallReleased(callid);
        // Events for another call id are ignored; recording for this call is stopped before the
        // end text is shown.
        if (isCurrentCall(callid)) {
            stopVoiceRecording(callid);
            // 结束通话 after an answered call, 对方已挂断 when the other side ends it before answering.
            endCall(isConnect ? "结束通话" : "对方已挂断");
        }
    }

    @Override
    protected void onMakeCallFailed(String callid, int reason) {
        super.onMakeCallFailed(callid, reason);
        if (isCurrentCall(callid)) {
            endCall(getFailedText(reason));
        }
    }

    private boolean isCurrentCall(String callid) {
        // Null ids never match, so events arriving before makeCall has set an id are ignored.
        return callid != null && callid.equals(mCurrentCallId);
    }

    /**
     * SDK 呼叫失败原因
     */
    private String getFailedText(int reason) {
        // Listed reasons get fixed texts; any other shows its code, e.g. reason 175500 gives
        // 呼叫失败[175500], and 0 gives plain 呼叫失败.
        switch (reason) {
            case 175404:
                return "对方不在线";
            case 175408:
                return "对方无应答";
            case 175486:
                return "对方正忙";
            case 3: // the reason the callee's screen rejects with
            case 175603:
                return "对方拒绝了您的通话";
            default:
                return reason != 0 ? "呼叫失败[" + reason + "]" : "呼叫失败";
        }
    }

    /**
     * Shows why the call ended, disables the controls and closes the screen after a short while.
     */
    private void endCall(String tips) {
        // A second end, e.g. onCallReleased after the user already hung up, returns here, so the
        // texts and the delayed finish happen once.
        if (isCallEnded) {
            return;
        }
        isCallEnded = true;
        // Cleared so any code reading isConnect afterwards sees no connected call.
        isConnect = false;
        mChronometer.stop();
        mCallStatus.setText(tips);
        mCallStateTips.setText(tips);
        mCallStateTips.setVisibility(View.VISIBLE);
        // The controls stop taking taps during the wait before the screen closes.
        mCallMute.setClickable(false);
        mCallHandFree.setClickable(false);
        mVHangUp.setClickable(false);
        // Without a call handler there is nothing to post to, so the screen closes at once.
        if (getCallHandler() != null) {
            getCallHandler().postDelayed(finish, FINISH_DELAY_MS);
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A single back press does not leave a running call; the hang-up button does.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // A held back key, with a repeat count above 0, falls through to the default handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Drops a finish still pending from endCall, since the screen is already going away.
        if (getCallHandler() != null) {
            getCallHandler().removeCallbacks(finish);
        }
        // A call still running when the screen goes away is released, so none is left behind.
        if (!isCallEnded && !TextUtils.isEmpty(mCurrentCallId) && checkeDeviceHelper()
                && ECDevice.getECVoIPCallManager() != null) {
            ECDevice.getECVoIPCallManager().releaseCall(mCurrentCallId);
        }
        if (checkeDeviceHelper() && ECDevice.getECVoIPSetupManager() != null) {
            // 关闭静音和扬声器
            if (isMute) {
                ECDevice.getECVoIPSetupManager().setMute(false);
            }
            if (isHandsfree) {
                ECDevice.getECVoIPSetupManager().enableLoudSpeaker(false);
            }
        }
        // The audio mode goes back to normal when the screen closes, however the call ended.
        MusicApplication.shareInstance().setAudioMode(AudioManager.MODE_NORMAL);
        setCallHandler(null);
        releaseWakeLock();
        super.onDestroy();
    }
}
