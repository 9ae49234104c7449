/*
 * Runs a chat screen for one session id: it loads stored messages for that id from the local
 * SQLite store, a page at a time, and shows them in a two-list adapter, with older pages put in
 * front and new or sent messages added at the end. It sends text, voice, picture and file messages
 * through the EC chat manager and stores each one with a send state. Send results come back on
 * mIMChatHandler and update both the store and the adapter, while broadcasts on the IM receive
 * action start reloads. Server requests for gifts, coin rewards, shared works and call permission
 * feed a favor value and progress bar, and the same favor is written into the user data of each
 * outgoing message. The static instance field keeps at most one of these screens open.
 */
package com.jalritec.ychmusic.activity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinark.apppickimagev3.ui.PhotoWallActivity;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.Base64;
import com.jalritec.common.OnChattingListener;
import com.jalritec.common.PFClassicRefreshHeader;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFSystemTime;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.emoji.EmojiUtil;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.model.im.MessageType;
import com.jalritec.player.AudioPlayButton;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.util.BitmapUtils;
import com.jalritec.util.DemoUtils;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.LinkUtils;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.PFNetwork;
import com.jalritec.util.PFPictureMessageSender;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.dialog.FavorUsageDialog;
import com.jalritec.ychmusic.dialog.PFSendCoinDialog;
import com.jalritec.ychmusic.dialog.PFSendFlowDialog;
import com.nineoldandroids.view.ViewHelper;
import com.almefen.demo.group.model.IMChatMessageDetail;
import com.almefen.demo.group.model.IMConversation;
import com.almefen.demo.sqlite.CCPSqliteManager;
import com.almefen.demo.tools.CCPAudioManager;
import com.almefen.demo.tools.CCPUtil;
import com.almefen.demo.tools.MediaPlayTools;
import com.almefen.demo.ui.CCPHelper;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

/**
 * Listens to the title bar, to the gift, coin, call and text callbacks raised by its dialogs, to
 * clicks on the send and more-panel buttons and on failed-message error icons, and to RoboSpice
 * results for the gift, coin and share requests that pass this as their listener.
 */
@TargetApi(9)
public class PFChatActivity extends BaseActivity implements PFHeader.PFHeaderListener, OnChattingListener, View.OnClickListener, RoboSpiceInterface {

    /**
     * Extra key for the session id, both in the launching intent and in broadcasts;
     * onReceiveBroadcast only reloads when this value equals mGroupId.
     */
    public static final String KEY_GROUP_ID = "groupId";
    /**
     * Broadcast extra key; when a non-empty message id is present, the reload fetches only new
     * unread messages instead of the whole session.
     */
    public static final String KEY_MESSAGE_ID = "messageId";

    /**
     * Pixels the finger must move above the record button (a y of -40 or less) before the cancel
     * hint shows; releasing while that hint is visible throws the recording away.
     */
    private static final int CANCLE_DANSTANCE = 40;

    //txt type
    public static final int TYPE_DIARY = 0;
    public static final int TYPE_EVENT = 1;

    //    send
    protected View buttonSetModeVoice;
    /**
     * The cancel hint's visibility at the moment of release decides, in recordStop, whether the
     * recording is discarded or sent.
     */
    protected TextView mVoiceRcdHitCancelView, mVoiceRcdHitView;

    //    list
    protected PFHeader mHeaderLayout;
    protected ImageView recorder;
    protected View recording_container;
    protected TextView recording_hint;

    /**
     * Record volume
     */
    private double amptitude;
    protected ListView mListView;

    private View more;

    private View buttonSend;

    private Button btnMore;
    /**
     * 0: stop record 1:is recording 2:recording successful
     */
    public int mRecordState = 0;
    public static final int RECORD_NO = 0;
    public static final int RECORD_ING = 1;
    public static final int RECORD_ED = 2;

    private boolean isRecordAndSend = false;

    private int chatModel = 1;
    public static final int CHAT_MODE_IM_POINT = 1;

    public static final String TAG_SHARE_WORK = "tag_share_work";

    private IMGroupChatItemAdapter mIMGroupApapter;

    private TextView mNoticeTips;

    private InputMethodManager manager;
    private RelativeLayout edittext_layout;

    private static final int REQUEST_KEY_RESEND_IMMESSAGE = 0x01;

    /**
     * Handler message that drives the recording countdown: while recording, it re-posts itself
     * every 200 ms until promptRecordTime reports the 60 second limit.
     */
    private static final int WHAT_ON_COMPUTATION_TIME = 10000;

    private long recodeTime = 0;
    /**
     * Recordings shorter than this, as measured by DemoUtils.calculateVoiceTime, are rejected as
     * too short unless isRecordAndSend is set.
     */
    private static final int MIX_TIME = 1;
    private static final int TIME_MAX = 60;
    /**
     * Adapter position waiting for the resend confirmation dialog; -1 means nothing is pending,
     * and a "no" answer resets it to -1.
     */
    public int mPosition = -1;

    /**
     * Session id used as the message target and store key; ids that start with "g" are handled as
     * groups, so toUserId comes from the groupId field and avatars are looked up per sender.
     */
    protected String mGroupId;

    private PtrFrameLayout ptrFrameLayout;
    private String mGroupName;
    private EmojiEditText mEditTextContent;
    private ClipboardManager myClipboard;
    protected TextView mFavorLabel;
    private ProgressBar mFavorProgressBar;

    /**
     * Filled from the userdata extra in initialize; 0 means no chatter, and then the input footer,
     * profile button and favor bar are hidden.
     */
    protected int toUserId = 0;
    protected int chatterPid = 0;
    protected String chatterNickname = "";
    /**
     * Stays null until the first permission response parses; favor updates, outgoing params and
     * call checks all test it first.
     */
    private PersonalInfoActivity.Permission permission;
    /**
     * Raw user data JSON from the launching intent; sortUserData and sortUserPictureData rebuild
     * each outgoing payload from it.
     */
    private String mUserData = "";

    private long lasttime = 0;
    /**
     * Paging state for history: the next query starts at pageNo * pageSize rows and asks for
     * pageSize rows; with 20 per page, the second pull starts at row 20.
     */
    private int pageNo = 0;
    private int pageSize = 20;

    /**
     * Set once in initEvents and passed as the date argument to every session query made by the
     * two list tasks.
     */
    private String curDate;

    private LinearLayout btnContainer;
    /**
     * Output file for the REQUEST_CAMERA capture, read back in onCaptureImageResult.
     */
    private Uri imageUri;
    /**
     * Output file set by takePicture and checked in the REQUEST_CODE_TAKE_PICTURE result branch.
     */
    private File takepicfile;
    public int fileLength;
    String fileName;
    private String flag;

    /**
     * Id of the last picture or voice message sent; sendPicture, recordStart and
     * doProcesOperationRecordOver all read or write it.
     */
    String uniqueId = null;

    /**
     * Chooses earpiece over speaker; onKeyDown picks the volume stream by it, and playback passes
     * its negation to playVoice.
     */
    private boolean isEarpiece = false;
    /**
     * Static, so it is shared by every instance; the failed-send branch of the handler returns
     * early for voice ids stored here, leaving their stored state as it was.
     */
    public static HashMap<String, Boolean> voiceMessage = new HashMap<>();

    /**
     * Installed on CCPHelper in onCreate, so send results and playback events reach it; some
     * messages carry a Bundle in msg.obj.
     */
    private Handler mIMChatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle bundle = null;
            // Only a Bundle is read; any other obj leaves bundle null, and then the 8330 case does
            // nothing.
            if (msg.obj instanceof Bundle) {
                bundle = (Bundle) msg.obj;
            }

