/*
 * Connects the app to the cloud communication SDK and turns its callbacks into app events.
 * registerCCP starts SDK initialization. onInitialized then calls createDevice to log in, and
 * onConnectState reports the result, either to the registration callback or, when none is set, as
 * a broadcast. Incoming chat messages are stored through CCPSqliteManager and announced with a
 * broadcast. When the app is not in the foreground they also raise a notification. Voice messages
 * are downloaded first, and onDownloadMessageComplete finishes their rows. Call events and send
 * results are posted as Messages to a Handler that the UI sets, so setHandler should be called
 * before these callbacks arrive.
 */
package com.almefen.demo.ui;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.config.AppConstants;
import com.jalritec.util.LinkUtils;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.MyLifecycleHandler;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFCallInActivity;
import com.jalritec.ychmusic.activity.PFChatActivity;
import com.almefen.demo.group.model.IMChatMessageDetail;
import com.almefen.demo.sqlite.CCPSqliteManager;
import com.almefen.demo.tools.CCPUtil;
import com.almefen.demo.tools.CCPVibrateUtil;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECDeskManager;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECGroupManager;
import com.yuntongxun.ecsdk.ECInitParams;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.ECVoIPCallManager;
import com.yuntongxun.ecsdk.ECVoIPSetupManager;
import com.yuntongxun.ecsdk.OnChatReceiveListener;
import com.yuntongxun.ecsdk.VideoRatio;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECMessageNotify;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 容联事件处理
 */
