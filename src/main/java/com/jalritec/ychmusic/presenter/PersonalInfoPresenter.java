/*
 * Drives a user profile screen through an IPersonalInfoActivity view: it loads the profile, the
 * call permission with its friendship state, and the user's topics page by page, and sends follow,
 * unfollow, block and unblock requests. Every request is a RoboSpice call whose reply comes back
 * to onRequestSuccess, which routes it by request tag and updates the shared fields data,
 * permission and mPage before calling back into the view. Starting a chat needs both the profile
 * and the permission; shouldStartChat records a pending chat so whichever of those replies arrives
 * second can open it. Friendship replies also update MusicPresenter.permission,
 * MainActivity.followedUsers and broadcast intents.
 */
package com.jalritec.ychmusic.presenter;

import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFPage;
import com.jalritec.model.DynamicTopicBean;
import com.jalritec.model.PageBean;
import com.jalritec.model.UserBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFChatActivity;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;
import com.jalritec.ychmusic.activity2.topic.PFTalksActivity;
import com.jalritec.ychmusic.activity3.personal.IPersonalInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfoPresenter extends BasePresenter<IPersonalInfoActivity> implements RoboSpiceInterface{

    /**
     * Id of the profile owner; chat, followedUsers updates and broadcast extras all use this field
     * rather than the ids passed to the individual methods.
     */
    private int userId;
    /**
     * Set only by the "freshRequestTag" reply; startChat reads the portrait and nickname from it.
     */
    private UserBean data;
    /**
     * Written on each permission reply as whether the profile owner is the logged-in user.
     */
    private boolean isSelf;
    private final static String TAG = "PersonalInfoPresenter";

    /**
     * Marks a chat requested before the profile or permission was available; the profile and
     * permission reply branches read it and open the chat once both exist.
     */
    public boolean shouldStartChat;

    /**
     * Topic paging state read by loadPersonTopic and written by the "personalTopicTag" reply.
     */
    public PFPage<DynamicTopicBean> mPage = new PFPage<DynamicTopicBean>();
    /**
     * Null until a permission reply with "userRonglian" arrives; chatWithUserId uses null to
     * decide whether to fetch it first.
     */
    PersonalInfoActivity.Permission permission;

    /**
     * Every view callback goes through this field; the constructor does not pass the view to
     * setBaseActivity.
     */
    private IPersonalInfoActivity personalInfoActivity;

    public PersonalInfoPresenter(IPersonalInfoActivity iPersonalInfoActivity, int userId){
        personalInfoActivity = iPersonalInfoActivity;
        this.userId = userId;
        mPage.clear();
    }

    public void loadProfile(){
        String url = PFInterface.userProfileUrl(userId);
        // Tagged "freshRequestTag", so the reply is parsed as the user profile.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(personalInfoActivity.getActivity(),url, 74,"freshRequestTag",0, this));
    }

    public void loadPersonTopic(int userId){
        // Uses the userId argument rather than the field, together with the next page index
        // mPage.page+1 and the stored size and time cursor.
        String url = PFInterface.personalTopicUrl(userId, mPage.page+1, mPage.size, mPage.time);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(personalInfoActivity.getActivity(), url,74,"personalTopicTag",0,this));
    }

    public void loadMorePersonTopic(String url){
        // Takes a ready-made URL and routes its reply through the same topic handling as
        // loadPersonTopic.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(personalInfoActivity.getActivity(), url,74,"personalTopicTag",0,this));
    }

    //通过userId解除对方的拉黑
    public void unblackUserId(int userId) {
        // Unlike the follow, unfollow and block calls, this one sends without checking
        // checkLogined first.
        String url = PFInterface.friendshipUnBlackUrl();
        // The POST body pairs the logged-in user as "userId" with the target as "toUserId"; the
        // other friendship requests use the same shape.
        JSONObject object = new JSONObject();
        try {
            object.put("userId", AccountInfoManager.sharedManager().loginUserId());
            object.put("toUserId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        personalInfoActivity.showLoadingDialog("加载中");
        // The "gradeRequestTag" reply dismisses this dialog and reports the unblock.
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(personalInfoActivity.getActivity(), url, object.toString(), "gradeRequestTag", this));
    }

    //通过userId关注对方
    public void payAttentionWithUserId(int userId) {

        // Without a login nothing is sent.
        if (personalInfoActivity.checkLogined()) {

            String url = PFInterface.friendshipFollowUrl();
            JSONObject object = new JSONObject();
            try {
                object.put("userId", AccountInfoManager.sharedManager().loginUserId());
                object.put("toUserId", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            personalInfoActivity.showLoadingDialog("加载中");
            // Answered in the "acceptRequestTag" branch, which records the follow and broadcasts
            // it.
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(personalInfoActivity.getActivity(), url, object.toString(), "acceptRequestTag", this));
        }
    }

    //通过userId将对方取消关注
    public void cancelAttentionWithUserId(int userId) {

        if (personalInfoActivity.checkLogined()) {

            String url = PFInterface.friendshipUnFollowUrl();
            JSONObject object = new JSONObject();
            try {
                object.put("userId", AccountInfoManager.sharedManager().loginUserId());
                object.put("toUserId", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            personalInfoActivity.showLoadingDialog("加载中");
            // Answered in the "cancelRequestTag" branch, which removes the follow and broadcasts
            // it.
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(personalInfoActivity.getActivity(), url, object.toString(), "cancelRequestTag", this));
        }
    }

    public void blackfyWithUserid(int userId) {
        if (personalInfoActivity.checkLogined()) {

            String url = PFInterface.friendshipBlackUrl();
            JSONObject object = new JSONObject();
            try {
                object.put("userId", AccountInfoManager.sharedManager().loginUserId());
                object.put("toUserId", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            personalInfoActivity.showLoadingDialog("拉黑中");
            // Answered in the "renewalRequestTag" branch.
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(personalInfoActivity.getActivity(), url, object.toString(), "renewalRequestTag", this));
        }
    }

    /**
     * The chat target is the userId field; the argument is not read.
     */
    public void chatWithUserId(int userId) {

        // Clearing first drops any chat left pending by an earlier call; the flag is set again
        // only when the permission still has to be fetched.
        shouldStartChat = false;

        if (personalInfoActivity.checkLogined()) {
            if (permission == null) {
                shouldStartChat = true;
                // The permission reply then calls startChat, which waits further for the profile
                // if data is still null.
                loadPermission();
            }else{
                startChat();
            }
        }
    }

    public void startChat(){
        // Without data the chat stays pending until the profile reply sets it.
        if (data == null) {
            shouldStartChat = true;
            return;
        }
        Intent intent = new Intent(personalInfoActivity.getActivity(), PFChatActivity.class);
        // Requires permission to be non-null. data is set only by the profile reply.
        intent.putExtra("groupId", permission.userRonglian.voip_account);
        // sortUserData combines the owner id, the profile portrait and nickname, and the voip
        // account into the chat's user data.
        intent.putExtra("userdata", PFChatActivity.sortUserData(userId, data.portrait, data.nickname, permission.userRonglian.voip_account));
        intent.putExtra("activityId",PersonalInfoActivity.class.getName());
        personalInfoActivity.getActivity().startActivity(intent);
    }

    public void loadPermission() {

        // Only a logged-in user fetches a permission; otherwise the view recomputes friendship
        // from the current, possibly null, permission.
        if (AccountInfoManager.sharedManager().isUserLogined()) {

            String url = PFInterface.callPermissionUrl(AccountInfoManager.sharedManager().loginUserId(), userId);
            // The reply is tagged "otherRequestTag" and handled by the permission branch.
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(personalInfoActivity.getActivity(), url, false, "otherRequestTag", 0, this));
        }else {
            personalInfoActivity.caculateFriendShip(permission);
        }

    }

    public PersonalInfoActivity.Permission getPermission() {
        return permission;
    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance spiceInstance, final String content, String url) {

        try {
            JSONObject object = new JSONObject(content);

            int errorCode = object.optInt("errorCode");
            // optInt returns 0 when "errorCode" is missing, which counts as success.
            if (errorCode == 0){
                // The tag checks form separate if chains, but the tags are all distinct, so a
                // reply matches at most one branch.
                if (spiceInstance.getTag().equalsIgnoreCase("freshRequestTag")){
                    Gson gson = new Gson();

                    if ((!object.isNull("user"))){
                        UserBean list = gson.fromJson(object.optJSONObject("user").toString(), new TypeToken<UserBean>() {
                        }.getType());
                        data = list;
                        personalInfoActivity.onUserInfo(list,list.nickname);
                        // Only the string "1" marks a teacher; any other value, including a
                        // missing one, sends null to onTeacher.
                        if ("1".equalsIgnoreCase(data.is_teacher)){
                            personalInfoActivity.onTeacher(data.teacher);
                        }else{
                            personalInfoActivity.onTeacher(null);
                        }

                        // If the permission reply came first and startChat found data null, the
                        // flag is still set and the chat opens here; if the permission is still
                        // missing, the flag waits for that reply instead.
                        if (shouldStartChat && permission != null){
                            shouldStartChat = false;
                            startChat();
                        }
                    }
                } if (spiceInstance.getTag().equals("otherRequestTag")) {
                    // isSelf is set on every permission reply, even one without "userRonglian".
                    isSelf = userId == AccountInfoManager.sharedManager().loginUserId();
                    Gson gson = new Gson();
                    if ((!object.isNull("userRonglian"))) {
                        // The whole reply object, not just "userRonglian", is mapped onto
                        // Permission.
                        PersonalInfoActivity.Permission rong = gson.fromJson(object.toString(), new TypeToken<PersonalInfoActivity.Permission>() {}.getType());
                        permission = rong;
                        personalInfoActivity.onPermission(rong);
                        // The same Permission object is shared through MusicPresenter's static
                        // field, so later friendship updates reach both.
                        MusicPresenter.permission = rong;
                        personalInfoActivity.caculateFriendShip(permission);

                        // If the profile is still missing, startChat sets the flag again and the
                        // profile reply finishes the chat.
                        if (shouldStartChat){
                            shouldStartChat = false;
                            startChat();
                        }
                    }

                } if (spiceInstance.getTag().equals("cancelRequestTag")) {
                    Gson gson = new Gson();
                    if (permission != null) {
                        // The "friendship" value is read as a string and parsed on its own into a
                        // Friendship; the view hears of the change only when a permission exists,
                        // but caculateFriendShip runs either way.
                        permission.friendship = gson.fromJson(object.optString("friendship"), PersonalInfoActivity.Friendship.class);
                        personalInfoActivity.onFriendShipCancel(permission.friendship);
                        MusicPresenter.permission.friendship = permission.friendship;
                    }
                    personalInfoActivity.caculateFriendShip(permission);
                    personalInfoActivity.dismissLoadingDialog();
                    // After the toast, the profile owner's id is removed as a string key from
                    // MainActivity.followedUsers.
                    personalInfoActivity.showCustomToast("已经取消关注");
                    //移除关注用户
                    MainActivity.followedUsers.remove(String.valueOf(userId));

                    // Listeners receive the unfollowed id in "toUserId"; the follow broadcast
                    // below carries no extra.
                    Intent intent = new Intent("NOTIFICATION_FOLLOW_DELETE");
                    intent.putExtra("toUserId", userId);
                    personalInfoActivity.getActivity().sendBroadcast(intent);

                } else if (spiceInstance.getTag().equals("acceptRequestTag")) {
                    Gson gson = new Gson();
                    if (permission != null) {
                        permission.friendship = gson.fromJson(object.optString("friendship"), PersonalInfoActivity.Friendship.class);
                        MusicPresenter.permission.friendship = permission.friendship;
                        personalInfoActivity.onFriendShipAttention(permission.friendship);
                    }
                    personalInfoActivity.caculateFriendShip(permission);
                    personalInfoActivity.dismissLoadingDialog();
                    // After the toast, the owner's id is stored as a string key in
                    // MainActivity.followedUsers with the value "followed".
                    personalInfoActivity.showCustomToast("关注成功");

                    //添加到关注用户
                    MainActivity.followedUsers.put(String.valueOf(userId), "followed");
                    personalInfoActivity.getActivity().sendBroadcast(new Intent("NOTIFICATION_FOLLOW_ADD"));
                } else if (spiceInstance.getTag().equals("renewalRequestTag")) {
                    Gson gson = new Gson();
                    if (permission != null) {
                        permission.friendship = gson.fromJson(object.optString("friendship"), PersonalInfoActivity.Friendship.class);
                        MusicPresenter.permission.friendship = permission.friendship;
                        personalInfoActivity.onFriendShipBlack(permission.friendship);
                    }
                    personalInfoActivity.caculateFriendShip(permission);
                    personalInfoActivity.dismissLoadingDialog();
                    // Blocking sends only a broadcast and does not touch followedUsers.
                    personalInfoActivity.showCustomToast("已经拉黑");

                    //添加到黑名单
                    personalInfoActivity.getActivity().sendBroadcast(new Intent("NOTIFICATION_BLACK_ADD"));

                } else if (spiceInstance.getTag().equals("gradeRequestTag")) {
                    Gson gson = new Gson();
                    if (permission != null) {
                        permission.friendship = gson.fromJson(object.optString("friendship"), PersonalInfoActivity.Friendship.class);
                        MusicPresenter.permission.friendship = permission.friendship;
                        personalInfoActivity.onFriendShipUnBlack(permission.friendship);
                    }
                    personalInfoActivity.caculateFriendShip(permission);
                    personalInfoActivity.dismissLoadingDialog();
                    personalInfoActivity.showCustomToast("解除成功");

                    //从黑名单移除
                    Intent intent = new Intent("NOTIFICATION_BLACK_DELETE");
                    // The unblocked id travels in "toUserId".
                    intent.putExtra("toUserId", userId);
                    personalInfoActivity.getActivity().sendBroadcast(intent);

                } else if (spiceInstance.getTag().equalsIgnoreCase("personalTopicTag")){
                    Gson gson = new Gson();

                    // Page metadata, recommended topics and the topic list are each optional and
                    // handled independently.
                    if (!object.isNull("page")){
                        PageBean pageBean = gson.fromJson(object.optJSONObject("page").toString(), new TypeToken<PageBean>() {}.getType());
                        personalInfoActivity.updatePageBean(pageBean);
                    }

                    // "commend" must hold a "topics" array before the recommended topics are
                    // updated.
                    if (!object.isNull("commend") && !object.optJSONObject("commend").isNull("topics")){
                        ArrayList<PFTalksActivity.TopicBean> list = gson.fromJson(object.optJSONObject("commend").optJSONArray("topics").toString(), new TypeToken<List<PFTalksActivity.TopicBean>>(){}.getType());
                        personalInfoActivity.updatePersonalTopics(list);
                    }

                    if (!object.isNull("datas")){
                        ArrayList<DynamicTopicBean> list = gson.fromJson(object.optJSONArray("datas").toString(), new TypeToken<List<DynamicTopicBean>>(){}.getType());

                        // Pre-cached data only fills an empty page and never advances it, so live
                        // replies keep control of paging.
                        if (spiceInstance.isPreCache()) {
                            if (mPage.isEmpty()) {
                                mPage.dataArray = list;
                                personalInfoActivity.updatePersonalTopic(mPage.dataArray);
                            }
                        }else{
                            // Page 0 replaces the list; later pages append to it.
                            if (mPage.page == 0){
                                mPage.dataArray = list;
                            } else {
                                mPage.dataArray.addAll(list);
                            }

                            if (list.size() > 0){
                                mPage.step(object.optLong("time"));
                            }

                            personalInfoActivity.updatePersonalTopic(mPage.dataArray);

                            // A full batch, meaning a non-zero multiple of mPage.size, leaves
                            // loading open; a short or empty batch calls noMore.
                            if (list.size() % mPage.size == 0 && list.size() != 0){
                                //加载未完
                            } else {
                                //加载完成
                                personalInfoActivity.noMore();
                            }
                        }
                    }else{
                        // A reply without "datas" passes null to the view.
                        personalInfoActivity.updatePersonalTopic(null);
                    }
                }
            } else {

                //加载失败
                Log.i(TAG, "errorDetail");
                // onRequestFailed has an empty body, so a non-zero error code only logs, and a
                // loading dialog shown by a friendship call is not dismissed here.
                onRequestFailed(spiceInstance, url);
            }

        } catch (JSONException e) {
            // A malformed reply is only printed; no callback reaches the view.
            e.printStackTrace();
        }
    }

    /**
     * Network failures produce no view change for any request this presenter sends.
     */
    @Override
    public void onRequestFailed(RoboSpiceInstance spiceInstance, String url) {
    }
}