            switch (msg.what) {
                // On what 8236 the code marks playback stopped, releases whatever voice animation
                // is running and restores the speaker state.
                case 8236:
                    mVoicePlayState = TYPE_VOICE_STOP;

                    releaseVoiceAnim(-1);

                    CCPAudioManager.getInstance().resetSpeakerState(PFChatActivity.this);
                    break;
                case 8330:
                    if (bundle != null) {
                        try {
                            // The result code and the ECMessage that was sent both come from the
                            // Bundle; without a message the case returns before touching the
                            // store.
                            int reason = bundle.getInt("REASON");
                            ECMessage instancemsg = bundle.getParcelable("MEDIA_MESSAGE");
                            if (instancemsg == null) {
                                return;
                            }
                            String messageId = null;
                            // Starts as failed (2) and becomes sent (1) only when the reason is
                            // 200; a message that is neither VOICE nor TXT keeps messageId null.
                            int sendType = 2;
                            if (instancemsg.getType() == ECMessage.Type.VOICE) {
                                messageId = instancemsg.getMsgId();
                                // Reason 200 counts as success; for voice the code also plays a
                                // short sent sound from assets, and an IOException there is only
                                // logged.
                                if (reason == 200) {
                                    sendType = 1;
                                    try {
                                        CCPUtil.playNotifycationMusic(getApplicationContext(), "voice_message_sent.mp3");
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // A failed voice id found in voiceMessage returns here, so the
                                    // store, the adapter and the broadcast below are all skipped.
                                    if (voiceMessage.containsKey(instancemsg.getMsgId()))
                                        return;
                                    sendType = 2;
                                    showShortToast("发送失败");
                                }
                            } else if (instancemsg.getType() == ECMessage.Type.TXT) {
                                messageId = instancemsg.getMsgId();
                                if (reason == 200) {
                                    sendType = 1;
                                } else {
                                    sendType = 2;
                                }
                            }
                            // The store is written before the adapter so a later reload reads the
                            // same state the list shows.
                            CCPSqliteManager.getInstance().updateIMMessageSendStatusByMessageId(messageId, sendType);
                            final String finalMessageId = messageId;
                            final int finalSendType = sendType;
                            // The adapter update is posted with runOnUiThread and re-checks
                            // mIMGroupApapter, which onDestroy sets to null.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mIMGroupApapter != null) {
                                        mIMGroupApapter.updateMessageState(finalMessageId, finalSendType);
                                    }
                                }
                            });
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        // Broadcasts the session id after every result; this screen's own receiver
                        // also handles that action and reloads the session.
                        sendbroadcast();
                    }
                    break;

                case 8332:
                    // Calls onPause directly, which ends any recording in progress as cancelled.
                    onPause();
                    break;
                case WHAT_ON_COMPUTATION_TIME: //倒计时
                    // Re-posts the tick only while promptRecordTime returns true and recording is
                    // still active; either condition failing ends the loop.
                    if (promptRecordTime()) {
                        if (getRecordState() == RECORD_ING) {
                            sendEmptyMessageDelayed(WHAT_ON_COMPUTATION_TIME, 200);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * The one live chat screen; onCreate finishes an older one and onDestroy clears it.
     */
    private static PFChatActivity instance;

    /**
     * Sets the favor bar's maximum to the favor needed for calls and its progress to the current
     * favor, so a call favor of 100 and favor of 40 fills 40 percent. It also re-shows the guide
     * panel when that panel is already visible.
     */
    private void caculateFriendShip() {
        if (permission != null) {
            mFavorProgressBar.setMax(permission.getCallFavor());
            mFavorProgressBar.setProgress(permission.getFavor());
        }
        mFavorLabel.setText(permission.getFavorString());
        if (findViewById(R.id.user_guide_layout).getVisibility() == View.VISIBLE) {
            showUserGuideTips();
        }
    }

    /**
     * Asks the server for the call permission between the logged-in user and toUserId; the
     * response replaces permission as a whole and redraws the favor bar.
     */
    private void checkPermission() {
        String url = PFInterface.callPermissionUrl(AccountInfoManager.sharedManager().loginUserId(), toUserId);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, false, "otherRequestTag", 0, new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
                try {
                    JSONObject object = new JSONObject(msg);
                    int errorCode = object.optInt("errorCode");
                    // The tag check keeps this anonymous callback from acting on other requests;
                    // errors other than 0 are ignored.
                    if (errorCode == 0 && request.getTag().equals("otherRequestTag")) {

                        Gson gson = new Gson();

                        // Only a response with a non-null value under the checked key is parsed,
                        // and the whole response object is mapped onto Permission by Gson.
                        if (!object.isNull("userRonglian")) {
                            try {
                                PersonalInfoActivity.Permission rong = gson.fromJson(object.toString(), new TypeToken<PersonalInfoActivity.Permission>() {}.getType());
                                permission = rong;
                                caculateFriendShip();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance request, String url) {

            }
        }));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Finishes any earlier chat screen before this one registers itself, so two chats never
        // stay on the stack.
        if (instance != null)
            instance.finish();
        instance = this;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_group_chat_activity);
        initViews();
        initEvents();
        // The receiver and the CCPHelper handler are set up before initialize, so the first sends
        // can already report back.
        registerReceiver(new String[]{"com.almefen.demo.INTENT_IM_RECIVE"});
        CCPHelper.getInstance().setHandler(mIMChatHandler);
        if (checkeDeviceHelper()) {
            initialize(savedInstanceState);
        }
    }

    /**
     * Reads the session id, name and user data from the intent, fills the chatter fields from the
     * user data, and then either closes the screen on a missing id or starts loading the first
     * history page.
     */
    private void initialize(Bundle savedInstanceState) {

        Intent intent = getIntent();
        if (intent.hasExtra(KEY_GROUP_ID)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
                mGroupId = (String) bundle.get(KEY_GROUP_ID);
        }

        if (intent.hasExtra("groupName")) {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
                mGroupName = (String) bundle.get("groupName");
        }

        if (intent.hasExtra("userdata")) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mUserData = bundle.getString("userdata");
                JSONObject obj = decodeUserData(mUserData);
                try {
                    // User data is keyed by session id; a missing key or field throws
                    // JSONException, which leaves toUserId at 0 and the title unchanged.
                    JSONObject chatterObj = obj.getJSONObject(mGroupId);
                    // Group sessions store the numeric id under "groupId", one-to-one sessions
                    // under "userId".
                    if (mGroupId.startsWith("g")) {
                        toUserId = chatterObj.getInt("groupId");
                    } else
                        toUserId = chatterObj.getInt("userId");
                    chatterPid = chatterObj.getInt("portrait");
                    chatterNickname = chatterObj.getString("nickname");
                    mHeaderLayout.setDefaultTitle(chatterNickname, "");
                    // With no chatter id there is no one to message or view, so input, profile
                    // button and favor bar are hidden.
                    if (toUserId == 0) {
                        findViewById(R.id.im_chat_foot_ly).setVisibility(View.GONE);
                        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
                        findViewById(R.id.favor_layout).setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // An empty session id cannot be queried or sent to, so the screen shows an error toast and
        // closes.
        if (TextUtils.isEmpty(mGroupId)) {
            Toast.makeText(getApplicationContext(), R.string.toast_group_id_error, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            if (TextUtils.isEmpty(mGroupName))
                mGroupName = mGroupId;
            chatModel = CHAT_MODE_IM_POINT;

            // pageNo is 0 here, so the first page starts at offset 0 and asks for pageSize rows.
            new IMListyncPageTask().executeOnExecutor(MusicApplication.IM_TASK_EXECUTOR, mGroupId, String.format("%d", pageSize * pageNo), String.format("%d", pageSize));
        }
    }

    @Override
    public void onSendCoin(int num) {
        try {
            String url = PFInterface.coinPresentUrl();
            JSONObject data = new JSONObject();
            data.put("userId", AccountInfoManager.sharedManager().loginUserId());
            data.put("toUserId", toUserId);
            data.put("coin", num);
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, data.toString(), "renewalCoinRequestTag", this));
        } catch (Exception e) {

        }
    }

    @Override
    public void onSendFlower(int giftId, String giftName) {
        try {
            String url = PFInterface.giftPresentUrl();
            JSONObject data = new JSONObject();
            data.put("userId", AccountInfoManager.sharedManager().loginUserId());
            data.put("toUserId", toUserId);
            data.put("giftId", giftId);
            data.put("giftNum", 1);
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, data.toString(), "renewalRequestTag", this));
        } catch (Exception e) {

        }
    }

    @Override
    public void onMakeCall(String voipAccount) {
        Intent intent = new Intent(this, PFCallOutActivity.class);
        intent.putExtra("VoIPInput", mGroupId);
        startActivity(intent);
    }

    @Override
    public void onApply(int touserId) {
        String url = PFInterface.callApplyUrl();
        JSONObject obj = new JSONObject();
        try {
            obj.put("userId", AccountInfoManager.sharedManager().loginUserId());
            obj.put("toUserId", touserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showLoadingDialog("发送中");
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, obj.toString(), "", new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
                dismissLoadingDialog();
                // Permission is re-read because applying can change whether a call is allowed.
                checkPermission();

                onSendTextMesage("通话申请", 0);
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance request, String url) {
                dismissLoadingDialog();
            }
        }));
    }

    @Override
    public void onAccept(int touserId) {
        String url = PFInterface.callAcceptUrl();
        JSONObject obj = new JSONObject();
        try {
            obj.put("userId", AccountInfoManager.sharedManager().loginUserId());
            obj.put("toUserId", touserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showLoadingDialog("发送中");
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, obj.toString(), "", new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
                dismissLoadingDialog();
                // Accepting changes call permission, so it is re-read before the confirmation text
                // goes out.
                checkPermission();

                onSendTextMesage("我已经接受了你的通话申请", 0);
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance request, String url) {
                dismissLoadingDialog();
            }
        }));
    }

    @Override
    public void onSendTextMesage(String content, @Nullable int messageType) {

        if (!TextUtils.isEmpty(content)) {

            // Type 1 is the text type that reSendImMessage also matches when resending.
            IMChatMessageDetail chatMessageDetail = IMChatMessageDetail.getGroupItemMessage(1, 0, mGroupId);
            chatMessageDetail.setMessageContent(content);
            chatMessageDetail.setUserData(sortUserData());
            // Without the device helper nothing is sent or stored, even though the detail was
            // already built.
            if (!checkeDeviceHelper()) {
                return;
            }

            try {
                ECMessage message = ECMessage.createECMessage(ECMessage.Type.TXT);
                ECTextMessageBody body = new ECTextMessageBody(content);
                message.setBody(body);
                message.setTo(mGroupId);
                message.setUserData(sortUserData());


                String uniqueID = ECDevice.getECChatManager().sendMessage(message, CCPHelper.getInstance());
                // An empty id from sendMessage means the SDK did not accept the send: the item is
                // marked failed (2) but is neither stored nor shown.
                if (TextUtils.isEmpty(uniqueID)) {
                    showCustomToast(R.string.toast_send_group_message_failed);
                    chatMessageDetail.setImState(2);
                } else {
                    chatMessageDetail.setMessageId(uniqueID);
                    CCPSqliteManager.getInstance().insertIMMessage(chatMessageDetail);
                    if (messageType > 0) {
                        CCPSqliteManager.getInstance().updateIMMessageSendStatusByMessageId(uniqueID, messageType);
                    }
                    // The new item is appended before the broadcast, and the broadcast then makes
                    // this screen reload the session.
                    notifyGroupDateChange(chatMessageDetail);
                    sendbroadcast();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gson target for a message's user data JSON; msg_type picks text, tip, picture or link,
     * params carries favor values, and msg_data carries a tip's text.
     */
    public static class UserDataBean {
        public static final int MSG_TYPE_TEXT = 0;
        public static final int MSG_TYPE_TIP = 1;
        public static final int MSG_TYPE_PICTURE = 2;
        public static final int MSG_TYPE_LINK = 3;
        public int msg_type;
        public MessageParams params;
        public MessageData msg_data;
    }

    /**
     * Params block of user data; favor holds the sender's favor values as strings.
     */
    public class MessageParams {
        public String is_local_notification;
        public ParamsFavor favor;
    }

    /**
     * Favor values arrive as strings; the getters turn them into ints and give 0 for null or empty
     * text.
     */
    public class ParamsFavor {

        public String cur_favor;
        public String call_favor;

        public int getCallFavor() {
            // For example call_favor "100" gives 100, and "" gives 0; text that is not a number
            // throws NumberFormatException.
            return !TextUtils.isEmpty(call_favor) ? Integer.valueOf(call_favor) : 0;
        }

        public int getFavor() {
            return !TextUtils.isEmpty(cur_favor) ? Integer.valueOf(cur_favor) : 0;
        }
    }

    public class MessageData {
        public String message;
    }

    /**
     * Stores a text message that is never sent over the network and returns it, or null on empty
     * content, no device helper or a store error. The id joins the system time and the class name,
     * so it cannot match any SDK id, and messageType (callers pass 1) is written as its send
     * state.
     */
    public IMChatMessageDetail onSendTextMesageLocal(String content, @Nullable int messageType) {

        if (!TextUtils.isEmpty(content)) {

            IMChatMessageDetail chatMessageDetail = IMChatMessageDetail.getGroupItemMessage(1, 0, mGroupId);
            chatMessageDetail.setMessageContent(content);
            chatMessageDetail.setUserData(sortUserData());
            if (!checkeDeviceHelper()) {
                return null;
            }

            try {

                String uniqueID = PFSystemTime.sysTimeInterval() + PFChatActivity.class.getName();
                chatMessageDetail.setMessageId(uniqueID);
                CCPSqliteManager.getInstance().insertIMMessage(chatMessageDetail);
                if (messageType > 0) {
                    CCPSqliteManager.getInstance().updateIMMessageSendStatusByMessageId(uniqueID, messageType);
                }
                // The broadcast makes this screen reload the session, which is how the local
                // message reaches the list; it is not appended here.
                sendbroadcast();
            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            }

            return chatMessageDetail;
        }
        return null;
    }

    /**
     * Routes the send button, more-panel buttons (share work, camera, photo wall, coin and gift
     * dialogs) and, for any other view, the error icon of a failed message, whose tag holds its
     * adapter position.
     */
    public void onClick(View view) {

        int viewId = view.getId();
        if (viewId == R.id.btn_send) {
            String content = mEditTextContent.getText().toString().trim();
            // Emoji are converted by EmojiUtil before sending; the box is cleared only after a
            // non-empty send.
            content = EmojiUtil.covertFromUnicodeToSB(content);
            if (!TextUtils.isEmpty(content)) {
                // Goes through the boolean overload, which sends with messageType 0.
                onSendTextMesage(content, true);

                mEditTextContent.setText("");
            }
        } else if (viewId == R.id.btn_take_work) {
            // The chosen work comes back in onActivityResult under REQUEST_CODE_SHARE_WORK as
            // share_music_id.
            startActivityForResult(PFWorksActivity.createActivity(this, AccountInfoManager.sharedManager().loginUserId(), AccountInfoManager.sharedManager().loginUserNickname(), toUserId), REQUEST_CODE_SHARE_WORK);
        } else if (viewId == R.id.btn_take_camera) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The capture always goes to image.jpg at the root of external storage, and
            // onCaptureImageResult compresses that file.
            imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                    "image.jpg"));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, REQUEST_CAMERA);
        } else if (viewId == R.id.btn_take_picture) {
            // Opens the photo wall with arguments true, 1, 1; its result comes back under
            // REQUEST_REPLACE_FILE and is read as a list of paths.
            Intent intent = PhotoWallActivity.createIntent(this, true, 1, 1);
            startActivityForResult(intent, REQUEST_REPLACE_FILE);
        } else if (viewId == R.id.btn_dashang) {
            PFSendCoinDialog dialog = new PFSendCoinDialog(this, this);
            dialog.show();
        } else if (viewId == R.id.btn_picture) {
            // Shrinks the message list to 86 percent over 300 ms before the gift dialog opens;
            // nothing in this class scales it back.
            ObjectAnimator.ofPropertyValuesHolder(mListView, PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.86f), PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.86f)).setDuration(300).start();
            PFSendFlowDialog dialog = new PFSendFlowDialog(this, this);
            dialog.show();
        } else {
            // error icon of a failed message: ask whether to resend it
            try {
                // The tag is the position set in getView for failed items; a missing or
                // non-Integer tag throws and is caught below.
                Integer position = (Integer) view.getTag();
                if (mIMGroupApapter != null && mIMGroupApapter.getItem(position) != null) {
                    this.mPosition = position;
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            mPosition = -1;
                        }
                    };

                    showAlertDialog("提示", "重新发送?", new OnEnsureListener() {
                        @Override
                        public void ensure(boolean sure) {
                            if (sure) {
                                if (mPosition != -1)
                                    reSendImMessage(mPosition);
                            } else {
                                mPosition = -1;
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Overload used by the send button; checkPermission is not read and the text goes out with
     * messageType 0.
     */
    protected void onSendTextMesage(String content, boolean checkPermission) {
        onSendTextMesage(content, 0);
    }

    /**
     * Resends a stored item by its type (1 text, 3 voice, 5 picture), then replaces its row: the
     * old row is deleted and the item is inserted again, under the new SDK id with state 0, or
     * under its old id with state 2 when no id came back.
     */
    public void reSendImMessage(int position) {
        if (mIMGroupApapter != null && mIMGroupApapter.getItem(position) != null) {
            IMChatMessageDetail item = mIMGroupApapter.getItem(position);

            String uniqueID = null;

            try {
                if (checkeDeviceHelper()) {
                    if (item.getMessageType() == 1) {
                        ECMessage message = ECMessage.createECMessage(ECMessage.Type.TXT);
                        message.setTo(mGroupId);
                        ECTextMessageBody msgBody = new ECTextMessageBody(item.getMessageContent());
                        message.setBody(msgBody);
                        message.setUserData(sortUserData());

                        uniqueID = ECDevice.getECChatManager().sendMessage(message, CCPHelper.getInstance());
                    } else if (item.getMessageType() == 3) {
                        ECMessage message = ECMessage.createECMessage(ECMessage.Type.VOICE);
                        ECVoiceMessageBody body = new ECVoiceMessageBody(item.getFilePath());
                        message.setBody(body);
                        message.setTo(mGroupId);
                        message.setUserData(sortUserData());
                        uniqueID = ECDevice.getECChatManager().sendMessage(message, CCPHelper.getInstance());
                    } else if (item.getMessageType() == 5) {
                        // Pictures are resent with the stored content JSON and user data as they
                        // are; text and voice get fresh user data from sortUserData.
                        uniqueID = PFPictureMessageSender.getInstance().sendPicturemessage(mGroupId, item.getMessageContent(), item.getUserData());
                    }
                }

                // The device helper check failing also lands here, because uniqueID stays null.
                if (TextUtils.isEmpty(uniqueID)) {
                    showCustomToast(R.string.toast_send_group_message_failed);
                    //删除本地对应的messageId
                    CCPSqliteManager.getInstance().deleteIMMessageByMessageId(item.getMessageId());
                    item.setImState(2);
                    CCPSqliteManager.getInstance().insertIMMessage(item);
                    mIMGroupApapter.notifyDataSetChanged();
                    sendbroadcast();
                } else {
                    //删除本地对应的messageId
                    CCPSqliteManager.getInstance().deleteIMMessageByMessageId(item.getMessageId());
                    item.setMessageId(uniqueID);
                    item.setImState(0);
                    CCPSqliteManager.getInstance().insertIMMessage(item);
                    mIMGroupApapter.notifyDataSetChanged();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CCPAudioManager.getInstance().switchSpeakerEarpiece(this, isEarpiece);
        updateReadStatus();
        checkPermission();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int streamType = !isEarpiece ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
        int max = mAudioManager.getStreamMaxVolume(streamType);
        // For example a maximum of 15 gives a step of 2, and a maximum of 5 gives 0, which is
        // raised to 1 so the keys still work.
        int voice = max / 7;
        if (voice == 0) {
            voice = 1;
        }
        int currentVolume = mAudioManager.getStreamVolume(streamType);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            mAudioManager.setStreamVolume(streamType, currentVolume - voice, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mAudioManager.setStreamVolume(streamType, currentVolume + voice, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Marks every message of this session as read on a new thread, so the store write stays off
     * the main thread; errors are only logged.
     */
    private void updateReadStatus() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CCPSqliteManager.getInstance().updateIMMessageUnreadStatusToReadBySessionId(mGroupId, 1);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    @Override
    protected void onDestroy() {
        instance = null;

        super.onDestroy();
        handleMotionEventActionUp(true);

        mIMGroupApapter = null;
        if (mIMChatHandler != null) {
            mIMChatHandler = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        handleMotionEventActionUp(true);
    }

    /**
     * Posts the chosen musicId as a share to toUserId under TAG_SHARE_WORK; the reply becomes a
     * chat message in onRequestSuccess.
     */
    protected void shareWork(String musicId) {
        String url = PFInterface.musicShareUrl();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("musicId", musicId);
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            jsonObject.put("toUserId", toUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), TAG_SHARE_WORK, this));
    }

    /**
     * Turns a gallery content Uri into a file Uri through the DATA column when the query returns a
     * cursor, then compresses the picture on the two-task executor and sends it.
     */
    private void onSelectFromGalleryResult(Intent data) {
        Uri selectedImageUri = data.getData();
        String[] projection = { MediaStore.MediaColumns.DATA };
        // A null cursor leaves the original content Uri in use.
        Cursor cursor = managedQuery(selectedImageUri, projection, null, null,
                null);
        if (cursor == null) {
            selectedImageUri = selectedImageUri;
        } else {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            cursor.moveToFirst();
            String selectedImagePath = cursor.getString(column_index);
            selectedImageUri = Uri.fromFile(new File(selectedImagePath));
        }

        // A compression result with a null path is dropped, so nothing is sent.
        BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
            @Override
            public void onResult(BitmapCompressTask.CompressBean bean) {
                dismissLoadingDialog();
                if (bean.path != null) {
                    sendPicture(bean);
                }
            }
        });
        putAsyncTask(task.executeOnExecutor(MusicApplication.TWO_TASK_EXECUTOR, selectedImageUri));
    }

    private void onCaptureImageResult(Intent data) {

        BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
            @Override
            public void onResult(BitmapCompressTask.CompressBean bean) {
                dismissLoadingDialog();
                if (bean.path != null) {
                    sendPicture(bean);
                }
            }
        });
        // Reads the file written to imageUri by the camera; the returned intent is not used.
        putAsyncTask(task.executeOnExecutor(MusicApplication.TWO_TASK_EXECUTOR, imageUri));
    }


    /**
     * Handles the photo wall result: only code 100 is read, and only the first returned path is
     * compressed and sent.
     */
    private void onSelectFromSelfGallery(Intent data) {
        int code = data.getIntExtra("code", -1);
        if (code == 100) {
            ArrayList<String> paths = data.getStringArrayListExtra("paths");
            // The first path is taken without a size check, so an empty list throws
            // IndexOutOfBoundsException.
            Uri selectedImageUri = Uri.fromFile(new File(paths.get(0)));
            BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
                @Override
                public void onResult(BitmapCompressTask.CompressBean bean) {
                    dismissLoadingDialog();
                    if (bean.path != null) {
                        sendPicture(bean);
                    }
                }
            });
            putAsyncTask(task.executeOnExecutor(MusicApplication.TWO_TASK_EXECUTOR, selectedImageUri));
        }
    }

    /**
     * Sends a compressed picture as type 5: the content JSON holds the path and size with id 0,
     * and the user data is tagged as a picture. The returned id goes into uniqueId, and the item
     * is stored and appended.
     */
    protected void sendPicture(BitmapCompressTask.CompressBean bean) {
        IMChatMessageDetail mVoicechatMessageDetail = IMChatMessageDetail.getGroupItemMessage(5, 0, mGroupId);
        try {
            String udata = sortUserPictureData();
            // Width and height come from the compression result, and getView later uses them to
            // size the bubble.
            String pdata = sortPictureData(bean.path, bean.width, bean.height, 0);
            uniqueId = PFPictureMessageSender.getInstance().sendPicturemessage(mGroupId, pdata, udata);
            mVoicechatMessageDetail.setMessageId(uniqueId);
            mVoicechatMessageDetail.setMessageContent(pdata);
            mVoicechatMessageDetail.setUserData(udata);
            CCPSqliteManager.getInstance().insertIMMessage(mVoicechatMessageDetail);
            notifyGroupDateChange(mVoicechatMessageDetail);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_CAMERA is 0, SELECT_FILE 1 and REQUEST_REPLACE_FILE 3, so these never collide
        // with the public codes 11 to 13.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_FILE) {
                onSelectFromGalleryResult(data);
                return;
            } else if (requestCode == REQUEST_CAMERA) {
                onCaptureImageResult(data);
                return;
            } else if (requestCode == REQUEST_REPLACE_FILE) {
                onSelectFromSelfGallery(data);
                return;
            }
        }
        // REQUEST_CODE_SHARE_WORK is 13, the same value as CAMERA_RECORD_ACTIVITY, so both results
        // take this branch.
        if (requestCode == REQUEST_CODE_SHARE_WORK) {
            if (resultCode == RESULT_OK) {
                String musicId = data.getStringExtra("share_music_id");
                shareWork(musicId);
            }
        } else if (requestCode == REQUEST_CODE_TAKE_PICTURE ? resultCode == RESULT_OK : data != null) {

            // The branch is entered for a take-picture result only on RESULT_OK, and for any other
            // code whenever data is non-null.
            String filename = null;
            String filePathName = null;

            // Each case fills filePathName, and a case may also fill filename; cases that cannot
            // produce a file return early.
            switch (requestCode) {
                case REQUEST_CODE_SHARE_WORK: {
                    if (resultCode == RESULT_OK) {
                        try {
                            AssetFileDescriptor videoAsset = getContentResolver().openAssetFileDescriptor(data.getData(), "r");
                            FileInputStream fis = videoAsset.createInputStream();
                            File tmpFile = CCPUtil.TackVideoFilePath();
                            FileOutputStream fos = new FileOutputStream(tmpFile);
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = fis.read(buf)) > 0) {
                                fos.write(buf, 0, len);
                            }
                            fis.close();
                            fos.close();
                            filename = tmpFile.getName();
                            filePathName = tmpFile.getAbsolutePath();
                        } catch (IOException ignored) {
                        }
                    } else {
                        return;
                    }
                    break;
                }
                // The file name and path come from the file_name and file_url extras of the
                // returned intent.
                case REQUEST_CODE_SELECT_FILE:
                    if (data.hasExtra("file_name")) {
                        Bundle bundle = data.getExtras();
                        if (bundle != null)
                            filename = bundle.getString("file_name");
                    }

                    if (data.hasExtra("file_url")) {
                        Bundle bundle = data.getExtras();
                        if (bundle != null)
                            filePathName = bundle.getString("file_url");
                    }
                    break;
                // The file set by takePicture must still exist; otherwise nothing is sent.
                case REQUEST_CODE_TAKE_PICTURE:
                    File mFile = takepicfile;
                    if (mFile == null || !mFile.exists()) {
                        return;
                    }
                    filePathName = mFile.getAbsolutePath();
                    break;
            }

            // Without a path there is nothing to send, so the code shows a toast and stops.
            if (TextUtils.isEmpty(filePathName)) {
                Toast.makeText(this, R.string.toast_file_exist, Toast.LENGTH_SHORT).show();
                return;
            }

            // For example a path of /sdcard/a/clip.amr gives the name clip.amr.
            if (TextUtils.isEmpty(filename)) {
                File file = new File(filePathName);
                filename = file.getName();
            }

            String extensionName = null;

            IMChatMessageDetail chatMessageDetail = IMChatMessageDetail.getGroupItemMessage(2, 0, mGroupId);
            chatMessageDetail.setMessageContent(filename);
            chatMessageDetail.setFilePath(filePathName);
            // An amr extension turns the item into a voice message (type 3); any other extension
            // stays a file message (type 2).
            extensionName = DemoUtils.getExtensionName(filename);
            if ("amr".equals(extensionName)) {
                chatMessageDetail.setMessageType(3);
            }

            chatMessageDetail.setFileExt(extensionName);


            // Without the device helper nothing is sent or stored.
            if (!checkeDeviceHelper()) {
                return;
            }
            try {
                String uniqueID = null;
                if ("amr".equals(extensionName)) {
                    ECMessage message = ECMessage.createECMessage(ECMessage.Type.VOICE);
                    ECVoiceMessageBody body = new ECVoiceMessageBody(filePathName);
                    message.setTo(mGroupId);
                    message.setUserData(sortUserData());
                    message.setBody(body);
                    uniqueID = ECDevice.getECChatManager().sendMessage(message, CCPHelper.getInstance());
                } else {
                    ECMessage message = ECMessage.createECMessage(ECMessage.Type.FILE);

                    ECFileMessageBody body = new ECFileMessageBody();
                    body.setLocalUrl(filePathName);
                    message.setTo(mGroupId);
                    message.setBody(body);
                    message.setUserData(sortUserData());
                    uniqueID = ECDevice.getECChatManager().sendMessage(message, CCPHelper.getInstance());
                }
                // The item is stored before its user data is set, so the stored row keeps the user
                // data from getGroupItemMessage while the on-screen item gets sortUserData.
                chatMessageDetail.setMessageId(uniqueID);
                CCPSqliteManager.getInstance().insertIMMessage(chatMessageDetail);
                chatMessageDetail.setUserData(sortUserData());


                notifyGroupDateChange(chatMessageDetail);

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends one item to the list and scrolls to the end, creating the adapter with that single
     * item when no list was loaded yet.
     */
    private void notifyGroupDateChange(IMChatMessageDetail chatMessageDetail) {
        if (mIMGroupApapter == null) {
            ArrayList<IMChatMessageDetail> iChatMsg = new ArrayList<>();
            iChatMsg.add(chatMessageDetail);
            mIMGroupApapter = new IMGroupChatItemAdapter(iChatMsg, null);
            mListView.setAdapter(mIMGroupApapter);
            int bottom = Math.max(0, mIMGroupApapter.getCount() - 1);
            mListView.setSelection(bottom);
        } else {
            mIMGroupApapter.insert(chatMessageDetail, mIMGroupApapter.getCount());
        }
        // Selecting getCount() scrolls past the last row so the new message is in view.
        mListView.setSelection(mListView.getCount());
    }

    /**
     * Tells listeners, this screen included, that session mGroupId changed; onReceiveBroadcast
     * matches it by the same key.
     */
    private void sendbroadcast() {
        Intent intent = new Intent("com.almefen.demo.INTENT_IM_RECIVE");
        intent.putExtra(KEY_GROUP_ID, mGroupId);
        sendBroadcast(intent);
    }

    /**
     * Builds user data for a conversation: the logged-in user's userId, portrait and nickname as
     * strings under the account from userRonglianVoipAccount, plus the chatter entry copied from
     * the conversation's own user data under its id. Any failure is swallowed and returns what was
     * built so far.
     */
    public static String sortUserData(IMConversation vSession) {
        JSONObject selfObject = new JSONObject();
        JSONObject chatterObject = new JSONObject();
        JSONObject object = new JSONObject();

        String nickname = AccountInfoManager.sharedManager().loginUserNickname();
        int userId = AccountInfoManager.sharedManager().loginUserId();
        int userPid = AccountInfoManager.sharedManager().loginUserPortrait();
        String voipAccount = AccountInfoManager.sharedManager().userRonglianVoipAccount();
        try {

            selfObject.put("userId", "" + userId);
            selfObject.put("portrait", "" + userPid);
            selfObject.put("nickname", "" + nickname);
            object.put(voipAccount, selfObject);

            // If the conversation user data is missing or lacks its id, only the self entry is
            // returned.
            JSONObject udataObj = new JSONObject(vSession.getUserData());
            chatterObject = udataObj.getJSONObject(vSession.getId());
            object.put(vSession.getId(), chatterObject);
        } catch (Exception ignored) {
        }
        return object.toString();
    }

    /**
     * Same shape as the conversation version, but the chatter entry is built from the arguments;
     * with userId 7 and portrait 12 the self entry reads
     * {"userId":"7","portrait":"12","nickname":...}.
     */
    public static String sortUserData(int toUserId, String toUserPId, String toUserNickname, String mGroupId) {
        JSONObject selfObject = new JSONObject();
        JSONObject chatterObject = new JSONObject();
        JSONObject object = new JSONObject();

        String nickname = AccountInfoManager.sharedManager().loginUserNickname();
        int userId = AccountInfoManager.sharedManager().loginUserId();
        int userPid = AccountInfoManager.sharedManager().loginUserPortrait();
        String voipAccount = AccountInfoManager.sharedManager().userRonglianVoipAccount();
        try {

            selfObject.put("userId", "" + userId);
            selfObject.put("portrait", "" + userPid);
            selfObject.put("nickname", "" + nickname);
            object.put(voipAccount, selfObject);

            chatterObject.put("userId", "" + toUserId);
            chatterObject.put("portrait", "" + toUserPId);
            chatterObject.put("nickname", "" + toUserNickname);
            object.put(mGroupId, chatterObject);
        } catch (Exception ignored) {
        }
        return object.toString();
    }

    /**
     * Group variant: the chatter entry stores the id under "groupId", which is the key initialize
     * reads for ids that start with "g".
     */
    public static String sortUserDataGroup(int toUserId, String toUserPId, String toUserNickname, String mGroupId) {
        JSONObject selfObject = new JSONObject();
        JSONObject chatterObject = new JSONObject();
        JSONObject object = new JSONObject();

        String nickname = AccountInfoManager.sharedManager().loginUserNickname();
        int userId = AccountInfoManager.sharedManager().loginUserId();
        int userPid = AccountInfoManager.sharedManager().loginUserPortrait();
        String voipAccount = AccountInfoManager.sharedManager().userRonglianVoipAccount();
        try {

            selfObject.put("userId", "" + userId);
            selfObject.put("portrait", "" + userPid);
            selfObject.put("nickname", "" + nickname);
            object.put(voipAccount, selfObject);

            chatterObject.put("groupId", "" + toUserId);
            chatterObject.put("portrait", "" + toUserPId);
            chatterObject.put("nickname", "" + toUserNickname);
            object.put(mGroupId, chatterObject);
        } catch (Exception ignored) {
        }
        return object.toString();
    }

    /**
     * In group sessions the portrait comes from the sender's own entry in the message user data,
     * keyed by getGroupSender; one-to-one sessions use chatterPid. Bad JSON falls back to
     * chatterPid, but a missing sender entry throws NullPointerException from optJSONObject.
     */
    protected int getSenderPid(IMChatMessageDetail item) {
        if (mGroupId.startsWith("g")) {
            String userData = item.getUserData();
            try {
                JSONObject object = new JSONObject(userData);
                return object.optJSONObject(item.getGroupSender()).optInt("portrait");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return chatterPid;
    }

    /**
     * Updates favor from a received text message's user data params: the current favor only rises,
     * as the larger of the two, while the call favor is replaced. The bar is then redrawn; with no
     * permission yet, the message is ignored.
     */
    private void freshFavor(IMChatMessageDetail newMsg) {
        if (permission != null) {
            String userdata = newMsg.getUserData();
            if (!TextUtils.isEmpty(userdata)) {

                Gson gson = new Gson();
                UserDataBean userDataBean = gson.fromJson(userdata, UserDataBean.class);

                if (userDataBean != null && userDataBean.msg_type == UserDataBean.MSG_TYPE_TEXT && userDataBean.params != null && userDataBean.params.favor != null) {
                    ParamsFavor favor = userDataBean.params.favor;
                    if (!TextUtils.isEmpty(favor.cur_favor) && permission != null) {
                        // For example, stored 40 with incoming 35 keeps 40, and incoming 55 gives
                        // 55.
                        permission.favor = "" + Math.max(favor.getFavor(), permission.getFavor());
                    }
                    if (!TextUtils.isEmpty(favor.call_favor) && permission != null) {
                        permission.callFavor = favor.call_favor;
                    }
                    caculateFriendShip();
                }
            }
        }
    }

    /**
     * Called after every full reload; empty here so subclasses can refresh the title.
     */
    protected void freshTitle() {

    }

    @Override
    protected void onReceiveBroadcast(Intent intent) {
        super.onReceiveBroadcast(intent);
        if (intent != null) {
            if ("com.almefen.demo.INTENT_IM_RECIVE".equals(intent.getAction()) || "com.almefen.demo.INTENT_DELETE_GROUP_MESSAGE".equals(intent.getAction())) {
                if (intent.hasExtra(KEY_GROUP_ID)) {
                    String sender = intent.getStringExtra(KEY_GROUP_ID);
                    String newMessageId = null;
                    if (intent.hasExtra(KEY_MESSAGE_ID)) {
                        newMessageId = intent.getStringExtra(KEY_MESSAGE_ID);
                    }

                    if (!TextUtils.isEmpty(sender)) {
                        if (sender.equals(mGroupId)) {
                            // Without a message id the whole session is re-read; with one, only
                            // new unread messages are fetched and appended.
                            if (TextUtils.isEmpty(newMessageId)) {
                                new IMListyncTask().executeOnExecutor(MusicApplication.IM_TASK_EXECUTOR, mGroupId);
                            } else {
                                new IMListyncTask().executeOnExecutor(MusicApplication.IM_TASK_EXECUTOR, mGroupId, newMessageId);
                            }
                        }
                    }
                }
            }else if ("NOTIFICATION_PICUTRE_MESSAGE".equals(intent.getAction())){
                // The picture notification marks the named message failed (2) in the adapter
                // before reloading; that uses mIMGroupApapter without a null check.
                String messageId = intent.getStringExtra(KEY_MESSAGE_ID);
                mIMGroupApapter.updateMessageState(messageId, 2);
                new IMListyncTask().executeOnExecutor(MusicApplication.IM_TASK_EXECUTOR, mGroupId);
            } else if ("com.almefen.demo.INTENT_REMOVE_FROM_GROUP".equals(intent.getAction())) {
                finish();
            }
        }
    }

    /**
     * Captures to a file from CCPUtil.TackPicFilePath; if none is returned the camera runs without
     * an output extra, and the result branch then returns because takepicfile is null.
     */
    private void takePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takepicfile = CCPUtil.TackPicFilePath();
        if (takepicfile != null) {
            Uri uri = Uri.fromFile(takepicfile);
            if (uri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }

        }
        startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
    }

    int getFirstMsgListItemBodyTop() {
        return -1;
    }

    @Override
    protected void initViews() {
        ViewHelper.setAlpha(findViewById(R.id.favor_layout), 0.8f);
        final View activityRootView = findViewById(R.id.im_root);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean showInput = false;

            @Override
            public void onGlobalLayout() {
                Rect localRect = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(localRect);
                // Root height minus the visible frame height is the space covered by the keyboard
                // or system bars.
                int heightDiff = activityRootView.getRootView().getHeight() - (localRect.bottom - localRect.top);
                // More than 100 px covered is taken as the keyboard being open; the list jumps to
                // the last message only on the change from closed to open.
                if (heightDiff > 100) {
                    if (!showInput) {
                        if (mListView != null && mIMGroupApapter != null) {
                            mListView.setSelection(mIMGroupApapter.getCount() - 1);
                        }
                    }
                    showInput = true; // 说明键盘是弹出状态
                } else {
                    if (showInput) {
                        showInput = false; // 说明键盘没有弹出
                    }
                }
            }
        });

        mNoticeTips = (TextView) findViewById(R.id.notice_tips);

        mNoticeTips.setVisibility(View.GONE);


        mListView = (ListView) findViewById(R.id.im_chat_list);

        // Always-scroll transcript mode keeps the list pinned to the bottom as messages are added;
        // the page task switches it to normal before prepending history.
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.chat_ptr_frame);
        // Horizontal drags do not start a pull-to-refresh.
        ptrFrameLayout.disableWhenHorizontalMove(true);

        PtrFrameLayout.DEBUG = true;

        PFClassicRefreshHeader header = new PFClassicRefreshHeader(this);
        header.setPullLabel("历史数据");
        header.setReleaseLabel("放开以加载");

        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);

        // main title
        mHeaderLayout = (PFHeader) findViewById(R.id.chat_header);
        mHeaderLayout.setListener(this);
        mHeaderLayout.setDefaultTitle("消息", "");
        mHeaderLayout.getmRightBtn().setText("Ta主页");
//bottom
        mEditTextContent = (EmojiEditText) findViewById(R.id.et_sendmessage);
        edittext_layout = (RelativeLayout) findViewById(R.id.edittext_layout);
        buttonSetModeVoice = findViewById(R.id.btn_set_mode_voice);
        buttonSend = findViewById(R.id.btn_send);
        btnContainer = (LinearLayout) findViewById(R.id.ll_btn_container);
        btnMore = (Button) findViewById(R.id.btn_more);
        more = findViewById(R.id.more);
        // Focus on the input box hides the more panel and its buttons; the layout padding is reset
        // after each background change.
        mEditTextContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_layout.setBackgroundResource(R.drawable.bg_pinglun_kuang_1_hd);
                    more.setVisibility(View.GONE);
                    btnContainer.setVisibility(View.GONE);
                } else {
                    edittext_layout.setBackgroundResource(R.drawable.bg_pinglun_kuang_hd);

                }
                edittext_layout.setPadding(0, 0, 0, 0);
            }
        });
        mEditTextContent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                edittext_layout.setBackgroundResource(R.drawable.bg_pinglun_kuang_1_hd);
                edittext_layout.setPadding(0, 0, 0, 0);
                more.setVisibility(View.GONE);
                btnContainer.setVisibility(View.GONE);
            }
        });

        mFavorProgressBar = (ProgressBar) findViewById(R.id.progress);
        mFavorLabel = (TextView) findViewById(R.id.progress_label);

        recorder = (ImageView) findViewById(R.id.btn_get_recored);
        recording_container = findViewById(R.id.recording_container);

        // INVISIBLE rather than GONE, so showing it during recording does not shift the layout.
        recording_container.setVisibility(View.INVISIBLE);

        recording_hint = (TextView) findViewById(R.id.recording_hint);
        mVoiceRcdHitCancelView = (TextView) findViewById(R.id.mVoiceRcdHitCancelView);
        mVoiceRcdHitView = (TextView) findViewById(R.id.mVoiceRcdHitView);
    }

    @Override
    protected void initEvents() {
        myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Fixed here, once per screen, and used by every session query.
        curDate = CCPUtil.getDateCreate();
        manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));

        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // load the next page of history
                new IMListyncPageTask().executeOnExecutor(MusicApplication.IM_TASK_EXECUTOR, mGroupId, String.format("%d", pageNo * pageSize), String.format("%d", pageSize));
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View content, View header) {
                // A pull is allowed only when the list is already at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, mListView, header);

            }
        });

        recorder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Press starts recording, release or cancel stops it, and a move updates the
                // cancel or record hint.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mVoiceRcdHitCancelView.setVisibility(View.INVISIBLE);
                        mVoiceRcdHitView.setVisibility(View.INVISIBLE);
                        try {
                            // Only a RuntimeException shows the recording error toast; an
                            // IOException is ignored.
                            recordStart();
                        } catch (IOException e) {
                        } catch (RuntimeException e) {
                            Toast.makeText(getApplicationContext(), "录音错误", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // recordStop reads the cancel hint before it is hidden on the next lines,
                        // so the hint's state at release counts.
                        recordStop();


                        flag = "listen";
                        mVoiceRcdHitCancelView.setVisibility(View.INVISIBLE);
                        mVoiceRcdHitView.setVisibility(View.INVISIBLE);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The cancel hint shows when the finger leaves the button to the left or
                        // right, or rises at least CANCLE_DANSTANCE px above its top.
                        if (event.getX() <= 0) {
                            mVoiceRcdHitCancelView.setVisibility(View.VISIBLE);
                            mVoiceRcdHitView.setVisibility(View.INVISIBLE);

                        } else if (event.getY() <= -CANCLE_DANSTANCE) {
                            mVoiceRcdHitCancelView.setVisibility(View.VISIBLE);
                            mVoiceRcdHitView.setVisibility(View.INVISIBLE);

                        } else if (event.getX() >= recorder.getWidth()) {
                            mVoiceRcdHitCancelView.setVisibility(View.VISIBLE);
                            mVoiceRcdHitView.setVisibility(View.INVISIBLE);
                        } else {
                            mVoiceRcdHitCancelView.setVisibility(View.INVISIBLE);
                            mVoiceRcdHitView.setVisibility(View.VISIBLE);
                        }

                        break;
                }
                // Returning false lets the button's own touch handling still run.
                return false;
            }

        });
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        if (toUserId > 0) {
            if (!TextUtils.isEmpty(lastActivity) && lastActivity.equals(PersonalInfoActivity.class.getName())) {
                onBackPressed();
            } else {
                Intent intent = PersonalInfoActivity.createActivity(this, toUserId, chatterNickname);
                intent.putExtra("activityId", PFChatActivity.class.getName());
                startActivity(intent);
            }
        }
    }

    /**
     * Opens a sender's profile from a group avatar tap; ids of 0 or less are ignored.
     */
    public void toUser(int touserId, String nickname) {
        if (touserId > 0) {
            Intent intent = PersonalInfoActivity.createActivity(this, touserId, nickname);
            intent.putExtra("activityId", PFChatActivity.class.getName());
            startActivity(intent);
        }
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        dismissLoadingDialog();

        try {
            JSONObject object = new JSONObject(msg);
            final int errorCode = object.optInt("errorCode");
            if (errorCode == 0) {
                // The favor is applied for any tag, but only when it is present and not JSON null.
                if (object.has("favor") && !object.isNull("favor")) {
                    updateFavor(object.optString("favor"));
                }
                if (request.getTag().equals("renewalRequestTag")) {
                    // If the message key is missing, optString falls back to the request tag,
                    // which is then used as the text.
                    if (object.has("giftMsg") && object.has("isLocalMsg") && object.optString("isLocalMsg").equals("1")) {
                        onSendTextMesage(object.optString("giftMsg", request.getTag()), 0);
                    } else
                        onSendTextMesageLocal(object.optString("giftMsg", request.getTag()), 1);
                } else if (request.getTag().equals("renewalCoinRequestTag")) {
                    if (object.has("rewardMsg") && object.has("isLocalMsg") && object.optString("isLocalMsg").equals("1")) {
                        onSendTextMesage(object.optString("rewardMsg", request.getTag()), 0);
                    } else
                        onSendTextMesageLocal(object.optString("rewardMsg", request.getTag()), 1);
                } else if (request.getTag().equals(TAG_SHARE_WORK)) {
                    if (object.has("shareMsg") && object.has("isLocalMsg") && object.optString("isLocalMsg").equals("1")) {
                        onSendTextMesage(object.optString("shareMsg", request.getTag()), 0);
                    } else
                        onSendTextMesageLocal(object.optString("shareMsg", request.getTag()), 1);
                }

            } else if (errorCode == 5) {

            } else {
                // Error code 5 is passed over with no action; any other non-zero code shows the
                // send-failed toast.
                onRequestFailed(request, url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(request, url);
        }
    }

    /**
     * Applies a server favor only when it is higher than the current one, so for a current 30 a
     * reply of 25 changes nothing; text that is not a number throws NumberFormatException.
     */
    private void updateFavor(String favorString) {
        if (permission != null && !TextUtils.isEmpty(favorString)) {
            int favor = Integer.valueOf(favorString);
            if (favor > permission.getFavor()) {
                permission.favor = favorString;
                caculateFriendShip();
            }
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        dismissLoadingDialog();
        showCustomToast("发送失败");
    }

    /**
     * Builds outgoing user data from mUserData: the old params, msg_type and msg_data are removed,
     * and when permission is known a fresh params block with the favor values and
     * is_local_notification 1 is added. If mUserData is not valid JSON, it is returned as it is.
     */
    private String sortUserData() {

        String result;
        try {
            // Removing these keys first keeps a received message's type or tip text from being
            // copied into what this screen sends.
            JSONObject object = new JSONObject(mUserData);
            if (object.has("params"))
                object.remove("params");
            if (object.has("msg_type"))
                object.remove("msg_type");
            if (object.has("msg_data"))
                object.remove("msg_data");
            JSONObject params = new JSONObject();
            // With no permission yet, the result carries no params, so receivers get no favor
            // values.
            if (permission != null) {
                params.put("favor", sortFavor(permission.favor, permission.callFavor));
                params.put("is_local_notification", 1);
                object.put("params", params);
            }
            result = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            result = mUserData;
        }
        return result;
    }

    /**
     * Wraps the favor strings as cur_favor and call_favor, the field names ParamsFavor reads back
     * on the receiving side.
     */
    private JSONObject sortFavor(String favor, String call_favor) {
        JSONObject paramsFavor = new JSONObject();
        try {
            paramsFavor.put("cur_favor", favor);
            paramsFavor.put("call_favor", call_favor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return paramsFavor;
    }

    /**
     * Same as sortUserData, but also sets msg_type to MSG_TYPE_PICTURE (2) so receivers treat the
     * message as an image.
     */
    private String sortUserPictureData() {

        String result;
        try {
            JSONObject object = new JSONObject(mUserData);
            if (object.has("params"))
                object.remove("params");
            if (object.has("msg_type"))
                object.remove("msg_type");
            if (object.has("msg_data"))
                object.remove("msg_data");
            JSONObject params = new JSONObject();
            if (permission != null) {
                params.put("favor", sortFavor(permission.favor, permission.callFavor));
                params.put("is_local_notification", 1);
                object.put("params", params);
            }
            object.put("msg_type", UserDataBean.MSG_TYPE_PICTURE);
            result = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            result = mUserData;
        }
        return result;
    }

    /**
     * Builds picture content as {"img_info":{"path":url,"width":w,"height":h,"id":aid}};
     * sendPicture passes 0 for aid.
     */
    public static String sortPictureData(String url, int width, int height, int aid) {
        JSONObject object = new JSONObject();

        JSONObject picture = new JSONObject();
        try {
            picture.put("path", url);
            picture.put("width", width);
            picture.put("height", height);
            picture.put("id", aid);
            object.put("img_info", picture);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Returns the parsed object, or null when the text is not valid JSON.
     */
    protected JSONObject decodeUserData(String userData) {
        JSONObject object = null;
        try {
            object = new JSONObject(userData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Returns true only when a focused view exists and the input manager reports it closed the
     * keyboard; onBackPressed uses that result.
     */
    private boolean hideKeyboard() {
        if ((getWindow().getAttributes().softInputMode) != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                return manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return false;
    }

    /**
     * Toggles the more panel: opening hides the keyboard, clears input focus and shows the
     * buttons; closing hides only the panel.
     */
    public void more(View view) {
        if (more.getVisibility() == View.GONE) {
            System.out.println("more gone");
            hideKeyboard();
            mEditTextContent.clearFocus();
            more.setVisibility(View.VISIBLE);
            btnContainer.setVisibility(View.VISIBLE);
        } else {
            more.setVisibility(View.GONE);

        }

    }

    @Override
    public void onBackPressed() {
        if (more.getVisibility() == View.VISIBLE) {
            more.setVisibility(View.GONE);
            mEditTextContent.clearFocus();
        } else if (hideKeyboard()) {
            mEditTextContent.clearFocus();
        } else
            super.onBackPressed();
    }

    /**
     * Tapping the input area scrolls to the last message and closes the more panel.
     */
    public void editClick(View v) {
        mListView.setSelection(mListView.getCount() - 1);
        if (more.getVisibility() == View.VISIBLE) {
            more.setVisibility(View.GONE);

        }

    }

    /**
     * Checks the user's coin balance against the call price, where an empty price counts as 0;
     * when short, it offers to open the top-up screen and returns false. For example a price of
     * "5.5" with 3 coins returns false.
     */
    private boolean checkCubi(String costPrice) {
        float price = 0;
        if (!TextUtils.isEmpty(costPrice)) {
            price = Float.valueOf(costPrice);
        }
        if (AccountInfoManager.sharedManager().userPropertyCoin() < price) {
            showAlertDialog("提示", String.format("您的约豆不足,无法进行通话,快去充值吧"), "去充值", new OnEnsureListener() {
                @Override
                public void ensure(boolean sure) {
                    if (sure) {
                        startActivity(new Intent(PFChatActivity.this, PFInsertCoinActivity.class));
                    }
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Starts a call only when the network is up, permission is loaded, the chatter is not blocked,
     * calls are allowed and the balance covers the price; each failed check shows its own toast.
     */
    public void setModeVoice(View view) {
        if (!PFNetwork.isNetworkConnected(this)) {
            showCustomToast("网络不通畅,请检查网络稍后再试");
            return;
        } else if (permission != null) {
            if (!permission.isBlack()) {
                if (permission.isCallAble()) {
                    if (PFNetwork.isNetworkConnected(this)) {
                        if (checkCubi(permission.callPrice)) {
                            onMakeCall("");
                        }
                    } else {
                        showCustomToast("网络不通畅,请检查网络稍后再试");
                    }
                } else {
                    showCustomToast("积满亲密度或相互关注才能通话哦");
                }
            } else {
                showCustomToast(getBlackToastString());
            }
        } else {
            showCustomToast("积满亲密度或相互关注才能通话哦");
        }
    }

    /**
     * Picks the blocked toast from the friendship block state: 1 or 3 means the user blocked the
     * chatter, 2 means the chatter blocked the user, and anything else gives the send-failed text.
     */
    private String getBlackToastString() {
        String string = "发送失败";

        if (permission != null && permission.friendship != null) {
            int blackState = permission.friendship.getBlackState();
            if (blackState == 1 || blackState == 3) {
                string = "Ta已经被你拉黑";
            } else if (blackState == 2) {
                string = "你已经被Ta拉黑";
            }
        }

        return string;
    }


    protected void showUserGuideTips() {
        findViewById(R.id.user_guide_layout).setVisibility(View.VISIBLE);
    }

    public void hideUserGuideTips(View v) {
        findViewById(R.id.user_guide_layout).setVisibility(View.GONE);
    }

    /**
     * Created fresh for each recording by readyOperation and reused for each countdown update.
     */
    private Toast mRecordTipsToast;

    /**
     * Shows the favor explanation only when permission carries tip text.
     */
    public void showFavorUsage(View view) {
        if (permission != null && !TextUtils.isEmpty(permission.favorTips)) {
            FavorUsageDialog.Builder builder = new FavorUsageDialog.Builder(this);
            builder.setTitle("亲密度说明");
            builder.setContent(permission.favorTips);
            builder.setSingleButton("我知道了", null);
            FavorUsageDialog dialog = builder.create();
            dialog.show();
        }
    }


    /**
     * Starts the countdown ticker and, unless already recording, marks the state, stops any
     * playback, and starts SDK voice recording on a worker thread into a file named after the
     * start time.
     */
    private void recordStart() throws IOException, RuntimeException {
        // Old ticks are removed first, so repeated presses never run two countdowns.
        mIMChatHandler.removeMessages(WHAT_ON_COMPUTATION_TIME);
        mIMChatHandler.sendEmptyMessageDelayed(WHAT_ON_COMPUTATION_TIME, 200);
        if (getRecordState() != RECORD_ING) {
            setRecordState(RECORD_ING);
            releaseVoiceAnim(-1);
            readyOperation();
            start_time = System.currentTimeMillis();
            // For example a start time of 1000 gives 1000.amr in the voice store;
            // getCurrentVoicePath rebuilds the same path later.
            currentRecName = start_time + ".amr";
            // Recording starts off the main thread; the amplitude and timeout callbacks below
            // touch views and send messages from wherever the SDK calls them.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final File directory = getCurrentVoicePath();

                    if (!checkeDeviceHelper()) {
                        return;
                    }
                    ECMessage message = ECMessage.createECMessage(ECMessage.Type.VOICE);
                    message.setTo(mGroupId);
                    message.setUserData(sortUserData());
                    ECVoiceMessageBody messageBody = new ECVoiceMessageBody(directory, 0);
                    message.setBody(messageBody);
                    try {
                        ECDevice.getECChatManager().startVoiceRecording(messageBody, new ECChatManager.OnRecordTimeoutListener() {
                            @Override
                            public void onRecordingTimeOut(long timeout) {
                                // Reaching the SDK time limit sends the recording as if the finger
                                // were lifted normally.
                                doProcesOperationRecordOver(false);
                            }

                            @Override
                            public void onRecordingAmplitude(double amplitude) {
                                amptitude = amplitude;
                                updateMicStatus();
                            }
                        });
                        voiceMessage.put(uniqueId, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Cancels when the cancel hint is showing at release, and sends otherwise.
     */
    private void recordStop() {
        handleMotionEventActionUp(mVoiceRcdHitCancelView.getVisibility() == View.VISIBLE);
    }

    /**
     * Shows the recording overlay and a countdown during the last seconds, then schedules itself
     * again in 300 ms through mUpdateMicStatusTimer until handleMotionEventActionUp removes it.
     */
    private void updateMicStatus() {

        // Seconds left out of 60: 53.4 s into recording gives 60 - 53 = 7.
        int lim = 60 - (int) ((System.currentTimeMillis() - start_time) / 1000);

        int ratio = (int) (100.00 * amptitude / 32768.00);


        if (recording_container.getVisibility() != View.VISIBLE) {
            recording_container.setVisibility(View.VISIBLE);
        }
        // The hint text is shown only for 1 to 9 seconds left, and cleared otherwise.
        if (lim < 10 && lim > 0) {
            recording_hint.setText(lim + "\"");
        } else {
            recording_hint.setText("");
        }

        mHandler.postDelayed(mUpdateMicStatusTimer, 300);
        recording_container.setVisibility(View.VISIBLE);
    }


    /**
     * Acts only while recording: it stops the mic updates, hides the overlay, stops SDK recording
     * and then finishes with or without sending.
     */
    private void handleMotionEventActionUp(boolean doCancle) {
        if (getRecordState() == RECORD_ING) {
            mHandler.removeCallbacks(mUpdateMicStatusTimer);
            recording_container.setVisibility(View.INVISIBLE);
            //后退正在录音停止发送
            if (!checkeDeviceHelper()) {
                return;
            }
            // The stop callback is empty; the recorded file is read straight after this call in
            // doProcesOperationRecordOver.
            ECDevice.getECChatManager().stopVoiceRecording(new ECChatManager.OnStopVoiceRecordingListener() {
                @Override
                public void onRecordingComplete() {

                }
            });
            doProcesOperationRecordOver(doCancle);
        }
    }

    /**
     * Ends a recording: a missing file, no device helper or a length under MIX_TIME counts as too
     * short. State returns to RECORD_NO before any exit. A cancel stores nothing; otherwise the
     * voice is sent, stored as type 3 with extension amr, and appended.
     */
    private void doProcesOperationRecordOver(boolean isCancleSend) {
        if (getRecordState() == RECORD_ING) {
            boolean isVoiceToShort = false;
            if (getCurrentVoicePath() == null || !new File(getCurrentVoicePath().getAbsolutePath()).exists() || !checkeDeviceHelper()) {
                isVoiceToShort = true;
            } else {
                recodeTime = DemoUtils.calculateVoiceTime(getCurrentVoicePath().getAbsolutePath());
                if (!isRecordAndSend && recodeTime < MIX_TIME) {
                    isVoiceToShort = true;
                }
            }
            // Resetting here means a second call, from the timeout and the finger release
            // together, finds the state no longer recording and does nothing.
            setRecordState(RECORD_NO);

            // Too short and not cancelled only shows a warning; nothing is sent or stored.
            if (isVoiceToShort && !isCancleSend) {
                recording_hint.setText("时间太短");
                showCustomToast("!说话时间太短");
                return;
            }

            if (!isCancleSend) {
                IMChatMessageDetail mVoicechatMessageDetail = IMChatMessageDetail.getGroupItemMessage(3, 0, mGroupId);
                mVoicechatMessageDetail.setFilePath(getCurrentVoicePath().getAbsolutePath());
                // When the SDK is not used, the id is taken out of voiceMessage and the item is
                // stored under the current uniqueId.
                if (!isRecordAndSend && checkeDeviceHelper()) {
                    ECMessage message = ECMessage.createECMessage(ECMessage.Type.VOICE);
                    message.setTo(mGroupId);
                    ECVoiceMessageBody body = new ECVoiceMessageBody(getCurrentVoicePath().getAbsoluteFile(), 0);
                    message.setBody(body);
                    message.setUserData(sortUserData());
                    uniqueId = ECDevice.getECChatManager().sendMessage(message, CCPHelper.getInstance());
                } else {
                    voiceMessage.remove(uniqueId);
                }
                try {
                    mVoicechatMessageDetail.setMessageId(uniqueId);
                    mVoicechatMessageDetail.setUserData(sortUserData());
                    mVoicechatMessageDetail.setFileExt("amr");
                    CCPSqliteManager.getInstance().insertIMMessage(mVoicechatMessageDetail);
                    notifyGroupDateChange(mVoicechatMessageDetail);

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        // Cleared even when no recording was active.
        recodeTime = 0;
    }

    /**
     * Built from the voice store folder and the name set in recordStart, so before the first
     * recording the name part is null.
     */
    private File getCurrentVoicePath() {
        File mVoice = new File(MusicApplication.shareInstance().getVoiceStore(), this.currentRecName);
        return mVoice;
    }

    /**
     * Runs the mic status timer on the main thread.
     */
    private final Handler mHandler = new Handler();//麦克风动画显示handler
    private String currentRecName;
    private long start_time;

    AnimationDrawable mVoiceAnimation = null;
    ImageView mVoiceAnimImage;

    private final static int TYPE_VOICE_PLAYING = 3;
    private final static int TYPE_VOICE_STOP = 4;
    /**
     * Only TYPE_VOICE_PLAYING and TYPE_VOICE_STOP are used; the 8236 handler case and
     * releaseVoiceAnim return it to stop.
     */
    private int mVoicePlayState = TYPE_VOICE_STOP;
    /**
     * Adapter position of the voice being played, or -1; ViewPlayAnim compares it to a tapped
     * position to toggle playback off.
     */
    private int mPlayPosition = -1;
    private Runnable mUpdateMicStatusTimer = new Runnable() {
        @Override
        public void run() {
            updateMicStatus();
        }
    };

    public int getRecordState() {
        return mRecordState;
    }

    public void setRecordState(int state) {
        this.mRecordState = state;
    }

    /**
     * Stops and rewinds the current voice animation, then stops playback if it was running. It
     * returns the position that was playing, or -1 when nothing played, so a second tap on the
     * same item can stop it.
     */
    private int releaseVoiceAnim(int position) {
        int playPosition = -1;
        if (mVoiceAnimation != null) {
            mVoiceAnimation.stop();
            int rId = mVoiceAnimImage.getId();
            if (rId == R.id.voice_chat_recd_tv_l) {
                int voicePlayFrom = R.anim.voice_play_from;
            } else if (rId == R.id.voice_chat_recd_tv_r) {
                int voicePlayTo = R.anim.voice_play_to;
            }
            mVoiceAnimation.selectDrawable(0);
            mVoiceAnimation = null;
            mVoiceAnimImage = null;

        }
        // Only -1 clears the stored play position; other values leave it for the playing check
        // below.
        if (position == -1) {
            mPlayPosition = position;
        }
        if (mVoicePlayState == TYPE_VOICE_PLAYING) {
            if (!checkeDeviceHelper()) {
                return playPosition;
            }
            MediaPlayTools.getInstance().stop();
            CCPAudioManager.getInstance().resetSpeakerState(this);
            mVoicePlayState = TYPE_VOICE_STOP;
            playPosition = mPlayPosition;
        }
        return playPosition;
    }

    /**
     * Resets the countdown start and the warning toast so each recording times from zero.
     */
    private void readyOperation() {
        computationTime = -1;
        mRecordTipsToast = null;
    }

    /**
     * Elapsed-realtime start of the countdown, set on the first tick; -1 means not started.
     */
    private long computationTime = -1;

    /**
     * Returns false once 60 s have passed since the first tick, which stops the ticker; between 50
     * s and 60 s it updates the hint and a toast with the seconds left.
     */
    private boolean promptRecordTime() {
        if (computationTime == -1) {
            computationTime = SystemClock.elapsedRealtime();
        }
        long recodeTime = SystemClock.elapsedRealtime() - computationTime;
        // warn during the last 10 seconds of the 60 second limit
        if (recodeTime >= 50000 && recodeTime <= 60000) {
            if (mRecordTipsToast == null) {
                // For example 52,300 ms elapsed gives (60000 - 52300) / 1000 = 7 seconds left.
                int less = (int) ((60000 - recodeTime) / 1000);
                recording_hint.setText(getString(R.string.chatting_rcd_time_limit, less));
                mRecordTipsToast = Toast.makeText(getApplicationContext(),
                        getString(R.string.chatting_rcd_time_limit, less), Toast.LENGTH_SHORT);
            }
            if (mRecordTipsToast != null) {
                int less = (int) ((60000 - recodeTime) / 1000);
                recording_hint.setText(getString(R.string.chatting_rcd_time_limit, less));
                mRecordTipsToast.setText(getString(R.string.chatting_rcd_time_limit, less));
                mRecordTipsToast.show();
            }
        } else if (recodeTime >= 60000) {
            return false;
        }
        return true;
    }

    /**
     * True when the voice file exists; otherwise shows a file-missing toast.
     */
    boolean isLocalAmr(String url) {
        File file = new File(url);
        if (file.exists()) {
            return true;
        } else {
            Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show();
        }
        return false;
    }


    /**
     * Plays the voice file for a list position and animates its icon. A tap on the item already
     * playing only stops it, because releaseVoiceAnim returns that position: with position 4
     * playing, tapping 4 stops, while tapping 6 stops 4 and starts 6.
     */
    void ViewPlayAnim(ImageView view, String originUrl, int position) {
        int releasePosition = releaseVoiceAnim(position);
        if (releasePosition == position)
            return;
        mPlayPosition = position;
        try {
            if (TextUtils.isEmpty(originUrl) || !isLocalAmr(originUrl)) {
                return;
            }
            if (mVoicePlayState != TYPE_VOICE_STOP) {
                return;
            }
            if (!checkeDeviceHelper()) {
                return;
            }
            mVoiceAnimation = (AnimationDrawable) view.getDrawable();

            mVoiceAnimImage = view;
            // The speaker or earpiece route is set before playing, and a toast names the route in
            // use.
            CCPAudioManager.getInstance().switchSpeakerEarpiece(this, isEarpiece);
            MediaPlayTools.getInstance().playVoice(originUrl, !isEarpiece);
            updateVoicePlayModelView(isEarpiece);
            mVoiceAnimation.start();
            mVoicePlayState = TYPE_VOICE_PLAYING;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * true shows the earpiece label and false the speaker label.
     */
    private void updateVoicePlayModelView(boolean switchTo) {
        String showTitle = "";
        if (switchTo) {
            showTitle = "话筒";
        } else {
            showTitle = "扬声器";
        }
        showCustomToast(showTitle);
    }


    /**
     * Request codes for the image sources; onActivityResult checks these first, on RESULT_OK only.
     */
    private int REQUEST_CAMERA = 0, SELECT_FILE = 1;
    private int REQUEST_FIRST_FILE = 2, REQUEST_REPLACE_FILE = 3;
    /**
     * REQUEST_CODE_SHARE_WORK and CAMERA_RECORD_ACTIVITY share the value 13.
     */
    public static final int REQUEST_CODE_TAKE_PICTURE = 11, REQUEST_CODE_SHARE_WORK = 13;
    public static final int REQUEST_CODE_SELECT_FILE = 12;
    protected static final int CAMERA_RECORD_ACTIVITY = 13;


    /**
     * Reads the session from the store on the IM executor. With a second parameter it fetches new
     * unread messages, marks them read and appends them; otherwise it reloads every message for
     * curDate and replaces the current list.
     */
    class IMListyncTask extends AsyncTask<String, Void, ArrayList<IMChatMessageDetail>> {

        boolean isReceiveNewMessage = false;

        @Override
        protected ArrayList<IMChatMessageDetail> doInBackground(String... params) {
            if (params != null && params.length > 0) {
                try {
                    // Only the presence of a second parameter matters; its value is not passed to
                    // the query.
                    if (params.length > 1) {
                        ArrayList<IMChatMessageDetail> list = CCPSqliteManager.getInstance().queryNewIMMessagesBySessionId(params[0]);
                        CCPSqliteManager.getInstance().updateIMMessageUnreadStatusToRead(list, 1);
                        isReceiveNewMessage = true;
                        return list;
                    } else {
                        // Starts a second background thread to mark the session read while this
                        // one queries.
                        updateReadStatus();
                        return CCPSqliteManager.getInstance().queryIMMessagesBySessionId(params[0], curDate);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<IMChatMessageDetail> result) {
            super.onPostExecute(result);
            // An empty result changes nothing, so the list keeps what it shows.
            if (result != null && !result.isEmpty()) {
                if (isReceiveNewMessage && mIMGroupApapter != null) {
                    for (IMChatMessageDetail imCMessageDetail : result) {
                        mIMGroupApapter.insert(imCMessageDetail, mIMGroupApapter.getCount());
                    }
                } else {
                    if (mIMGroupApapter == null) {
                        mIMGroupApapter = new IMGroupChatItemAdapter(result, null);
                        mListView.setAdapter(mIMGroupApapter);
                    } else {
                        mIMGroupApapter.freshList(result);
                    }

                    int bottom = Math.max(0, mIMGroupApapter.getCount() - 1);
                    mListView.setSelection(bottom);
                    IMChatMessageDetail detail = result.get(result.size() - 1);
                    freshTitle();
                }
            } else if (result == null && (mIMGroupApapter == null || mIMGroupApapter.getCount() <= 0)) {
                // A failed query with nothing shown clears the list and shows the guide panel.
                mIMGroupApapter = null;
                mListView.setAdapter(null);
                showUserGuideTips();
            }
        }
    }

    /**
     * Loads one history page on the IM executor with parameters session id, offset and limit, and
     * ends the pull-to-refresh whatever the result.
     */
    class IMListyncPageTask extends AsyncTask<String, Void, ArrayList<IMChatMessageDetail>> {

        boolean isReceiveNewMessage = false;

        @Override
        protected ArrayList<IMChatMessageDetail> doInBackground(String... params) {
            if (params != null && params.length > 2) {
                try {
                    return CCPSqliteManager.getInstance().queryPageIMMessagesBySessionId(params[0], Integer.valueOf(params[1]), Integer.valueOf(params[2]), curDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<IMChatMessageDetail> result) {
            super.onPostExecute(result);
            if (result != null && !result.isEmpty()) {
                // A full page means more may exist, so the offset moves on; a short page sets
                // pageSize to 0, and later pulls then pass a limit of 0.
                if (result.size() == pageSize)
                    pageNo++;
                else
                    pageSize = 0;
                if (mIMGroupApapter == null) {
                    mIMGroupApapter = new IMGroupChatItemAdapter(null, result);
                    mListView.setAdapter(mIMGroupApapter);
                    mListView.setSelection(result.size() - 1);
                } else {
                    // Normal transcript mode stops the list from jumping to the bottom when older
                    // rows are put in front.
                    mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                    mIMGroupApapter.insertList(result);
                }
            }
            // Called on every result, empty or failed included, so the refresh header never stays
            // open.
            ptrFrameLayout.refreshComplete();
        }
    }


    /**
     * Shows two lists as one: historyMsg (pages loaded by pull) first, then iChatMsg (full reloads
     * and new or sent messages). Positions below historyMsg.size() map to history; the rest map
     * into iChatMsg.
     */
    class IMGroupChatItemAdapter extends BaseAdapter {
        public List<IMChatMessageDetail> iChatMsg;
        public List<IMChatMessageDetail> historyMsg;
        LayoutInflater mInflater;
        private static final int TYPE_COUNT = 3;
        private static final int TYPE_TEXT = 0, TYPE_TIPS = 1, TYPE_PICKTURE = 2;

        /**
         * Null lists become empty lists, so getItem and insert can index both without null checks.
         */
        public IMGroupChatItemAdapter(List<IMChatMessageDetail> iChatMsg, List<IMChatMessageDetail> history) {
            if (iChatMsg != null) {
                this.iChatMsg = iChatMsg;
            } else {
                this.iChatMsg = new ArrayList<>();
            }
            if (history != null) {
                this.historyMsg = history;
            } else {
                this.historyMsg = new ArrayList<>();
            }
            mInflater = getLayoutInflater();
        }

        /**
         * Sets the send state of the first message with that id, checking current messages before
         * history, and redraws only if one matched.
         */
        public void updateMessageState(String messageId, int state) {
            boolean optioned = false;
            for (IMChatMessageDetail messageDetail : iChatMsg) {
                if (TextUtils.equals(messageDetail.getMessageId(), messageId)) {
                    messageDetail.setImState(state);
                    optioned = true;
                    break;
                }
            }
            if (!optioned) {
                for (IMChatMessageDetail messageDetail : historyMsg) {
                    if (TextUtils.equals(messageDetail.getMessageId(), messageId)) {
                        messageDetail.setImState(state);
                        optioned = true;
                        break;
                    }
                }
            }
            if (optioned) {
                notifyDataSetChanged();
            }
        }

        /**
         * Replaces only the current list; history pages stay in front.
         */
        public void freshList(List<IMChatMessageDetail> iChatMsg) {
            this.iChatMsg = iChatMsg;
            notifyDataSetChanged();
        }

        /**
         * Puts an older page in front of history and selects the row after it, which is the
         * previously first row, so the view does not jump: after prepending 20, position 20 is
         * selected.
         */
        public void insertList(List<IMChatMessageDetail> iChatMsg) {
            this.historyMsg.addAll(0, iChatMsg);
            notifyDataSetChanged();
            mListView.setSelection(iChatMsg.size());
        }

        /**
         * index is a whole-list position, so the history size is subtracted: with 20 history and 5
         * current messages, inserting at 25 appends at index 5 of iChatMsg.
         */
        public void insert(IMChatMessageDetail object, int index) {
            if (historyMsg != null) index -= historyMsg.size();
            this.iChatMsg.add(index, object);
            notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        public int getCount() {
            int chatCount = 0;
            int historyCount = 0;
            if (iChatMsg != null)
                chatCount = iChatMsg.size();
            if (historyMsg != null)
                historyCount = historyMsg.size();

            return historyCount + chatCount;
        }

        /**
         * For example with 20 history rows, position 3 is history 3 and position 22 is current
         * message 2.
         */
        public IMChatMessageDetail getItem(int position) {
            if (position < historyMsg.size())
                return historyMsg.get(position);
            return iChatMsg.get(position - historyMsg.size());
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Empty user data means plain text; otherwise the typed message's type picks tips for
         * Type_Insert and picture for Type_Image, and every other type is text.
         */
        @Override
        public int getItemViewType(int position) {
            IMChatMessageDetail item = getItem(position);
            if (TextUtils.isEmpty(item.getUserData()))
                return TYPE_TEXT;
            Gson gson = new Gson();
            Log.i("tag_share_work", "msg: " + item.getMessageContent());
            if (item.getUserData() != null) {
                switch (item.getTypedMessage().getMessageType()) {
                    case Type_Insert:
                        return TYPE_TIPS;
                    case Type_Image:
                        return TYPE_PICKTURE;
                }
            } else {
                Log.i("tag_share_work", "msg: " + item.getMessageContent());
            }
            return TYPE_TEXT;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            GroupMsgHolder holder = null;
            TipsMsgHolder tipsMsgHolder = null;

            final int type = getItemViewType(position);

            // A recycled view is reused by casting its tag to the holder class that matches this
            // row's type.
            if (convertView != null && convertView.getTag() != null) {
                switch (type) {
                    case TYPE_TIPS:
                        tipsMsgHolder = (TipsMsgHolder) convertView.getTag();
                        break;
                    default:
                        holder = (GroupMsgHolder) convertView.getTag();
                        break;
                }
            } else {
                // Text and picture rows inflate the same layout and differ only in which parts are
                // made visible below.
                switch (type) {
                    case TYPE_TEXT:
                    case TYPE_PICKTURE:
                        convertView = mInflater.inflate(R.layout.list_item_voice_mseeage, null);
                        holder = new GroupMsgHolder();
                        convertView.setTag(holder);

                        holder.lavatar = (InstrumentedDraweeView) convertView.findViewById(R.id.voice_chat_avatar_l);
                        holder.ravatar = (InstrumentedDraweeView) convertView.findViewById(R.id.voice_chat_avatar_r);

                        holder.rimg = (InstrumentedDraweeView) convertView.findViewById(R.id.chat_img_r);
                        holder.limg = (InstrumentedDraweeView) convertView.findViewById(R.id.chat_img_l);

                        holder.gLayoutLeft = (LinearLayout) convertView.findViewById(R.id.voice_item_left);
                        holder.gLayoutRight = (LinearLayout) convertView.findViewById(R.id.voice_item_right);

                        holder.gTime = (TextView) convertView.findViewById(R.id.voice_chat_time);
                        holder.gNameleft = (TextView) convertView.findViewById(R.id.name_l);
                        holder.gNameRight = (TextView) convertView.findViewById(R.id.name_r);

                        /**
                         * Left
                         */
                        holder.gVoiceChatLyLeft = (LinearLayout) convertView.findViewById(R.id.voice_chat_ly_l);
                        holder.gIMChatLyLeft = (LinearLayout) convertView.findViewById(R.id.im_chat_ly);
                        holder.gIMChatLyLeft_btn_play = (AudioPlayButton) convertView.findViewById(R.id.btn_play);

                        /**
                         * Right
                         */
                        holder.gVoiceChatLyRight = (LinearLayout) convertView.findViewById(R.id.voice_chat_ly_r);
                        holder.gIMChatLyRight = (View) convertView.findViewById(R.id.im_chat_ly_r);
                        holder.gIMChatLyRight_btn_play = (AudioPlayButton) convertView.findViewById(R.id.btn_play_right);

                        holder.imFileNameLeft = (HtmlView) convertView.findViewById(R.id.file_name_left);
                        holder.imFileNameRight = (HtmlView) convertView.findViewById(R.id.file_name_right);

                        holder.imFileNameLeftText = (EmojiTextView) convertView.findViewById(R.id.file_name_left_text);
                        holder.imFileNameRightText = (EmojiTextView) convertView.findViewById(R.id.file_name_right_text);


                        holder.imTimeLeft = (TextView) convertView.findViewById(R.id.im_chat_time_left);
                        holder.imTimeRight = (TextView) convertView.findViewById(R.id.im_chat_time_right);

                        holder.lDuration = (TextView) convertView.findViewById(R.id.voice_content_len_l);
                        holder.rDuration = (TextView) convertView.findViewById(R.id.voice_content_len_r);

                        holder.vChatContentFrom = (ImageView) convertView.findViewById(R.id.voice_chat_recd_tv_l);
                        holder.vChatContentTo = (ImageView) convertView.findViewById(R.id.voice_chat_recd_tv_r);

                        holder.rProBar = (ProgressBar) convertView.findViewById(R.id.voice_sending_r);
                        holder.vErrorIcon = (ImageView) convertView.findViewById(R.id.error_Icon);
                        // The error icon routes to the activity's onClick, which reads the
                        // position tag set for failed rows.
                        holder.vErrorIcon.setOnClickListener(PFChatActivity.this);
                        //link
                        holder.linkSendItemLayout = (LinearLayout) convertView.findViewById(R.id.im_link_ly_r);
                        holder.linkSendImg = (InstrumentedDraweeView) convertView.findViewById(R.id.link_img_ly_r);
                        holder.linkSendTitle = (EmojiTextView) convertView.findViewById(R.id.link_title_ly_r);
                        holder.linkSendDescription = (EmojiTextView) convertView.findViewById(R.id.link_description_ly_r);

                        holder.linkRecieveItemLayout = (LinearLayout) convertView.findViewById(R.id.im_link_ly);
                        holder.linkRecieveImg = (InstrumentedDraweeView) convertView.findViewById(R.id.link_img_ly);
                        holder.linkRecieveTitle = (EmojiTextView) convertView.findViewById(R.id.link_title_ly);
                        holder.linkRecieveDescription = (EmojiTextView) convertView.findViewById(R.id.link_description_ly);

                        break;
                    case TYPE_TIPS:
                        convertView = mInflater.inflate(R.layout.list_item_tips_message, null);
                        tipsMsgHolder = new TipsMsgHolder();
                        convertView.setTag(tipsMsgHolder);
                        tipsMsgHolder.gTime = (TextView) convertView.findViewById(R.id.time);
                        tipsMsgHolder.tipsContent = (HtmlView) convertView.findViewById(R.id.tipscontent);
                        break;
                }
            }

            final IMChatMessageDetail item = getItem(position);
            if (item != null) {
                switch (type) {
                    case TYPE_TEXT:
                    case TYPE_PICKTURE:
                        // State 3 from another account puts the row on the left; everything else,
                        // own messages included, goes on the right.
                        if (item.getImState() == 3 && !(item.getGroupSender().equalsIgnoreCase(AccountInfoManager.sharedManager().userRonglianVoipAccount()))) {
                            holder.gLayoutLeft.setVisibility(View.VISIBLE);
                            holder.gLayoutRight.setVisibility(View.GONE);

                            String groupSender = item.getGroupSender();
                            // Long sender ids are cut to their last four characters, so "abcdefgh"
                            // shows "efgh".
                            if (!TextUtils.isEmpty(groupSender) && groupSender.length() > 4)
                                groupSender = groupSender.substring(groupSender.length() - 4, groupSender.length());
                            holder.gNameleft.setText(groupSender);
                            InstrumentedDraweeView view = holder.lavatar;
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        JSONObject object = new JSONObject(item.getUserData());
                                        JSONObject attr = object.optJSONObject(item.getGroupSender());
                                        int uid = attr.optInt("userId");
                                        String nickname = attr.optString("nickname");
                                        toUser(uid, nickname);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                            // In group chats the avatar is reloaded on every bind, since recycled
                            // rows may belong to different senders; otherwise a row loads it once.
                            if (view.getController() == null || PFChatActivity.this.mGroupId.startsWith("g")) {
                                int photoW = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
                                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(getSenderPid(item), new PFInterface.Size(photoW, photoW)))).build();
                                DraweeController draweeController = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(view.getController()).setControllerListener(view.getListener()).setAutoPlayAnimations(false).build();
                                view.setController(draweeController);
                            }

                            String att = item.getAttachmentId();
                            holder.gIMChatLyLeft_btn_play.setVisibility(View.GONE);
                            // A positive attachment id shows the play button for it; text that is
                            // not a number throws NumberFormatException.
                            if (!TextUtils.isEmpty(att) && Integer.valueOf(att) > 0) {
                                String[] arr = new String[]{att};
                                holder.gIMChatLyLeft_btn_play.setRecource(arr, false);
                                holder.gIMChatLyLeft_btn_play.setVisibility(View.VISIBLE);
                            }

                            // Type 3 is voice: the voice bubble shows, the other bodies hide, and
                            // the animation is rewound to its first frame.
                            if (item.getMessageType() == 3) {
                                holder.gVoiceChatLyLeft.setVisibility(View.VISIBLE);
                                holder.gIMChatLyLeft.setVisibility(View.GONE);
                                holder.gTime.setVisibility(View.VISIBLE);
                                holder.limg.setVisibility(View.GONE);
                                holder.linkRecieveItemLayout.setVisibility(View.GONE);

                                int duration = (int) Math.ceil(DemoUtils.calculateVoiceTime(item.getFilePath()));
                                if (duration == 0) {
                                    duration = 1;
                                }
                                holder.lDuration.setText(new StringBuilder().append(duration).append(("''")).toString());
                                // Width grows with length: 100 + duration / 60 * 100, so 30 s
                                // gives 150 and 60 s gives 200, passed through DensityUtil.dip2px.
                                holder.gVoiceChatLyLeft.getLayoutParams().width = DensityUtil.dip2px(PFChatActivity.this, 100 + duration / 60f * 100);
                                final GroupMsgHolder finalHolder = holder;
                                ((AnimationDrawable) holder.vChatContentFrom.getDrawable()).stop();
                                ((AnimationDrawable) holder.vChatContentFrom.getDrawable()).selectDrawable(0);
                                // Plays only when the file exists on disk; otherwise shows the
                                // media_ejected toast.
                                holder.gVoiceChatLyLeft.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!TextUtils.isEmpty(item.getFilePath()) && new File(item.getFilePath()).exists()) {
                                            ViewPlayAnim(finalHolder.vChatContentFrom, item.getFilePath(), position);
                                        } else {
                                            Toast.makeText(getApplicationContext(), R.string.media_ejected, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            } else if (item.getTypedMessage().getMessageType() == MessageType.Type_Image) {
                                holder.gVoiceChatLyLeft.setVisibility(View.GONE);
                                holder.gIMChatLyLeft.setVisibility(View.GONE);
                                holder.limg.setVisibility(View.VISIBLE);
                                holder.linkRecieveItemLayout.setVisibility(View.GONE);
                                // A received picture is loaded from its path when one is set, or
                                // else from its attachment id; the id must be non-null before
                                // either is tried.
                                if (item.getTypedMessage() != null && item.getTypedMessage().getImg_info() != null && item.getTypedMessage().getImg_info().getId() != null && item.getTypedMessage().getImg_info().getPath() != null) {
                                    if (!TextUtils.isEmpty(item.getTypedMessage().getImg_info().getPath())) {
                                        view = holder.limg;
                                        float[] wh = BitmapUtils.getScaledWAndH(item.getTypedMessage().getImg_info().getWidth(), item.getTypedMessage().getImg_info().getHeight());
                                        BitmapUtils.BitmapBean bitmapBean = new BitmapUtils.BitmapBean(null, wh[0], wh[1]);
                                        view.getLayoutParams().width = DensityUtil.dip2px(PFChatActivity.this, 100);
                                        // Landscape and square pictures use width 100; a portrait
                                        // picture narrows by its ratio, so scaled values of 60 by
                                        // 120 give 100 * 60 / 120 = 50.
                                        if (bitmapBean.width < bitmapBean.height) {
                                            view.getLayoutParams().width = DensityUtil.dip2px(PFChatActivity.this, 100 * bitmapBean.width / bitmapBean.height);
                                        }
                                        view.requestLayout();
                                        PFFrescoUtils.loadBubbleImageWithUri(Uri.parse(item.getTypedMessage().getImg_info().getPath()), PFFrescoUtils.BubbleDirection.Bubble_Right, holder.limg, PFChatActivity.this);
                                        holder.limg.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                startActivity(PhotoDetailsActivity.createIntent(PFChatActivity.this, item.getTypedMessage().getImg_info().getPath()));
                                            }
                                        });
                                    } else if (item.getTypedMessage().getImg_info().getId() != null) {
                                        PFFrescoUtils.loadBubbleImageIconWithAttachmentId(item.getTypedMessage().getImg_info().getId(), PFFrescoUtils.BubbleDirection.Bubble_Right, holder.limg, PFChatActivity.this);
                                        holder.limg.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                startActivity(PhotoDetailsActivity.createIntent(PFChatActivity.this, item.getTypedMessage().getImg_info().getId()));
                                            }
                                        });
                                    }
                                }
                            } else if (item.getTypedMessage().getMessageType() == MessageType.Type_Link){
                                holder.gVoiceChatLyLeft.setVisibility(View.GONE);
                                holder.gIMChatLyLeft.setVisibility(View.GONE);
                                holder.limg.setVisibility(View.GONE);
                                holder.linkRecieveItemLayout.setVisibility(View.VISIBLE);

                                if (item.getTypedMessage() != null && item.getTypedMessage().getLink_info() != null && item.getTypedMessage().getLink_info().getIcon() != null){
                                    holder.linkRecieveTitle.setText(item.getTypedMessage().getLink_info().getTitle());
                                    holder.linkRecieveDescription.setText(item.getTypedMessage().getLink_info().getDescription());
                                    PFFrescoUtils.loadImageIconWithAttachmentId(item.getTypedMessage().getLink_info().getIcon(), holder.linkRecieveImg, PFChatActivity.this);
                                    holder.linkRecieveItemLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            CCPAudioManager.getInstance().switchSpeakerEarpiece(PFChatActivity.this, false);
                                            startActivity(WebViewActivity.createActivity(PFChatActivity.this, item.getTypedMessage().getLink_info().getUrl()));
                                        }
                                    });
                                }
                            } else {
                                holder.gVoiceChatLyLeft.setVisibility(View.GONE);
                                holder.gIMChatLyLeft.setVisibility(View.VISIBLE);
                                holder.limg.setVisibility(View.GONE);
                                holder.linkRecieveItemLayout.setVisibility(View.GONE);

                                // HTML content is unescaped, wrapped in a div and rendered by
                                // HtmlView; plain text goes to the emoji view and is linkified.
                                // Both offer long-press copy.
                                if (LinkUtils.isHtml(item.getTypedMessage().getMessageContent())) {
                                    holder.imFileNameLeft.setVisibility(View.VISIBLE);
                                    holder.imFileNameLeftText.setVisibility(View.GONE);
                                    StringBuilder builder = new StringBuilder();
                                    builder.append("<div>");
                                    builder.append(StringEscapeUtils.unescapeHtml4(item.getTypedMessage().getMessageContent()));
                                    builder.append("</div>");
                                    holder.imFileNameLeft.loadHtml(builder.toString());
                                    holder.imFileNameLeft.setOnLongClickListener(new CopyOnclick(builder.toString()));
                                } else {
                                    holder.imFileNameLeft.setVisibility(View.GONE);
                                    holder.imFileNameLeftText.setVisibility(View.VISIBLE);
                                    holder.imFileNameLeftText.setText(item.getTypedMessage().getMessageContent());
                                    holder.imFileNameLeftText.setOnLongClickListener(new CopyOnclick(item.getTypedMessage().getMessageContent()));
                                    LinkUtils.linkfy(holder.imFileNameLeftText);
                                }

                                holder.imTimeLeft.setVisibility(View.GONE);
                            }
                        } else {
                            // Sent rows show the user's own portrait, loaded only when the view
                            // has no controller yet.
                            holder.gLayoutLeft.setVisibility(View.GONE);
                            holder.gLayoutRight.setVisibility(View.VISIBLE);

                            InstrumentedDraweeView view = holder.ravatar;
                            if (view.getController() == null) {
                                int photoW = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
                                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(AccountInfoManager.sharedManager().loginUserPortrait(), new PFInterface.Size(photoW, photoW)))).build();
                                DraweeController draweeController = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(view.getController()).setControllerListener(view.getListener()).setAutoPlayAnimations(false).build();
                                view.setController(draweeController);
                            }

                            if (item.getMessageType() == 3) {
                                holder.gVoiceChatLyRight.setVisibility(View.VISIBLE);
                                holder.gIMChatLyRight.setVisibility(View.GONE);
                                holder.rimg.setVisibility(View.GONE);
                                holder.gTime.setVisibility(View.VISIBLE);
                                holder.linkSendItemLayout.setVisibility(View.GONE);

                                int duration = 0;
                                // The voice length is read only when the device helper is present;
                                // otherwise the row shows 1''.
                                if (checkeDeviceHelper()) {
                                    duration = (int) Math.ceil(DemoUtils.calculateVoiceTime(item.getFilePath()));
                                }
                                if (duration == 0) {
                                    duration = 1;
                                }
                                holder.rDuration.setText(new StringBuilder().append(duration).append(("''")).toString());
                                holder.gVoiceChatLyRight.getLayoutParams().width = DensityUtil.dip2px(PFChatActivity.this, 100 + duration / 60f * 100);
                                final GroupMsgHolder finalHolder1 = holder;
                                ((AnimationDrawable) holder.vChatContentTo.getDrawable()).stop();
                                ((AnimationDrawable) holder.vChatContentTo.getDrawable()).selectDrawable(0);
                                holder.gVoiceChatLyRight.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!TextUtils.isEmpty(item.getFilePath()) && new File(item.getFilePath()).exists()) {
                                            ViewPlayAnim(finalHolder1.vChatContentTo, item.getFilePath(), position);
                                        } else {
                                            Toast.makeText(getApplicationContext(), R.string.media_ejected, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            } else if (item.getTypedMessage().getMessageType() == MessageType.Type_Image) {
                                holder.gVoiceChatLyRight.setVisibility(View.GONE);
                                holder.gIMChatLyRight.setVisibility(View.GONE);
                                holder.rimg.setVisibility(View.VISIBLE);
                                holder.linkSendItemLayout.setVisibility(View.GONE);
                                if (!TextUtils.isEmpty(item.getTypedMessage().getImg_info().getPath())) {
                                    view = holder.rimg;
                                    float[] wh = BitmapUtils.getScaledWAndH(item.getTypedMessage().getImg_info().getWidth(), item.getTypedMessage().getImg_info().getHeight());
                                    BitmapUtils.BitmapBean bitmapBean = new BitmapUtils.BitmapBean(null, wh[0], wh[1]);
                                    view.getLayoutParams().width = DensityUtil.dip2px(PFChatActivity.this, 100);
                                    if (bitmapBean.width < bitmapBean.height) {
                                        view.getLayoutParams().width = DensityUtil.dip2px(PFChatActivity.this, 100 * bitmapBean.width / bitmapBean.height);
                                    }
                                    view.requestLayout();
                                    PFFrescoUtils.loadBubbleImageWithUri(Uri.fromFile(new File(item.getTypedMessage().getImg_info().getPath())), PFFrescoUtils.BubbleDirection.Bubble_Left, holder.rimg, PFChatActivity.this);
                                    holder.rimg.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startActivity(PhotoDetailsActivity.createIntent(PFChatActivity.this, item.getTypedMessage().getImg_info().getPath()));
                                        }
                                    });
                                } else if (!TextUtils.isEmpty(item.getTypedMessage().getImg_info().getId())) {

                                    PFFrescoUtils.loadBubbleImageIconWithAttachmentId(item.getTypedMessage().getImg_info().getId(), PFFrescoUtils.BubbleDirection.Bubble_Left, holder.rimg, PFChatActivity.this);
                                    holder.rimg.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startActivity(PhotoDetailsActivity.createIntent(PFChatActivity.this, item.getTypedMessage().getImg_info().getId()));
                                        }
                                    });
                                }
                            } else if (item.getTypedMessage().getMessageType() == MessageType.Type_Link){
                                holder.gVoiceChatLyRight.setVisibility(View.GONE);
                                holder.gIMChatLyRight.setVisibility(View.GONE);
                                holder.rimg.setVisibility(View.GONE);
                                holder.linkSendItemLayout.setVisibility(View.VISIBLE);
                                if (!TextUtils.isEmpty(item.getTypedMessage().getLink_info().getIcon())){
                                    PFFrescoUtils.loadImageIconWithAttachmentId(item.getTypedMessage().getLink_info().getIcon(), holder.linkSendImg, PFChatActivity.this);
                                    holder.linkSendTitle.setText(item.getTypedMessage().getLink_info().getTitle());
                                    holder.linkSendDescription.setText(item.getTypedMessage().getLink_info().getDescription());
                                    holder.linkSendItemLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            CCPAudioManager.getInstance().switchSpeakerEarpiece(PFChatActivity.this, false);
                                            startActivity(WebViewActivity.createActivity(PFChatActivity.this, item.getTypedMessage().getLink_info().getUrl()));
                                        }
                                    });
                                }
                            } else {
                                holder.gVoiceChatLyRight.setVisibility(View.GONE);
                                holder.gIMChatLyRight.setVisibility(View.VISIBLE);
                                holder.rimg.setVisibility(View.GONE);
                                holder.linkSendItemLayout.setVisibility(View.GONE);
                                if (LinkUtils.isHtml(item.getTypedMessage().getMessageContent())) {
                                    holder.imFileNameRight.setVisibility(View.VISIBLE);
                                    holder.imFileNameRightText.setVisibility(View.GONE);
                                    StringBuilder builder = new StringBuilder();
                                    builder.append("<div>");
                                    builder.append(StringEscapeUtils.unescapeHtml4(item.getTypedMessage().getMessageContent()));
                                    builder.append("</div>");
                                    holder.imFileNameRight.loadHtml(builder.toString());
                                    holder.imFileNameRight.setOnLongClickListener(new CopyOnclick(builder.toString()));
                                } else {
                                    holder.imFileNameRight.setVisibility(View.GONE);
                                    holder.imFileNameRightText.setVisibility(View.VISIBLE);
                                    holder.imFileNameRightText.setText(item.getTypedMessage().getMessageContent());
                                    holder.imFileNameRightText.setOnLongClickListener(new CopyOnclick(item.getTypedMessage().getMessageContent()));
                                    LinkUtils.linkfy(holder.imFileNameRightText);
                                }
                            }

                            // The state sets the right-side markers: 0 shows the progress bar, 1
                            // shows neither, and 2 shows the error icon tagged with this position
                            // for resending.
                            holder.rProBar.setVisibility(View.GONE);

                            holder.imTimeRight.setText(PFDateFormat.getTime(item.getMeasuredDate()));
                            holder.imTimeRight.setVisibility(View.GONE);
                            if (item.getImState() == 0) {
                                holder.rProBar.setVisibility(View.VISIBLE);
                                holder.vErrorIcon.setVisibility(View.GONE);
                            } else if (item.getImState() == 1) {
                                holder.rProBar.setVisibility(View.GONE);
                                holder.vErrorIcon.setVisibility(View.GONE);
                            } else if (item.getImState() == 2) {
                                holder.vErrorIcon.setVisibility(View.VISIBLE);
                                holder.rProBar.setVisibility(View.GONE);
                                holder.vErrorIcon.setTag(position);
                            }
                        }
                        // A time label shows on the first row and whenever more than 2 * 60 * 1000
                        // = 120,000 ms separate this message from the one above.
                        boolean longtime = false;
                        if (position == 0) {
                            longtime = true;
                        } else {
                            IMChatMessageDetail preItem = getItem(position - 1);
                            long currenttime = PFDateFormat.farmatTime(item.getMeasuredDate());
                            long ltime = PFDateFormat.farmatTime(preItem.getMeasuredDate());
                            if (currenttime - ltime > 2 * 60 * 1000) {
                                longtime = true;
                            }
                        }
                        holder.gTime.setVisibility(longtime ? View.VISIBLE : View.GONE);
                        holder.gTime.setText(PFDateFormat.getTime(item.getMeasuredDate()));
                        break;
                    // Tip rows take their text from msg_data.message, which is Base64 decoded,
                    // HTML unescaped and shown in a div; a missing message shows nothing new.
                    case TYPE_TIPS:
                        tipsMsgHolder.gTime.setVisibility(View.GONE);
                        Gson gson = new Gson();
                        UserDataBean bean = gson.fromJson(item.getUserData(), UserDataBean.class);
                        if (bean.msg_data != null) {
                            String tipsText = bean.msg_data.message;
                            if (!TextUtils.isEmpty(tipsText)) {
                                String s = StringEscapeUtils.unescapeHtml4(new String(Base64.decode(tipsText)));
                                tipsMsgHolder.tipsContent.loadHtml("<div>" + s + "</div>");
                            }
                        }
                        break;
                }
            }
            return convertView;
        }

        /**
         * Holds every view of the shared text, voice, picture and link row, for both left and
         * right halves.
         */
        class GroupMsgHolder {

            LinearLayout gLayoutLeft, gLayoutRight, gVoiceChatLyLeft, gVoiceChatLyRight;
            TextView gNameleft, gNameRight;
            AudioPlayButton gIMChatLyLeft_btn_play, gIMChatLyRight_btn_play;
            InstrumentedDraweeView lavatar, ravatar;
            InstrumentedDraweeView rimg, limg;
            TextView gTime, imTimeLeft, imTimeRight;
            HtmlView imFileNameLeft, imFileNameRight;
            EmojiTextView imFileNameLeftText, imFileNameRightText;
            ImageView vErrorIcon;
            ProgressBar rProBar;
            LinearLayout linkSendItemLayout;
            InstrumentedDraweeView linkSendImg;
            EmojiTextView linkSendTitle, linkSendDescription;
            LinearLayout linkRecieveItemLayout;
            InstrumentedDraweeView linkRecieveImg;
            EmojiTextView linkRecieveTitle, linkRecieveDescription;

            LinearLayout gIMChatLyLeft;
            View gIMChatLyRight;
            public ImageView vChatContentFrom;
            public ImageView vChatContentTo;
            public TextView lDuration, rDuration;
        }

        /**
         * Holds the tip row's views.
         */
        class TipsMsgHolder {
            TextView gTime;
            HtmlView tipsContent;
            ImageView vErrorIcon;
        }
    }

    /**
     * Long-press handler that offers a single copy item and puts the text, converted by
     * LinkUtils.Html2Text, on the clipboard.
     */
    class CopyOnclick implements View.OnLongClickListener {
        String content;

        public CopyOnclick(String content) {
            this.content = content;
        }

        @Override
        public boolean onLongClick(View v) {
            if (!TextUtils.isEmpty(content)) {
                CharSequence[] charSequences = new CharSequence[]{"复制文本"};
                AlertDialog.Builder builder = new AlertDialog.Builder(PFChatActivity.this);
                builder.setItems(charSequences, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The conversion runs on each copy, so HTML content is copied as text.
                        String text = LinkUtils.Html2Text(content);
                        ClipData myClip = ClipData.newPlainText("text", text);
                        myClipboard.setPrimaryClip(myClip);
                        showCustomToast("已复制到剪贴板");
                    }
                }).show();
                return true;
            }
            return false;
        }
    }
}