public class CCPHelper implements ECDevice.InitListener,
        ECDevice.OnECDeviceConnectListener, ECVoIPCallManager.OnVoIPListener, OnChatReceiveListener
        , ECChatManager.OnDownloadMessageListener, ECChatManager.OnSendMessageListener {

    /**
     * SDK通知
     */
    public static final int SDK_NOTIFICATION = 0x63;

    public static final String DEMO_TAG = "DEMO_TAG";

    public static final int ICON_LEVEL_ORANGE = 0;
    public static final int ICON_LEVEL_GREEN = 1;
    public static final int ICON_LEVEL_RED = 2;
    public static final int ICON_LEVEL_BLACK = 3;

    /*
     * 消息类型
     */

    /**
     * SDK登陆容联平台成功
     */
    public static final int WHAT_ON_CONNECT = 0x2000;

    /**
     * SDK与容联平台断开连接
     */
    public static final int WHAT_ON_DISCONNECT = 0x2001;

    /**
     * 呼叫事件-被叫通知呼叫到来
     */
    public static final int WHAT_ON_CALL_ALERTING = 0x2002;

    /**
     * 呼叫事件-呼叫应答
     */
    public static final int WHAT_ON_CALL_ANSWERED = 0x2003;

    /**
     * 呼叫事件-呼叫暂停
     */
    public static final int WHAT_ON_CALL_PAUSED = 0x2004;

    /**
     * 呼叫事件-远端呼叫暂停
     */
    public static final int WHAT_ON_CALL_PAUSED_REMOTE = 0x2005;

    /**
     * 呼叫事件-呼叫释放
     */
    public static final int WHAT_ON_CALL_RELEASED = 0x2006;

    /**
     * 呼叫事件-呼叫处理中
     */
    public static final int WHAT_ON_CALL_PROCEEDING = 0x2007;

    /**
     * 呼叫事件-呼叫转接
     */
    public static final int WHAT_ON_CALL_TRANSFERED = 0x2008;

    /**
     * 呼叫事件-呼叫失败
     */
    public static final int WHAT_ON_CALL_MAKECALL_FAILED = 0x2009;

    /**
     * SDK初始化错误
     */
    public static final int WHAT_INIT_ERROR = 0x200A;

    /**
     * 对讲
     */
    public static final int WHAT_ON_INTERPHONE = 0x203A;
    /**
     * 播放语音消息完成
     */
    public static final int WHAT_ON_PLAY_VOICE_FINSHING = 0x202C;
    /**
     * 录音超时
     */
    public static final int WHAT_ON_RECODE_TIMEOUT = 0x202A;
    /**
     * 语音消息上传结果回调
     */
    public static final int WHAT_ON_UPLOAD_VOICE_RES = 0x202B;

    /**
     * 呼叫事件-回拨通知
     */
    public static final int WHAT_ON_CALL_BACKING = 0x201B;
    /**
     * 新语音
     */
    public static final int WHAT_ON_NEW_VOICE = 0x201C;
    /**
     * 呼叫事件-音频录音幅度值
     */
    public static final int WHAT_ON_AMPLITUDE = 0x201D;

    /**
     * 视频通话画面比例变化
     */
    public static final int WHAT_ON_CALLVIDEO_RATIO_CHANGED = 0x2032;

    /**
     * 控制麦权限
     */
    public static final int WHAT_ON_CONTROL_MIC = 0x203B;
    /**
     * 申请麦权限
     */
    public static final int WHAT_ON_REQUEST_MIC_CONTROL = 0x204C;
    /**
     * 释放麦权限
     */
    public static final int WHAT_ON_RELESE_MIC_CONTROL = 0x204D;
    /**
     * 取消加载条
     */
    public static final int WHAT_ON_DIMISS_DIALOG = 0x204A;
    /**
     * 播放音乐
     */
    public static final int WHAT_ON_PLAY_MUSIC = 0x204E;

    /**
     * 停止播放
     */
    public static final int WHAT_ON_STOP_MUSIC = 0x204F;

    /**
     * 麦权限释放
     */
    public static final int WHAT_ON_RELEASE_MIC = 0x203C;

    /**
     * 呼叫转接成功
     */
    public static final int WHAT_ON_CALL_TRANSFERSTATESUCCEED = 0x208D;

    /**
     * 聊天室 Sip消息
     */
    public static final int WHAT_ON_CHATROOM_SIP_MESSAGE = 0x205c;

    /**
     * 创建聊天室返回结果
     */
    public static final int WHAT_ON_CHATROOM = 0x206A;

    /**
     * 聊天室 获取所有用户
     */
    public static final int WHAT_ON_CHATROOM_MEMBERS = 0x205d;

    /**
     * 查询聊天室列表返回结果
     */
    public static final int WHAT_ON_CHATROOM_LIST = 0x205e;

    /**
     * 设置成员是发言还是禁言
     */
    public static final int WHAT_ON_SET_MEMBER_SPEAK = 0x205c + 32;

    /**
     * 获取聊天室所有成员
     */
    public static final int WHAT_ON_CHATROOMING = 0x205c + 30;

    /**
     * 移除聊天室成员
     */
    public static final int WHAT_ON_CHATROOM_KICKMEMBER = 0x205c + 31;


    /**
     * 创建邀请成功返回结果
     */
    public static final int WHAT_ON_CHATROOM_INVITE = 0x206B;
    /**
     * 中间动画
     */
    public static final int WHAT_ON_CNETER_ANIM = 0x206D;

    /**
     * 话筒动画
     */
    public static final int WHAT_ON_MIKE_ANIM = 0x206C;

    /**
     * 验证码提交成功
     */
    public static final int WHAT_ON_VERIFY_CODE_SUCCESS = 0x205A;

    /**
     * 验证码提交失败
     */
    public static final int WHAT_ON_VERIFY_CODE_FAILED = 0x205B;

    /**
     * 发送验证码
     */
    public static final int WHAT_ON_VERIFY_CODE = 0x206E;

    /**
     * 麦组成员
     */
    public static final int WHAT_ON_INTERPHONE_MEMBERS = 0x203D;

    /**
     * 对讲 Sip消息
     */
    public static final int WHAT_ON_INTERPHONE_SIP_MESSAGE = 0x203E;

    /**
     * 发送多媒体消息的返回
     */
    public static final int WHAT_ON_SEND_MEDIAMSG_RES = 0x208A;
    /**
     * 接收新消息
     */
    public static final int WHAT_ON_NEW_MEDIAMSG = 0x208B;

    /**
     * 接收系统通知返回结果
     */
    public static final int WHAT_ON_RECEIVE_SYSTEM_EVENTS = 0x208C;

    /*
     * Key
     */

    /**
     * 原因
     */
    public static final String REASON = "REASON";

    /**
     * 多媒体消息
     */
    public static final String MEDIA_MESSAGE = "MEDIA_MESSAGE";

    /**
     * Extra key in every receive broadcast from this class. It carries the contact or group id
     * computed in OnReceivedMessage, or the message's session id after a download completes.
     */
    public static final String KEY_GROUP_ID = "groupId";

    /**
     * Extra key for the message id. In this class it is set only in the broadcast sent after a
     * successful download, so listeners can refresh a single row.
     */
    public static final String KEY_MESSAGE_ID = "messageId";

    /**
     * 日志标签
     */
    public static final String CCPHELPER_TAG = "CCP_Helper";

    /**
     * The single shared helper. getInstance creates it lazily, and release or finalize set it back
     * to null so the next getInstance builds a new one.
     */
    private static CCPHelper sInstance;

    /**
     * 获取CCPHelper实例
     *
     * @return CCPHelper实例
     */
    public static CCPHelper getInstance() {
        // The first call builds the helper with the application instance as its context and no
        // registration callback; registerCCP or setRegistCallback supplies the callback later.
        if (sInstance == null) {
            sInstance = new CCPHelper(MusicApplication.shareInstance());
        }
        return sInstance;
    }

    /**
     * While mCallback is null, connection results go out as broadcasts instead of callbacks.
     */
    private CCPHelper(Context context, RegistCallBack rcb) {
        this.context = context;
        mCallback = rcb;
    }

    private CCPHelper(Context context) {
        this(context, null);
    }

    /**
     * 初始化
     */
    public void registerCCP(RegistCallBack rcb) {
        // The callback is stored before initialization starts, so results from onError or
        // onConnectState during this login reach it.
        setRegistCallback(rcb);
        // When the SDK is already initialized, ECDevice.initial is skipped. The SDK then has no
        // reason to call onInitialized, so this call only replaces the callback and starts no new
        // login.
        if (!ECDevice.isInitialized()) {
            ECDevice.initial(context, this);
        }
    }

    @Override
    public void onInitialized() {
        // 开始创建SDK Device
        try {
            // Login has to wait until the SDK reports it is initialized. Any exception thrown
            // while building the parameters goes to onError, which reports it and uninitializes
            // the SDK.
            createDevice();
        } catch (Exception e) {
            e.printStackTrace();
            onError(e);
        }

    }

    /**
     * 创建Device，登陆容联云通讯平台
     *
     * @throws Exception 登陆异常
     */
    private void createDevice() throws Exception {
        // The SDK is handed a PendingIntent for PFCallInActivity. FLAG_UPDATE_CURRENT makes
        // repeated logins reuse the same intent slot and refresh its extras.
        Intent intent = new Intent(context, PFCallInActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ECDevice.setPendingIntent(pendingIntent);

        ECInitParams params = ECInitParams.createParams();
        // The VoIP account comes from AccountInfoManager, and the same value is compared with a
        // message's "to" and "from" in OnReceivedMessage to find the other party.
        params.setUserid(AccountInfoManager.sharedManager().userRonglianVoipAccount());
        params.setAppKey(AppConstants.PLATFORM_RONGLIAN_APPID);
        params.setToken(AppConstants.PLATFORM_RONGLIAN_APP_TOKEN);
        params.setAuthType(ECInitParams.LoginAuthType.NORMAL_AUTH);
        // 云通讯平台登陆模式
        params.setMode(ECInitParams.LoginMode.FORCE_LOGIN);
        // 设置登陆状态回调事件监听
        params.setOnDeviceConnectListener(this);
        // This object listens for both connection state and incoming chats, so messages take the
        // path through OnReceivedMessage.
        params.setOnChatReceiveListener(this);
        ECVoIPCallManager callInterface = ECDevice.getECVoIPCallManager();
        // Call events reach onCallEvents only if the VoIP manager exists at this point. If it is
        // null, no call listener is attached by this method.
        if(callInterface != null) {
            callInterface.setOnVoIPCallListener(this);
        }
        // 开始登陆
        if (params.validate()) {
            // If validate fails, no login happens and no callback or broadcast follows, so the
            // caller hears nothing.
            ECDevice.login(params);
        }
    }

    @Override
    public void onError(Exception exception) {
        // 初始化错误
        switch (WHAT_INIT_ERROR) {
            // The switch is on a constant, so the default branch always runs. A caller with a
            // registered callback gets WHAT_INIT_ERROR together with the exception message.
            default:
                if (mCallback != null) {
                    mCallback.onRegistResult(WHAT_INIT_ERROR, "SDK初始化错误, " + exception.getMessage());
                }
                break;
        }

        // The SDK is uninitialized whether or not a callback was notified.
        ECDevice.unInitial();
    }

    /**
     * Target for every sendTarget message. It is set from outside, and a null value makes
     * sendTarget wait before it gives up.
     */
    private Handler handler;
    /**
     * sendTarget overwrites this start time on each call. It measures only how long that call has
     * waited for a handler.
     */
    long sendStartTime = 0;
    private long currentTime = 0;
    private Context context;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Blocks the calling thread, polling every 80 ms, until a handler is set or 3200 ms have
     * passed, which is about 40 sleeps. An interrupt is swallowed and the loop keeps polling.
     */
    private void sendTarget(int what, Object obj) {
        sendStartTime = System.currentTimeMillis();
        while (handler == null) {
            // 阻塞线程等待handler初始化
            if (System.currentTimeMillis() - sendStartTime < 3200) {
                try {
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                }
            } else {
                break;
            }
        }
        // If no handler arrived in time, the event is logged and dropped, not queued.
        if (handler == null) {
            Log.d(CCPHELPER_TAG, "[VoiceHelper] handler is null, need adapter it.");
        } else {
            // Message.obtain(handler) sets the target, so sendToTarget delivers the message on
            // that handler's thread.
            Message msg = Message.obtain(handler);
            msg.what = what;
            msg.obj = obj;
            msg.sendToTarget();
        }
    }

    @Override
    public void onConnect() {
        // Exactly one path is taken: a callback when one is registered, otherwise an app-wide
        // broadcast.
        if (mCallback != null) {
            mCallback.onRegistResult(WHAT_ON_CONNECT, "Connected on the cloud communication platform success");
        } else {
            // 连接上容联云通讯平台，发送通知
            context.sendBroadcast(new Intent("com.almefen.demo.INTENT_CONNECT_CCP"));
        }
    }

    @Override
    public void onDisconnect(ECError error) {
    }

    @Override
    public void onConnectState(ECDevice.ECConnectState state, ECError error) {
        // Every state change is logged with its error.
        Log.d("ccpconnect", state.name() + error.toString());
        // Only CONNECT_FAILED and CONNECT_SUCCESS are handled; other states are only logged.
        if (state == ECDevice.ECConnectState.CONNECT_FAILED) {
            // 175004: 被踢下线
            if (error.errorCode == 175004) {
                // A callback gets the same WHAT_ON_DISCONNECT code for a kick-off as for any other
                // failure. Only the broadcast action tells the two apart.
                if (mCallback != null) {
                    mCallback.onRegistResult(WHAT_ON_DISCONNECT, error.toString());
                } else {
                    // 断开连接，发送通知
                    context.sendBroadcast(new Intent("com.almefen.demo.INTENT_KICKEDOFF"));
                }

            } else {
                // Any failure code other than 175004 takes this branch.
                if (mCallback != null) {
                    mCallback.onRegistResult(WHAT_ON_DISCONNECT, error.toString());
                } else {
                    // 断开连接，发送通知
                    context.sendBroadcast(new Intent("com.almefen.demo.INTENT_DISCONNECT_CCP"));
                }
            }
        } else if (state == ECDevice.ECConnectState.CONNECT_SUCCESS) {
            // A success state is handled the same way as onConnect.
            onConnect();
        }

    }

    /**
     * After this call the helper's context is null, and the next getInstance creates a new helper
     * with the application context.
     */
    public void release() {
        context = null;
        sInstance = null;
    }

    public void onFinishedPlaying() {
        // The handler gets an empty Bundle. Because sendTarget can block for up to 3.2 s, the
        // broadcast may go out that much later.
        Bundle bundle = new Bundle();
        sendTarget(WHAT_ON_PLAY_VOICE_FINSHING, bundle);
        context.sendBroadcast(new Intent("com.almefen.demo.INTENT_VOICE_PALY_COMPLETE"));
    }

    public void showToastMessage(ECError ecError) {
        if (ecError != null) {
            // Code 200 means success, so no toast is shown. Code 170011 is also silent.
            if (ecError.errorCode == 200) {

            } else {
                if (ecError.errorCode == 230007) {
                    Toast.makeText(context, "语音发送被取消[" + ecError.errorCode + "]", Toast.LENGTH_SHORT).show();
                } else if (ecError.errorCode == 170011) {

                } else if (ecError.errorCode == 170003) {
                    Toast.makeText(context, "发送失败", Toast.LENGTH_SHORT).show();
                } else {
                    // Any other code shows the SDK's own text with the code, e.g. errorMsg "x" and
                    // code 5 give "x[5]".
                    Toast.makeText(context, ecError.errorMsg + "[" + ecError.errorCode + "]", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void finalize() {
        // When the helper is garbage collected, the SDK is uninitialized and the shared instance
        // is cleared.
        ECDevice.unInitial();
        sInstance = null;
    }

    /**
     * Receives WHAT_ON_CONNECT, WHAT_ON_DISCONNECT or WHAT_INIT_ERROR with a text. When it is
     * null, broadcasts are sent instead.
     */
    private RegistCallBack mCallback;

    public void setRegistCallback(RegistCallBack rcb) {
        mCallback = rcb;
    }

    /**
     * The only results passed through it here are the connect, disconnect and init-error codes.
     */
    public interface RegistCallBack {

        /**
         * 注册结果
         */
        void onRegistResult(int result, String message);
    }

    @Override
    public void OnReceivedMessage(ECMessage msg) {
        try {
            // Only the voice branch clears this, because a voice message vibrates later in
            // onDownloadMessageComplete once its file has arrived.
            boolean isNewMessageNeedVibrate = true;
            if (msg != null) {
                // Only text, voice and image messages are stored. Other types skip storage but
                // still reach the notification step.
                if (msg.getType() == ECMessage.Type.TXT || msg.getType() == ECMessage.Type.VOICE || msg.getType() == ECMessage.Type.IMAGE) {
                    // A text message whose session id, sender and nickname all equal the fixed id
                    // 10089 is stored as a contact message. All other messages take the group path
                    // below.
                    if (msg.getSessionId().equals("10089") && msg.getForm().equals("10089") && msg.getNickName().equals("10089") && msg.getType() == ECMessage.Type.TXT) {
                        ECTextMessageBody textBody = (ECTextMessageBody) msg.getBody();
                        String from = msg.getForm();
                        String content = textBody.getMessage();
                        String to = msg.getTo();
                        if (TextUtils.isEmpty(from) || TextUtils.isEmpty(to))
                            return;
                        String contactId;
                        // The other party is the sender when this account is the receiver,
                        // otherwise the receiver. For example, to equal to this account and from
                        // "B" gives contactId "B".
                        if (AccountInfoManager.sharedManager().userRonglianVoipAccount().equals(to)) {
                            contactId = from;
                        } else {
                            contactId = to;
                        }
                        IMChatMessageDetail item;
                        // The same test picks the row factory. A received message uses
                        // getGroupItemMessageReceived, any other uses
                        // getGroupItemCooperMessageReceived, and both are given 1.
                        if (AccountInfoManager.sharedManager().userRonglianVoipAccount().equals(to)) {
                            item = IMChatMessageDetail.getGroupItemMessageReceived(msg.getMsgId(), 1, contactId, from);
                        } else {
                            item = IMChatMessageDetail.getGroupItemCooperMessageReceived(msg.getMsgId(), 1, contactId, from);
                        }
                        item.setMessageContent(content);
                        Date date = new Date(msg.getMsgTime());
                        // The date is stored as Date.toString() of the message time, not in a
                        // fixed numeric format.
                        item.setDateCreatedGMT8(date.toString());
                        item.setUserData(msg.getUserData());
                        // Without usable user data (empty, "null" or "(null)", ignoring case) the
                        // method returns at once. Nothing is stored or broadcast, and no
                        // notification or vibration follows.
                        if (TextUtils.isEmpty(msg.getUserData()) || msg.getUserData().equalsIgnoreCase("null") || msg.getUserData().equalsIgnoreCase("(null)")) {
                            return;
                        }
                        boolean isMsgTips = false;
                        try {
                            Gson gson = new Gson();
                            PFChatActivity.UserDataBean bean = gson.fromJson(msg.getUserData(), PFChatActivity.UserDataBean.class);
                            // msg_type 1 in the user data marks a tip. If the JSON cannot be
                            // parsed, the message is treated as an ordinary text.
                            isMsgTips = bean.msg_type == 1;
                        } catch (Exception e) {
                        }
                        if (isMsgTips) {
                            // A tip is stored as type 4 and already read, so it does not count as
                            // unread. Any other message is stored as type 1.
                            item.setMessageType(4);
                            item.setReadStatus(1);
                        } else {
                            item.setMessageType(1);
                        }
                        // The broadcast goes out only after the insert, so listeners that reload
                        // from the database see the new row.
                        CCPSqliteManager.getInstance().insertIMMessage(item);
                        Intent intent = new Intent("com.almefen.demo.INTENT_IM_RECIVE");
                        intent.putExtra(KEY_GROUP_ID, contactId);
                        context.sendBroadcast(intent);
                    } else {
                        // 群聊消息
                        if (msg.getType() == ECMessage.Type.TXT) {
                            ECTextMessageBody textBody = (ECTextMessageBody) msg.getBody();
                            String from = msg.getForm();
                            String content = textBody.getMessage();
                            String to = msg.getTo();
                            if (TextUtils.isEmpty(from) || TextUtils.isEmpty(to))
                                return;
                            String groupId;
                            IMChatMessageDetail item;
                            // Both branches build the row with the same factory; only the session
                            // id differs, taken from the other party as in the contact path.
                            if (AccountInfoManager.sharedManager().userRonglianVoipAccount().equals(to)) {
                                groupId = from;
                                item = IMChatMessageDetail.getGroupItemMessageReceived(msg.getMsgId(), 1, groupId, from);
                            } else {
                                groupId = to;
                                item = IMChatMessageDetail.getGroupItemMessageReceived(msg.getMsgId(), 1, groupId, from);
                            }
                            item.setMessageContent(content);
                            item.setDateCreatedGMT8(new Date(msg.getMsgTime()).toString());
                            item.setUserData(msg.getUserData());
                            // As in the contact path, a message without usable user data leaves
                            // the whole method here with nothing stored.
                            if (TextUtils.isEmpty(msg.getUserData()) || msg.getUserData().equalsIgnoreCase("null") || msg.getUserData().equalsIgnoreCase("(null)")) {
                                return;
                            }
                            boolean isMsgTips = false;
                            // The default is type 1. msg_type 0 gives 1, 2 gives 5 and 3 gives 6,
                            // and any other value except 1 keeps 1. For example, {"msg_type":3} is
                            // stored as type 6.
                            int remoteMsgType = 1;
                            try {
                                Gson gson = new Gson();
                                PFChatActivity.UserDataBean bean = gson.fromJson(msg.getUserData(), PFChatActivity.UserDataBean.class);
                                isMsgTips = bean.msg_type == 1;
                                if (!isMsgTips) {
                                    switch (bean.msg_type) {
                                        case 0:
                                            remoteMsgType = 1;
                                            break;
                                        case 2:
                                            remoteMsgType = 5;
                                            break;
                                        case 3:
                                            remoteMsgType = 6;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } catch (Exception e) {
                            }
                            // A tip (msg_type 1) is stored as type 4 and read, like in the contact
                            // path. A parse failure leaves the default type 1.
                            if (isMsgTips) {
                                item.setMessageType(4);
                                item.setReadStatus(1);
                            } else {
                                item.setMessageType(remoteMsgType);
                            }
                            CCPSqliteManager.getInstance().insertIMMessage(item);
                            Intent intent = new Intent("com.almefen.demo.INTENT_IM_RECIVE");
                            intent.putExtra(KEY_GROUP_ID, groupId);
                            context.sendBroadcast(intent);
                        } else if (msg.getType() == ECMessage.Type.IMAGE) {
                            // 刷新会话
                            ECImageMessageBody imgBody = (ECImageMessageBody) msg.getBody();
                            String from = msg.getForm();
                            // The stored content for an image is built by
                            // PFChatActivity.sortPictureData from the remote URL, width and
                            // height, with 0 as the last argument.
                            String content = PFChatActivity.sortPictureData(imgBody.getRemoteUrl(), imgBody.getWidth(), imgBody.getHeight(), 0);
                            String to = msg.getTo();
                            if (TextUtils.isEmpty(from) || TextUtils.isEmpty(to))
                                return;
                            String groupId;
                            IMChatMessageDetail item;
                            if (AccountInfoManager.sharedManager().userRonglianVoipAccount().equals(to)) {
                                groupId = from;
                                item = IMChatMessageDetail.getGroupItemMessageReceived(msg.getMsgId(), 1, groupId, from);
                            } else {
                                groupId = to;
                                item = IMChatMessageDetail.getGroupItemMessageReceived(msg.getMsgId(), 1, groupId, from);
                            }
                            item.setMessageContent(content);
                            item.setDateCreatedGMT8(new Date(msg.getMsgTime()).toString());
                            item.setUserData(msg.getUserData());
                            if (TextUtils.isEmpty(msg.getUserData()) || msg.getUserData().equalsIgnoreCase("null") || msg.getUserData().equalsIgnoreCase("(null)")) {
                                return;
                            }
                            // If the user data is not valid JSON, the exception is swallowed and
                            // the original user data set above stays on the row.
                            try {
                                Gson gson = new Gson();
                                PFChatActivity.UserDataBean bean = gson.fromJson(msg.getUserData(), PFChatActivity.UserDataBean.class);
                                JSONObject obj = new JSONObject(msg.getUserData());
                                // When the user data can be read, the stored copy has msg_type set
                                // to 2, whatever value was sent. The row is stored as type 5.
                                obj.put("msg_type", 2);
                                item.setUserData(obj.toString());
                            } catch (Exception e) {
                            }
                            item.setMessageType(5);
                            CCPSqliteManager.getInstance().insertIMMessage(item);
                            Intent intent = new Intent("com.almefen.demo.INTENT_IM_RECIVE");
                            intent.putExtra(KEY_GROUP_ID, groupId);
                            context.sendBroadcast(intent);
                        } else if (msg.getType() == ECMessage.Type.VOICE) {
                            // A voice message does not vibrate here. onDownloadMessageComplete
                            // vibrates once the file has been downloaded.
                            isNewMessageNeedVibrate = false;
                            ECVoiceMessageBody Voicebody = (ECVoiceMessageBody) msg.getBody();
                            String from = msg.getForm();
                            String to = msg.getTo();
                            if (TextUtils.isEmpty(from) || TextUtils.isEmpty(to)) {
                                return;
                            }
                            // Voice messages sent by this account itself are ignored, so nothing
                            // is stored or downloaded for them.
                            if (AccountInfoManager.sharedManager().userRonglianVoipAccount().equals(from)) {
                                return;
                            }

                            String groupId = null;
                            if (AccountInfoManager.sharedManager().userRonglianVoipAccount().equals(to)) {
                                groupId = from;
                            } else {
                                groupId = to;
                            }
                            int startPosition = Voicebody.getRemoteUrl().indexOf("fileName=");
                            // Only the last path part of the SDK's file name is used. Empty names,
                            // "." and ".." are rejected, so the joined path names a file directly
                            // in the voice store directory.
                            String fileNameAll = new File(Voicebody.getFileName()).getName();
                            if (TextUtils.isEmpty(fileNameAll) || ".".equals(fileNameAll) || "..".equals(fileNameAll)) {
                                return;
                            }
                            String path = new File(MusicApplication.shareInstance().getVoiceStore(), fileNameAll).getAbsolutePath();
                            String fileName = Voicebody.getRemoteUrl().substring(startPosition + 9, Voicebody.getRemoteUrl().length());

                            // The check is exact and case-sensitive: only the extension "amr" is
                            // stored. Any other extension leaves the method before insertion.
                            if (!"amr".equals(Voicebody.getFileExt())) {
                                return;
                            }
                            // Voice rows are created with 3 where the text and image rows use 1.
                            IMChatMessageDetail item = IMChatMessageDetail.getGroupItemMessageReceived(msg.getMsgId(), 3, groupId, from);
                            try {
                                // The file is not downloaded yet: getAmrDuration opens it in
                                // "rw" mode, which creates it empty, and gives -1.
                                // onDownloadMessageComplete stores the duration once the file is
                                // here.
                                item.setDuration(getAmrDuration(new File(path)));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // The download target is set on the message body, and the completion
                            // callback reads the same local URL to measure the duration.
                            Voicebody.setLocalUrl(path);
                            item.setFileExt(Voicebody.getFileExt());
                            item.setFileUrl(Voicebody.getRemoteUrl());
                            item.setFilePath(path);
                            item.setUserData(msg.getUserData());
                            item.setDateCreatedGMT8(new Date(msg.getMsgTime()).toString());
                            CCPSqliteManager.getInstance().insertIMMessage(item);
                            // With this object as listener, the result arrives in
                            // onDownloadMessageComplete, which updates the row that was just
                            // inserted.
                            CCPHelper.getECChatManager().downloadMediaMessage(msg, this);

                        }
                    }
                }
                // A notification is built only while the app is not in the foreground. In the
                // foreground, the method goes straight to the vibration step.
                if (!MyLifecycleHandler.isApplicationInForeground()) {
                    NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    CharSequence ticker = "";
                    // The ticker is the text body itself, or a fixed label for an image or a voice
                    // message.
                    if (msg.getType() == ECMessage.Type.TXT || msg.getType() == ECMessage.Type.IMAGE || msg.getType() == ECMessage.Type.VOICE) {
                        if (msg.getType() == ECMessage.Type.TXT) {
                            ticker = ((ECTextMessageBody) msg.getBody()).getMessage();
                        } else if (msg.getType() == ECMessage.Type.IMAGE) {
                            ticker = "[图片]";
                        } else if (msg.getType() == ECMessage.Type.VOICE) {
                            ticker = "[语音]";
                        }
                        String data = msg.getUserData();
                        // The user data must be JSON here. If it is not, a JSONException skips the
                        // notification and the vibration and is logged in the catch at the end.
                        JSONObject obj = new JSONObject(data);
                        // The sender's nickname is looked up under a key equal to the sender id.
                        // If it is missing, the title is empty.
                        JSONObject contentObj = obj.optJSONObject(msg.getForm());
                        boolean isShowOnline = true;
                        if (obj.has("params")) {
                            JSONObject paramsObj = obj.optJSONObject("params");
                            int showLocalNotifacation = paramsObj.optInt("is_local_notification");
                            if (!isShowOnline && showLocalNotifacation != 1) {

                                return;
                            }
                        }

                        String titleString = contentObj != null ? contentObj.optString("nickname") : "";
                        // Tapping the notification opens MainActivity with action "toPlan".
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent
                        // for every message.
                        Intent notificationIntent = new Intent();
                        notificationIntent.setAction("toPlan");
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notificationIntent.setClass(context, MainActivity.class);
                        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                        // Title, ticker and text are first converted by LinkUtils.Html2Text and
                        // then parsed with Html.fromHtml. The builder also sets high priority, all
                        // defaults, auto-cancel and a green light blinking 300 on and 800 off.
                        builder.setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true).setDefaults(NotificationCompat.DEFAULT_ALL).setContentIntent(contentIntent).setLights(0xff00ff00, 300, 800).setSmallIcon(
                                R.drawable.icon).setTicker(Html.fromHtml(LinkUtils.Html2Text(ticker.toString()))).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(Html.fromHtml(LinkUtils.Html2Text(titleString))).setContentText(Html.fromHtml(LinkUtils.Html2Text(ticker.toString())));
                        // The notification is posted with the fixed id 6, so each new message
                        // replaces the previous notification and only the latest one is shown.
                        Notification notification = builder.build();
                        // 显示在桌面上
                        notiManager.notify(6, notification);
                    } else {
                        // In the background, a message of another type returns here without a
                        // notification or vibration.
                        return;
                    }

                }

                // Reached for stored text and image messages, and for other types while in the
                // foreground.
                if (isNewMessageNeedVibrate) {
                    CCPVibrateUtil.getInstace().doVibrate();
                }
            }

        } catch (SQLException e) {
            // Only SQLException and JSONException are caught and logged. Other exceptions, such as
            // a failed cast of the message body, reach the SDK caller.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveMessageNotify(ECMessageNotify ecMessageNotify) {

    }

    @Override
    public void OnReceiveGroupNoticeMessage(ECGroupNoticeMessage ecGroupNoticeMessage) {

    }

    @Override
    public void onOfflineMessageCount(int i) {
        Log.d("ccpconnect", "onOfflineMessageCount" + i);
    }

    @Override
    public int onGetOfflineMessage() {
        Log.d("ccpconnect", "onGetOfflineMessage");
        return -1;
    }

    @Override
    public void onReceiveOfflineMessage(List<ECMessage> list) {
        Log.d("ccpconnect", "onReceiveOfflineMessage");
        // Each offline message goes through the same path as a live one. A batch can therefore
        // insert, broadcast, notify and vibrate once per message.
        Iterator<ECMessage> it = list.iterator(); // 获得一个迭代子
        while (it.hasNext()) {
            ECMessage msg = it.next(); // 得到下一个元素
            OnReceivedMessage(msg);
        }
    }

    @Override
    public void onReceiveOfflineMessageCompletion() {
        Log.d("ccpconnect", "onReceiveOfflineMessageCompletion");
    }

    @Override
    public void onServicePersonVersion(int i) {

    }

    @Override
    public void onReceiveDeskMessage(ECMessage ecMessage) {
        Log.d("ccpconnect", "onReceiveDeskMessage");
        // Customer-service messages are handled exactly like chat messages.
        OnReceivedMessage(ecMessage);
    }

    @Override
    public void onSoftVersion(String s, int i) {

    }

    @Override
    public void onDownloadMessageComplete(ECError error, ECMessage msg) {
        try {
            // Only code 200 counts as a completed download. The stored row's date is reset to now,
            // a voice message's duration is measured from the downloaded file, and listeners get
            // both the session id and the message id.
            if (error.errorCode == 200) {
                if (msg != null) {
                    String[] groupIds = new String[1];
                    groupIds[0] = msg.getMsgId();
                    // The stored date is replaced with CCPUtil.getDateCreate(), so the row is
                    // dated by download time and not by the original message time.
                    CCPSqliteManager.getInstance().updateIMMessageDate(msg.getMsgId(), CCPUtil.getDateCreate());
                    if (msg.getType() == ECMessage.Type.VOICE) {
                        // The duration that OnReceivedMessage could not measure is read here from
                        // the downloaded local file.
                        CCPSqliteManager.getInstance().updateIMMessageDuration(msg.getMsgId(), getAmrDuration(new File(((ECVoiceMessageBody) msg.getBody()).getLocalUrl())));
                    }
                    Intent intent = new Intent("com.almefen.demo.INTENT_IM_RECIVE");
                    // The session id is sent as the group key and the message id as well, so a
                    // listener can refresh just that row.
                    intent.putExtra(KEY_GROUP_ID, msg.getSessionId());
                    intent.putExtra(KEY_MESSAGE_ID, msg.getMsgId());
                    context.sendBroadcast(intent);
                    CCPVibrateUtil.getInstace().doVibrate();
                }
            } else if (error != null && error.errorCode == 170011) {
                if (msg != null) {
                    CCPSqliteManager.getInstance().deleteIMMessageByMessageId(msg.getMsgId());
                }
            }
        } catch (Exception e) {
            // All exceptions, including failures in the database or the file, are caught and only
            // printed.
            e.printStackTrace();
        }
    }

    @Override
    public void onProgress(String s, int i, int i1) {

    }

    @Override
    public void onSwitchCallMediaTypeRequest(String callid, ECVoIPCallManager.CallType callType) {

    }

    @Override
    public void onSwitchCallMediaTypeResponse(String s, ECVoIPCallManager.CallType callType) {

    }

    @Override
    public void onVideoRatioChanged(VideoRatio videoRatio) {
        /*
         * callId call id 视频流宽 videoWidth 视频流高 videoHeight
		 */
        Bundle bundle = new Bundle();
        // The handler receives the call id under "com.ccp.phone.callId" together with the new
        // width and height.
        bundle.putString("com.ccp.phone.callId", videoRatio.getCallId());
        bundle.putInt("width", videoRatio.getWidth());
        bundle.putInt("height", videoRatio.getHeight());
        sendTarget(WHAT_ON_CALLVIDEO_RATIO_CHANGED, bundle);

    }

    @Override
    public void onSendMessageComplete(ECError error, ECMessage msg) {
        // The toast is shown first, and its text depends on the same error code.
        showToastMessage(error);
        if (msg != null) {
            // The status is 1 for code 200 and 2 for any other failure. Code 230007 keeps -1, so a
            // cancelled send leaves the stored status unchanged.
            int status = -1;
            try {
                if (error.errorCode == 200) {
                    status = 1;
                } else if (error.errorCode != 230007) {
                    status = 2;
                }
                if (status != -1) {
                    String id = msg.getMsgId();
                    CCPSqliteManager.getInstance().updateIMMessageSendStatusByMessageId(id, status);
                }
            } catch (Exception e) {
            }
            // The handler always gets the error code and the message, including for a cancelled
            // send whose row was not updated.
            Bundle bundle = new Bundle();
            bundle.putInt(REASON, error.errorCode);
            bundle.putParcelable(MEDIA_MESSAGE, msg);
            sendTarget(WHAT_ON_SEND_MEDIAMSG_RES, bundle);
        }
    }

    /**
     * A transfer result is forwarded with the caller only when transfer is true; false is dropped.
     */
    public void onTransferStateSucceed(String caller, boolean transfer) {
        if (transfer) {
            sendTarget(WHAT_ON_CALL_TRANSFERSTATESUCCEED, caller);
        }
    }

    @Override
    public void onDtmfReceived(String s, char c) {

    }

    /**
     * 处理呼叫事件
     */
    @Override
    public void onCallEvents(ECVoIPCallManager.VoIPCall voipCall) {
        // A null call is logged and ignored.
        if (voipCall == null) {
            Log.e("SDKCoreHelper", "handle call event error , voipCall null");
            return;
        }

        ECVoIPCallManager.ECCallState state = voipCall.callState;
        switch (state) {
            case ECCALL_PROCEEDING:
                // Proceeding, answered, alerting and released send only the call id.
                sendTarget(WHAT_ON_CALL_PROCEEDING, voipCall.callId);
                break;

            case ECCALL_ANSWERED:
                sendTarget(WHAT_ON_CALL_ANSWERED, voipCall.callId);
                break;

            case ECCALL_FAILED:
                // A failed call sends a Bundle with the call id and the SDK's reason code under
                // REASON.
                Bundle bundle = new Bundle();
                bundle.putString("com.ccp.phone.callId", voipCall.callId);
                bundle.putInt(REASON, voipCall.reason);
                sendTarget(WHAT_ON_CALL_MAKECALL_FAILED, bundle);
                break;

            case ECCALL_ALERTING:
                sendTarget(WHAT_ON_CALL_ALERTING, voipCall.callId);
                break;

            case ECCALL_RELEASED:
                sendTarget(WHAT_ON_CALL_RELEASED, voipCall.callId);
                break;

            default:
                // Any other call state is only logged, and the handler gets nothing.
                Log.e("SDKCoreHelper", "handle call event error , callState " + state);
                break;
        }
    }

    // 判断应用是否处于后台
    public static boolean isBackground(Context c) {
        // Looks for the process whose name equals the package name. If it is not listed, the
        // result is false, meaning foreground.
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        boolean background = false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(c.getPackageName())) {
                Log.i(c.getPackageName(), "此appimportace =" + appProcess.importance + ",context.getClass().getName()="
                        + c.getClass().getName());
                // Any importance other than IMPORTANCE_FOREGROUND counts as background, for
                // example a visible but not focused process.
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Log.i(c.getPackageName(), "处于后台" + appProcess.processName);
                    background = true;
                } else {
                    Log.i(c.getPackageName(), "处于前台" + appProcess.processName);
                    background = false;
                }
                // The search stops at the first process with a matching name.
                break;
            }
        }
        return background;
    }

    /**
     * 获取 AMR 文件长度
     *
     * @return 如果是amr语音返回该语音的时长,否则,返回负数
     */
    public static long getAmrDuration(File file) throws IOException {
        // The result starts at -1, and 20 is added for each frame. Three frames give 3*20 - 1 =
        // 59, and a file with no frames gives -1.
        long duration = -1;
        // The index is bits 3 to 6 of a frame's first byte, and the entry plus 1 is the step to
        // the next frame. For example, byte 0x3C gives (0x3C >> 3) & 0x0F = 7, packedSize[7] = 31,
        // and so pos advances by 32.
        int[] packedSize = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
        RandomAccessFile randomAccessFile = null;
        try {
            // Opening in "rw" mode needs write access and creates a missing file.
            randomAccessFile = new RandomAccessFile(file, "rw");
            long length = file.length();// 文件的长度
            // Reading starts at offset 6. For a file of length 0 to 6 the loop never runs and -1
            // is returned.
            int pos = 6;// 设置初始位置
            int frameCount = 0;// 初始帧数
            int packedPos = -1;
            byte[] datas = new byte[1];// 初始数据值
            while (pos < length) {
                randomAccessFile.seek(pos);
                // If a read comes up short, the duration is estimated from the size instead. For
                // example, length 1306 gives (1306 - 6) / 650 = 2, and frames already counted
                // still add 20 each.
                if (randomAccessFile.read(datas, 0, 1) != 1) {
                    duration = length > 0 ? ((length - 6) / 650) : 0;
                    break;
                }
                packedPos = (datas[0] >> 3) & 0x0F;
                // A byte that selects a 0 entry advances pos by only 1, so every byte is still
                // consumed and the loop ends.
                pos += packedSize[packedPos] + 1;
                frameCount++;
            }
            duration += frameCount * 20;// 帧数*20
        } finally {
            if (randomAccessFile != null) {
                // The file is closed in every case, including when seek or read throws.
                randomAccessFile.close();
            }
        }
        return duration;
    }


    //容联
    /**
     * 获取 ChatManager
     *
     * @return ChatManager
     */
    public static ECChatManager getECChatManager() {
        // OnReceivedMessage uses this accessor to start voice downloads. Like the other accessors,
        // it returns the SDK's manager directly.
        ECChatManager ecChatManager = ECDevice.getECChatManager();
        return ecChatManager;
    }

    /**
     * 获取 GroupManager
     *
     * @return GroupManager
     */
    public static ECGroupManager getECGroupManager() {
        return ECDevice.getECGroupManager();
    }

    /**
     * 获取 ECDeskManager
     *
     * @return ECDeskManager
     */
    public static ECDeskManager getECDeskManager() {
        return ECDevice.getECDeskManager();
    }

    /**
     * 获取 VoIPCallManager
     *
     * @return VoIPCallManager
     */
    public static ECVoIPCallManager getVoIPCallManager() {
        // createDevice attaches the call listener to the manager from
        // ECDevice.getECVoIPCallManager, the same one this method returns.
        return ECDevice.getECVoIPCallManager();
    }

    /**
     * 获取 VoIPSetupManager
     *
     * @return VoIPSetManager
     */
    public static ECVoIPSetupManager getVoIPSetManager() {
        return ECDevice.getECVoIPSetupManager();
    }

}
