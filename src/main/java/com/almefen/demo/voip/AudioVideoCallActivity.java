package com.almefen.demo.voip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import com.almefen.demo.ui.CCPHelper;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECVoIPCallManager;
import com.yuntongxun.ecsdk.ECVoIPSetupManager;

/**
 * 语音/视频通话界面的基类
 *
 * Keeps the screen awake during a call, switches the audio to call mode, mutes the microphone and
 * switches the loudspeaker through the SDK, and turns the call events CCPHelper posts to its
 * handler into the onCallXxx hooks. PFCallInActivity (callee) and PFCallOutActivity (caller) build
 * their screens on it.
 */
public class AudioVideoCallActivity extends BaseActivity {

    private static final String TAG = "CCP_Helper";

    /**
     * Key of the call id in the Bundle CCPHelper sends with a failed call.
     */
    private static final String KEY_CALL_ID = "com.ccp.phone.callId";

    /**
     * 当前通话的 callId
     */
    protected String mCurrentCallId;

    /**
     * 通话类型 (语音/视频)
     */
    protected ECVoIPCallManager.CallType mCallType = ECVoIPCallManager.CallType.VOICE;

    /**
     * True on the callee side. Subclasses set it before initProwerManager(), which wakes the screen
     * only for an incoming call.
     */
    protected boolean isIncomingCall = false;

    /**
     * 通话是否已接通
     */
    protected boolean isConnect = false;

    /**
     * 是否静音
     */
    protected boolean isMute = false;

    /**
     * 是否免提
     */
    protected boolean isHandsfree = false;

    /**
     * The mute and hands-free buttons of the in-call layout. Subclasses look them up after each
     * setContentView and then call initCallTools().
     */
    protected ImageView mCallMute;
    protected ImageView mCallHandFree;

    private PowerManager.WakeLock mWakeLock;

    /**
     * Receives the call events CCPHelper posts and hands them to handleNotifyMessage on the main
     * thread.
     */
    private Handler mCallHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCallHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A message that was queued before the screen closed is dropped.
                if (!isFinishing()) {
                    handleNotifyMessage(msg);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // CCPHelper keeps one handler; another screen may have taken it while this one was hidden.
        if (mCallHandler != null) {
            CCPHelper.getInstance().setHandler(mCallHandler);
        }
    }

    /**
     * The call screens build their views from the call state (ringing or connected), not here.
     */
    @Override
    protected void initViews() {
    }

    @Override
    protected void initEvents() {
    }

    public Handler getCallHandler() {
        return mCallHandler;
    }

    /**
     * Sets the handler that receives the call events and hands it to CCPHelper. Null stops the
     * events; pending messages of the old handler are removed.
     */
    public void setCallHandler(Handler handler) {
        if (mCallHandler != null && mCallHandler != handler) {
            mCallHandler.removeCallbacksAndMessages(null);
        }
        // CCPHelper may already hold another screen's handler, so only this screen's is dropped.
        if (handler != null || CCPHelper.getInstance().getHandler() == mCallHandler) {
            CCPHelper.getInstance().setHandler(handler);
        }
        mCallHandler = handler;
    }

    /**
     * Dispatches the call events of CCPHelper. Every state but a failed call carries the bare
     * call id as msg.obj; a failed call carries a Bundle with the call id and the reason.
     */
    @Override
    protected void handleNotifyMessage(Message msg) {
        super.handleNotifyMessage(msg);
        String callId = null;
        Bundle bundle = null;
        if (msg.obj instanceof String) {
            callId = (String) msg.obj;
        } else if (msg.obj instanceof Bundle) {
            bundle = (Bundle) msg.obj;
            callId = bundle.getString(KEY_CALL_ID);
        }
        switch (msg.what) {
            case CCPHelper.WHAT_ON_CALL_PROCEEDING:
                onCallProceeding(callId);
                break;
            case CCPHelper.WHAT_ON_CALL_ALERTING:
                onCallAlerting(callId);
                break;
            case CCPHelper.WHAT_ON_CALL_ANSWERED:
                onCallAnswered(callId);
                break;
            case CCPHelper.WHAT_ON_CALL_RELEASED:
                onCallReleased(callId);
                break;
            case CCPHelper.WHAT_ON_CALL_MAKECALL_FAILED:
                onMakeCallFailed(callId, bundle != null ? bundle.getInt(CCPHelper.REASON) : 0);
                break;
            default:
                break;
        }
    }

    /**
     * 呼叫处理中 (主叫)
     */
    protected void onCallProceeding(String callid) {
        Log.d(TAG, "[AudioVideoCallActivity] onCallProceeding " + callid);
    }

