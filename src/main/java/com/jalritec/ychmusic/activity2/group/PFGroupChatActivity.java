/*
 * Turns the one-to-one chat screen into a group chat. It adds notice and group-info header
 * buttons, loads the group owner so coins can be sent, and tags gift, coin and shared-work POST
 * requests with the group id. The static JoinAfterCheck fetches group details by server id and, on
 * success, opens this activity with the group's messaging id, name and a user-data string. A
 * GroupNoticePopupWindow bound to the group calls back through onNewNoticeLoaded and
 * onNoticeReaded, which show and hide a red dot. A preference key per user and per notice makes
 * each notice light the dot at most once.
 */
package com.jalritec.ychmusic.activity2.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.popupwindow.GroupNoticePopupWindow;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFChatActivity;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;
import com.almefen.demo.group.model.IMChatMessageDetail;
import com.almefen.demo.sqlite.CCPSqliteManager;

import fyc.framework.util.PrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Here toUserId is sent as the group's server id in every request, not as a user id.
 */
public class PFGroupChatActivity extends PFChatActivity implements GroupNoticePopupWindow.GroupNoticeListener {

    /**
     * Created in onCreate before onResume can run, since onResume calls loadNoticeInfo on it.
     */
    GroupNoticePopupWindow popupWindow;

    /**
     * The loading dialog is shown and dismissed only when the caller is a BaseActivity. Other
     * activities get the request with no dialog.
     */
    public static void JoinAfterCheck(final Activity context, final String groupId) {
        if (context instanceof BaseActivity)
            ((BaseActivity) context).showLoadingDialog("加载中");

        String url = PFInterface.groupCheckUrl(groupId);
        RoboSpiceManager.getInstance().startGetRequest(context, url,
                72, "otherRequestTag", 0, new RoboSpiceInterface() {

                    @Override
                    public void onRequestSuccess(RoboSpiceInstance request, String resultString, String url) {

                        if (context instanceof BaseActivity)
                            ((BaseActivity) context).dismissLoadingDialog();

                        try {
                            JSONObject result = new JSONObject(resultString);
                            int errorcode = result.optInt("errorCode");
                            // optInt returns 0 when "errorCode" is absent, so a reply without that
                            // field counts as success.
                            if (errorcode == 0) {
                                if (request.getTag().equalsIgnoreCase("otherRequestTag")) {

                                    Gson gson = new Gson();

                                    // When "group" is missing or null, nothing opens and no
                                    // message is shown; the dialog is already gone.
                                    if (!result.isNull("group")) {

                                        PFGroupInfoActivity.InfoBean infoBean = gson.fromJson(result.optJSONObject("group").toString(), PFGroupInfoActivity.InfoBean.class);

                                        Intent intent = new Intent(context, PFGroupChatActivity.class);
                                        intent.putExtra("groupId", infoBean.group_id_ronglian);
                                        intent.putExtra("groupName", infoBean.name);
                                        // groupId must be a decimal integer string.
                                        // Integer.valueOf throws NumberFormatException otherwise,
                                        // and the JSONException catch below does not handle it.
                                        String mUserData = sortUserDataGroup(Integer.valueOf(groupId).intValue(), infoBean.portrait, infoBean.name, infoBean.group_id_ronglian);
                                        intent.putExtra("userdata", mUserData);
                                        context.startActivity(intent);
                                    }
                                }
                            } else {
                                // A non-zero errorCode is sent to the failure callback, which only
                                // dismisses the dialog.
                                onRequestFailed(request, url);
                            }
                        } catch (JSONException e) {
                            // A malformed reply is only logged here, unlike loadWoner, which also
                            // runs the failure callback.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance request, String errorString) {
                        if (context instanceof BaseActivity)
                            ((BaseActivity) context).dismissLoadingDialog();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        popupWindow = new GroupNoticePopupWindow(this, toUserId);
        popupWindow.setListener(this);
        mHeaderLayout.findViewById(R.id.head_button_right_notice).setVisibility(View.VISIBLE);
        mHeaderLayout.findViewById(R.id.head_button_right_notice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNotice();
            }
        });

        mHeaderLayout.findViewById(R.id.head_button_right_group_info).setVisibility(View.VISIBLE);
        mHeaderLayout.findViewById(R.id.head_button_right_group_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightClicked();
            }
        });

        // The parent's right button is hidden; the group-info button added above calls
        // onRightClicked instead.
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);

        loadWoner();
    }

    /**
     * Stays null until loadWoner succeeds. Until then onSendCoin sends nothing and starts the
     * lookup again.
     */
    private String groupOwenerId;

    /**
     * Calls the same check endpoint as JoinAfterCheck for the current group, and keeps only the
     * group's user_id as the owner for onSendCoin.
     */
    private void loadWoner() {
        showLoadingDialog("加载中");
        String url = PFInterface.groupCheckUrl(toUserId + "");
        RoboSpiceManager.getInstance().startGetRequest(this, url,
                74, "otherRequestTag", 0, new RoboSpiceInterface() {

                    @Override
                    public void onRequestSuccess(RoboSpiceInstance request, String resultString, String url) {
                        dismissLoadingDialog();

                        try {
                            JSONObject result = new JSONObject(resultString);
                            int errorcode = result.optInt("errorCode");
                            if (errorcode == 0) {
                                if (request.getTag().equalsIgnoreCase("otherRequestTag")) {

                                    Gson gson = new Gson();

                                    if (!result.isNull("group")) {

                                        PFGroupInfoActivity.InfoBean infoBean = gson.fromJson(result.optJSONObject("group").toString(), PFGroupInfoActivity.InfoBean.class);

                                        groupOwenerId = infoBean.user_id;

                                    }
                                }
                            } else {
                                onRequestFailed(request, url);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Runs the failure path so the dialog is dismissed even when the reply
                            // cannot be parsed.
                            onRequestFailed(request, url);
                        }
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance request, String errorString) {
                        dismissLoadingDialog();
                    }
                });
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Hides the voice-mode switch and the favor, tips and image views that the parent layout
        // shows.
        buttonSetModeVoice.setVisibility(View.GONE);
        findViewById(R.id.favor_layout).setVisibility(View.GONE);
        findViewById(R.id.tips_left).setVisibility(View.GONE);
        findViewById(R.id.image).setVisibility(View.GONE);
    }

    @Override
    protected void onSendTextMesage(String txt, boolean checkPermission) {
        // Always passes false for checkPermission, whatever value the caller gave.
        super.onSendTextMesage(txt, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title and notices reload on every resume, so changes made on the group info screen
        // appear when returning.
        freshTitle();
        popupWindow.loadNoticeInfo(toUserId);
    }

    /**
     * User data decodes to a JSON object keyed by sender id. For sender "u1" and data
     * {"u1":{"portrait":5}} the result is 5. An empty sender, or any exception while reading, such
     * as a missing key, returns chatterPid.
     */
    @Override
    protected int getSenderPid(IMChatMessageDetail item) {
        String groupSender = item.getGroupSender();
        if (!TextUtils.isEmpty(groupSender)) {
            String udata = item.getUserData();
            JSONObject obj = decodeUserData(udata);
            try {
                return obj.getJSONObject(groupSender).getInt("portrait");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return chatterPid;
    }

    @Override
    public void onRightClicked() {
        // Nothing happens until the group id is positive. If this chat was opened from
        // PersonalInfoActivity, it goes back instead of stacking another screen.
        if (toUserId > 0) {
            if (!TextUtils.isEmpty(lastActivity) && lastActivity.equals(PersonalInfoActivity.class.getName())) {
                onBackPressed();
            } else {
                Intent intent = PFGroupInfoActivity.createActivity(this, toUserId, chatterNickname);
                // Marks this chat as the origin so the next screen can go back rather than open a
                // new chat.
                intent.putExtra("activityId", PFChatActivity.class.getName());
                startActivity(intent);
            }
        }
    }

    /**
     * Sends exactly one gift per call; any exception while building or starting the request is
     * swallowed silently.
     */
    @Override
    public void onSendFlower(int giftId, String giftName) {
        try {

            String url = PFInterface.giftPresentUrl();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            jsonObject.put("groupId", toUserId);
            jsonObject.put("giftId", giftId);
            jsonObject.put("giftNum", 1);

            String tag = "renewalRequestTag";
            String content = jsonObject.toString();

            // Passing this makes the activity the callback for the reply, which it receives with
            // the tag "renewalRequestTag".
            RoboSpiceInstance request = RoboSpiceManager.getInstance().startPostRequest(this, url,
                    content, tag, this);
            putNetworkTask(request);
        } catch (Exception e) {
        }
    }

    @Override
    public void onSendCoin(int num) {
        if (groupOwenerId == null) {
            loadWoner();
            return;
        }
        try {

            String url = PFInterface.coinPresentUrl();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            // Coins go to the group owner found by loadWoner, with the group id attached.
            jsonObject.put("toUserId", groupOwenerId);
            jsonObject.put("coin", num);
            jsonObject.put("groupId", toUserId);

            String content = jsonObject.toString();
            String tag = "renewalCoinRequestTag";

            RoboSpiceInstance request = RoboSpiceManager.getInstance().startPostRequest(this, url,
                    content, tag, this);
            putNetworkTask(request);
        } catch (Exception e) {
        }
    }

    @Override
    protected void shareWork(String musicId) {


        String url = PFInterface.musicShareUrl();
        JSONObject jsonObject = new JSONObject();
        try {
            // If a put fails, the error is only logged and the request is still sent with the
            // fields added so far.
            jsonObject.put("musicId", musicId);
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            jsonObject.put("groupId", toUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String content = jsonObject.toString();

        String tag = "tag_share_work";
        RoboSpiceInstance request = RoboSpiceManager.getInstance().startPostRequest(this, url, content, tag, this);
        putNetworkTask(request);
    }

    //show the popupwindow
    public void showNotice() {
        // Reloads the notice before showing it, so the popup reflects the server state at open
        // time.
        popupWindow.loadNoticeInfo(toUserId);
        popupWindow.showAsDropDown(mHeaderLayout);
        // Opening the popup counts as reading, so the red dot is cleared.
        findViewById(R.id.notice_red).setVisibility(View.GONE);
    }

    @Override
    public void onNewNoticeLoaded(PFGroupInfoActivity.NoticeBean bean) {
        if (bean != null) {
            // For notice id 7 and login user 42 the key is "notice_id_7userId_42". Once it is
            // stored as true, the same notice never lights the dot again for that user.
            String key = "notice_id_" + bean.id + "userId_" + AccountInfoManager.sharedManager().loginUserId();
            if (!PrefsUtils.getBoolean(this, key, false)) {
                PrefsUtils.putValue(this, key, Boolean.valueOf(true));
                // Posted to the main thread so the view is changed there, whatever thread the
                // popup listener is called from.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.notice_red).setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    @Override
    public void onNoticeReaded(PFGroupInfoActivity.NoticeBean bean) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.notice_red).setVisibility(View.GONE);
            }
        });
    }


    @Override
    public void toUser(int userId, String nickname) {
        // Opens the member's profile and tags it with the chat class name, so onRightClicked there
        // can go back rather than open a new chat.
        Intent intent = PersonalInfoActivity.createActivity(this, userId, nickname);
        intent.putExtra("activityId", PFChatActivity.class.getName());
        startActivity(intent);
    }

    @Override
    protected void freshTitle() {
        // Only ids starting with "g" are looked up. When the stored nickname equals the id itself,
        // the current title is kept.
        if (mGroupId != null && mGroupId.startsWith("g")) {
            String nickname = CCPSqliteManager.getInstance().queryNicknameOfVoip(mGroupId);
            if (!mGroupId.equals(nickname)) {
                chatterNickname = nickname;
                mHeaderLayout.setDefaultTitle(chatterNickname, "");
            }
        }
    }
}