    /**
     * 对方振铃 (主叫)
     */
    protected void onCallAlerting(String callid) {
        Log.d(TAG, "[AudioVideoCallActivity] onCallAlerting " + callid);
    }

    /**
     * 通话接通. Only the current call counts as connected.
     */
    protected void onCallAnswered(String callid) {
        Log.d(TAG, "[AudioVideoCallActivity] onCallAnswered " + callid + (isIncomingCall ? " (callee)" : " (caller)"));
        if (callid != null && callid.equals(mCurrentCallId)) {
            isConnect = true;
        }
    }

    /**
     * 通话释放. isConnect is left as it is, so the subclass can tell a connected call from a
     * ringing one when it closes the screen.
     */
    protected void onCallReleased(String callid) {
        Log.d(TAG, "[AudioVideoCallActivity] onCallReleased " + callid);
    }

    /**
     * 呼叫失败 (主叫)
     */
    protected void onMakeCallFailed(String callid, int reason) {
        Log.d(TAG, "[AudioVideoCallActivity] onMakeCallFailed " + callid + " reason " + reason);
    }

    /**
     * 挂断. The subclass releases or rejects the call after this.
     */
    protected void doHandUpReleaseCall() {
        Log.d(TAG, "[AudioVideoCallActivity] hand up " + mCurrentCallId + " isConnect: " + isConnect);
    }

    /**
     * Holds the screen on for the call. An incoming call also turns the screen on and shows over
     * the lock screen.
     */
    protected void initProwerManager() {
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        int levelAndFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
        if (isIncomingCall) {
            flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            levelAndFlags |= PowerManager.ACQUIRE_CAUSES_WAKEUP;
        }
        getWindow().addFlags(flags);
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                mWakeLock = pm.newWakeLock(levelAndFlags, "CCP:VoIPCall");
                mWakeLock.setReferenceCounted(false);
            }
        }
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    /**
     * Lets the screen turn off again. Safe to call more than once.
     */
    protected void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 进入通话模式: the audio goes to the in-call mode and the volume keys control the call volume.
     * The subclass sets the mode back to normal when the call ends.
     */
    protected void enterIncallMode() {
        MusicApplication.shareInstance().setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    /**
     * Sets up the mute and hands-free buttons of a newly shown in-call layout and brings the SDK
     * in line with the current state.
     */
    protected void initCallTools() {
        ECVoIPSetupManager setupManager = getSetupManager();
        if (setupManager != null) {
            setupManager.setMute(isMute);
            setupManager.enableLoudSpeaker(isHandsfree);
        }
        if (mCallMute != null) {
            mCallMute.setEnabled(true);
            mCallMute.setClickable(true);
        }
        if (mCallHandFree != null) {
            mCallHandFree.setEnabled(true);
            mCallHandFree.setClickable(true);
        }
        updateCallToolsUI();
    }

    /**
     * 静音开关
     */
    protected void setMuteUI() {
        ECVoIPSetupManager setupManager = getSetupManager();
        if (setupManager == null) {
            return;
        }
        isMute = !isMute;
        setupManager.setMute(isMute);
        updateCallToolsUI();
    }

    /**
     * 免提开关
     */
    protected void sethandfreeUI() {
        ECVoIPSetupManager setupManager = getSetupManager();
        if (setupManager == null) {
            return;
        }
        isHandsfree = !isHandsfree;
        setupManager.enableLoudSpeaker(isHandsfree);
        updateCallToolsUI();
    }

    /**
     * Stops recording the given call. These screens start no call recording, so there is only
     * something to stop for a call id that is set.
     */
    protected void stopVoiceRecording(String callId) {
        if (TextUtils.isEmpty(callId)) {
            return;
        }
        Log.d(TAG, "[AudioVideoCallActivity] stop voice recording of call " + callId);
    }

    private ECVoIPSetupManager getSetupManager() {
        if (!checkeDeviceHelper()) {
            return null;
        }
        return ECDevice.getECVoIPSetupManager();
    }

    private void updateCallToolsUI() {
        if (mCallMute != null) {
            mCallMute.setSelected(isMute);
            mCallMute.setImageResource(isMute ? R.drawable.call_mute_on : R.drawable.call_mute_off);
        }
        if (mCallHandFree != null) {
            mCallHandFree.setSelected(isHandsfree);
            mCallHandFree.setImageResource(isHandsfree ? R.drawable.call_handsfree_on : R.drawable.call_handsfree_off);
        }
    }

    @Override
    protected void onDestroy() {
        releaseWakeLock();
        if (mCallHandler != null) {
            setCallHandler(null);
        }
        super.onDestroy();
    }
}
