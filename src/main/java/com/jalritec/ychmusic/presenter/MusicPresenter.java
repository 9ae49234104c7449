/*
 * Drives a music detail screen: each public method builds a URL or JSON body, starts a tagged GET
 * or POST through RoboSpiceManager with this presenter as listener, and onRequestSuccess routes
 * the reply by its tag to update the IMusicActivity view. The detail reply (freshRequestTag) fills
 * musicBean, which liking, following, permission and tone loading all read, so those calls only
 * work after that reply has arrived. Comment paging lives in mPage and teacherCommentSum, which
 * the list reply and the new-comment reply both change. Buying is two steps: a trade request
 * returns options and a trade id for a pay dialog, and the unlock call then pays with that id.
 */
package com.jalritec.ychmusic.presenter;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFPage;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.CommendBean;
import com.jalritec.model.CommentBean;
import com.jalritec.model.MusicBean;
import com.jalritec.model.RewardCoinBean;
import com.jalritec.model.RewardsBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.NoteLoader;
import com.jalritec.util.PFMusicXmlPlayer;
import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFWorkDetailActivity;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;
import com.jalritec.ychmusic.activity3.music.IMusicActivity;
import com.jalritec.ychmusic.activity3.music.MusicActivity;
import com.jalritec.ychmusic.activity3.question.QuestionTradeBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single RoboSpiceInterface listener for every request it starts, so each request
 * needs a distinct tag for onRequestSuccess and onRequestFailed to tell the replies apart.
 */
public class MusicPresenter extends BasePresenter implements RoboSpiceInterface {

    /**
     * Starts as the id given to the constructor and is replaced by the server's id once the detail
     * reply arrives; the comment list and sendComment use it.
     */
    public int musicId;
    /**
     * Sent unchanged to musicDetailInfoUrl; it stays -1 unless a caller sets it before
     * loadMusicInfo.
     */
    public int albumId = -1;
    /**
     * Stays 0 until loadMusicInfo runs while a user is logged in.
     */
    private int userId;
    private IMusicActivity musicActivity;
    /**
     * Static, so every presenter instance shares one value; the otherRequestTag reply replaces it,
     * and follow and unfollow replies replace only its friendship.
     */
    public static PersonalInfoActivity.Permission permission;
    /**
     * Holds teacher comments, ordinary comments and header items (type 10 before the teacher
     * section, type 11 before the ordinary one) in display order.
     */
    public PFPage<CommentBean> mPage = new PFPage<>();
    private PFShare mShare;
    private ArrayList<RewardCoinBean> coins;
    private CommendBean commendBean;
    private RewardsBean rewardsBean;
    private ArrayList<PFWorkDetailActivity.ToneBean> toneBeans;
    private MusicBean musicBean;
    /**
     * Keeps the first loader that delivered notes; later loaders don't replace it.
     */
    private NoteLoader noteLoader;
    /**
     * Number of list items up to and including the teacher section; sendComment's reply uses it to
     * find where ordinary comments begin.
     */
    private int teacherCommentSum = 0;
    /**
     * Only stores the view and the first music id; nothing is requested until loadMusicInfo is
     * called.
     */
    public MusicPresenter(IMusicActivity activity, int musicId){
        assert activity != null;
        this.musicActivity = activity;
        this.musicId = musicId;
    }
    /**
     * The optional id is appended after an '&' exactly as given, so it must already be a key=value
     * pair; for example "...?a=1" with "b=2" becomes "...?a=1&b=2".
     */
    public void loadMusicInfo(String id) {
        // When logged out, userId keeps whatever value it had before, which is 0 on the first
        // call.
        if (AccountInfoManager.sharedManager().isUserLogined()) {
            userId = AccountInfoManager.sharedManager().loginUserId();
        }
        String url = PFInterface.musicDetailInfoUrl(musicId,albumId, userId);
        if (id != null) {
            url = String.format("%s&%s", url, id);
        }
        String requestTag = "freshRequestTag";
        RoboSpiceManager.getInstance().startGetRequest(musicActivity.getActivity(), url, false, requestTag, 0, this);
    }
    /**
     * Reads musicBean.id, so it belongs after the detail reply; the fourthRequestTag branch
     * updates the like count from the reply.
     */
    public void likeMusic(){
        String fourthUrl  = PFInterface.musicLikeUrl();
        JSONObject jsonObject = new JSONObject();
        String postData = "";
        try {
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            jsonObject.put("musicId", musicBean.id);
            postData = String.valueOf(jsonObject);
        } catch (Exception e) {}
        RoboSpiceInstance instance = RoboSpiceManager.getInstance().startPostRequest
                (musicActivity.getActivity(), fourthUrl, postData, "fourthRequestTag", this);
        putNetworkTask(instance);
    }

    /**
     * Needs musicBean for the owner's user id; when nobody is logged in no request is sent and
     * permission keeps its old value.
     */
    public void loadPermission(){
        if(AccountInfoManager.sharedManager().isUserLogined()){
            final String otherUrl = PFInterface.callPermissionUrl
                    (AccountInfoManager.sharedManager().loginUserId(), musicBean.user_id);
            RoboSpiceInstance instance = RoboSpiceManager.getInstance().startGetRequest
                    (musicActivity.getActivity(), otherUrl, false,"otherRequestTag", 0, MusicPresenter.this);
            putNetworkTask(instance);
        }
    }
    /**
     * Does nothing before the detail reply or when the viewer owns the work; the reply comes back
     * under acceptRequestTag.
     */
    public void payAttention() {
        if (musicBean == null) {
            return;
        }
        if (AccountInfoManager.sharedManager().loginUserId() == musicBean.user_id) {
            return;
        }
        String url = PFInterface.friendshipFollowUrl();
        JSONObject object = new JSONObject();
        try {
            object.put("userId", AccountInfoManager.sharedManager().loginUserId());
            object.put("toUserId", musicBean.user_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RoboSpiceInstance acceptInstance = RoboSpiceManager.getInstance().startPostRequest(musicActivity.getActivity(), url, object.toString(), "acceptRequestTag", this);
        putNetworkTask(acceptInstance);
    }

    /**
     * Same guards as payAttention; the reply comes back under cancelRequestTag and calls
     * unfollowed.
     */
    public void cancelAttention() {
        if (musicBean == null) {
            return;
        }
        if (AccountInfoManager.sharedManager().loginUserId() == musicBean.user_id) {
            return;
        }
        String url = PFInterface.friendshipUnFollowUrl();
        JSONObject object = new JSONObject();
        try {
            object.put("userId", AccountInfoManager.sharedManager().loginUserId());
            object.put("toUserId", musicBean.user_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RoboSpiceInstance cancelInstance = RoboSpiceManager.getInstance().startPostRequest(musicActivity.getActivity(), url, object.toString(), "cancelRequestTag", this);
        putNetworkTask(cancelInstance);
    }

    /**
     * Started only from the detail reply, and its reply under payRequestTag loads the stave and
     * then filters the tone list.
     */
    private void loadToneInfo() {
        String url = PFInterface.toneAllUrl();
        RoboSpiceInstance instance = RoboSpiceManager.getInstance().startGetRequest
                (musicActivity.getActivity(), url, 68, "payRequestTag",
                        3600, this);
        putNetworkTask(instance);
    }
    /**
     * Asks for page mPage.page + 1 with mPage.time, and mPage only moves forward in the
     * musicCommentsTag reply, so calling again before that reply requests the same page twice.
     */
    public void loadMusicComments() {
        String url = PFInterface.musicCommentListUrl(musicId, mPage.page + 1, mPage.size, mPage.time);
        RoboSpiceInstance instance = RoboSpiceManager.getInstance().startGetRequest(null, url, 74, "musicCommentsTag", 0, this);
        putNetworkTask(instance);
    }


    /**
     * The PFShare is made once with the first activity passed in and reused by later calls; a null
     * or empty url shares nothing.
     */
    public void shareUrl(BaseActivity activity, String url) {
        if (mShare == null) {
            mShare = new PFShare(activity);
        }
        if (url != null && url.length() > 0) {
            mShare.shareLinkUrl(url);
        }
    }

    /**
     * Every reply first closes the loading dialog; a nonzero errorCode goes to onRequestFailed
     * with a null url, and a JSONException goes there with the real url.
     */
    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String result, String url) {
        musicActivity.dismissLoadingDialog();
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.getInt("errorCode") != 0) {
                onRequestFailed(instance, null);
                return;
            }
            if (instance.getTag().equals("freshRequestTag")) {
                Gson gson = new Gson();
                // The server's id replaces musicId here, and the album loop below compares against
                // the new value.
                musicBean = gson.fromJson(jsonObject.optString("music"), MusicBean.class);
                musicId = musicBean.id;
                AlbumBean album = null;
                // When an album is present, the activity's track list is replaced by the album's
                // tracks; the casts mean this branch needs the view to be a MusicActivity.
                if(!jsonObject.isNull("album")){
                    ArrayList<MusicBean> musics = gson.fromJson(jsonObject.optJSONObject
                            ("album").optJSONArray("musics").toString(), new TypeToken<List<MusicBean>>() {
                            }.getType());
                    ((MusicActivity)musicActivity).musics.dataArray.clear();
                    ((MusicActivity)musicActivity).musics.dataArray.addAll(musics);
                    ((MusicActivity)musicActivity).albumTotal = musics.size();
                    // Set to 0 first so the index stays valid when the current music is not in the
                    // album; for album ids [5, 7, 9] and musicId 7 the loop below sets albumIndex
                    // to 1.
                    if(((MusicActivity)musicActivity).albumIndex < 0){
                        ((MusicActivity)musicActivity).albumIndex = 0;
                    }
                    for(int i=0; i<musics.size(); i++){
                        // This local musicId shadows the field, which is read through
                        // this.musicId.
                        int musicId = Integer.valueOf(musics.get(i).id);
                        if(this.musicId == musicId){
                            ((MusicActivity)musicActivity).albumIndex = i;
                            break;
                        }
                    }
                    album = gson.fromJson(jsonObject.optJSONObject("album").optString("album"), new TypeToken<AlbumBean>() {
                    }.getType());
                }
                if(album != null){
                    musicActivity.freshAlbum(album);
                }
                musicActivity.freshMusic(musicBean);

                // Without a rewardCoinList key, coins and the reward view keep their previous
                // state.
                if(jsonObject.has("rewardCoinList")){
                    coins = gson.fromJson(jsonObject.optJSONArray("rewardCoinList").toString(), new TypeToken<ArrayList<RewardCoinBean>>() {
                    }.getType());
                    musicActivity.freshRewardList(coins);
                }
                if(jsonObject.has("reward") && !jsonObject.isNull("reward")){
                    rewardsBean = gson.fromJson(jsonObject.optJSONArray("reward").toString(), new TypeToken<RewardsBean>() {
                    }.getType());
                    musicActivity.freshRewards(rewardsBean);
                }

                // A parse error in commend is caught here, so the rest of this branch, including
                // tone loading, still runs.
                if(jsonObject.has("commend")){
                    try {
                        commendBean = gson.fromJson(jsonObject.optString("commend"), CommendBean.class);
                        musicActivity.freshCommend(commendBean);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // Tones are requested at most once per presenter, and only for a work with a stave
                // type and audio > 0 while the activity is still attached.
                if (toneBeans == null) {
                    if(musicBean.stave_type != null && musicBean.audio > 0){
                        if(musicActivity.getActivity() != null){
                            loadToneInfo();
                        }
                    }
                }
            } else if (instance.getTag().equals("fourthRequestTag")) {
                // The count arrives as a string and is parsed; visitor_like is set to "1" so the
                // view shows the work as liked without another detail request.
                if(jsonObject.has("likeNum")){
                    musicBean.like_num = Integer.valueOf(jsonObject.optString("likeNum")) ;
                    musicBean.visitor_like = "1";
                    musicActivity.freshLike(musicBean);
                    musicActivity.showCustomToast(R.string.like_success);
                }
            } else if (instance.getTag().equals("acceptRequestTag")) {
                // Friendship is refreshed only if a permission reply came earlier, but the view is
                // told about the follow in either case.
                if (permission != null) {
                    Gson gson = new Gson();
                    permission.friendship = gson.fromJson(jsonObject.optString("friendship"), PersonalInfoActivity.Friendship.class);
                    caculateFriendShip();
                }
                musicActivity.followed(musicBean.user_id);
            } else if (instance.getTag().equals("cancelRequestTag")) {
                if (permission != null) {
                    Gson gson = new Gson();
                    permission.friendship = gson.fromJson(jsonObject.optString("friendship"), PersonalInfoActivity.Friendship.class);
                    caculateFriendShip();
                }
                musicActivity.unfollowed(musicBean.user_id);
            } else if(instance.getTag().equals("otherRequestTag")){
                // Permission is replaced by the whole reply only when userRonglian is non-null;
                // otherwise the previous permission stays.
                Gson gson = new Gson();
                if(!jsonObject.isNull("userRonglian")){
                    permission = gson.fromJson(jsonObject.toString(), new TypeToken<PersonalInfoActivity.Permission>(){
                    }.getType());
                    caculateFriendShip();
                }
            }else if (instance.getTag().equals("payRequestTag")) {
                // A new NoteLoader is made per reply; its listener captures this reply so the tone
                // list is read only after notes are loaded.
                NoteLoader noteLoader = new NoteLoader(musicActivity.getActivity());
                final JSONObject finalJsonObject = jsonObject;
                noteLoader.listener = new NoteLoader.NoteLoaderListener() {
                    @Override
                    public void onNoteLoaded(NoteLoader loader, String notes) {
                        // Notes are reset on the player before filtering, so filltTones checks
                        // tones against the new notes' range.
                        musicActivity.getPlayer().resetNotes(notes);
                        if (MusicPresenter.this.noteLoader == null) {
                            MusicPresenter.this.noteLoader = loader;
                        }
                        Gson gson = new Gson();
                        if (!finalJsonObject.isNull("tones")) {
                            ArrayList<PFWorkDetailActivity.ToneBean> list = gson.fromJson(finalJsonObject.optJSONArray("tones").toString(), new TypeToken<List<PFWorkDetailActivity.ToneBean>>() {
                            }.getType());
                            toneBeans = filltTones(musicActivity.getPlayer(), list);
                            // freshCD runs on the UI thread whatever thread the loader calls back
                            // on.
                            musicActivity.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    musicActivity.freshCD(toneBeans);
                                }
                            });
                        }
                    }
                };
                // The stave is fetched from the music's digital_audio attachment and started on
                // the UI thread.
                final String path = PFInterface.attachmentDownloadUrlWithNoSize(musicBean.digital_audio);
                musicActivity.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        noteLoader.loadWebStave(path);
                    }
                });
            }else if(instance.getTag().equalsIgnoreCase("unlockMusicRequestTag")) {
                // Purchase is marked locally; the coin balance is saved only when _property.coin
                // is present and _property.userId matches the logged-in user.
                musicBean.purchased = "1";
                musicActivity.showCustomToast("解锁成功");
                musicActivity.unlocked(musicBean);

                if(jsonObject.has("_property") && !jsonObject.isNull("_property") &&
                        jsonObject.optJSONObject("_property").has("coin") && !jsonObject.optJSONObject("_property").isNull("coin")){
                    int userId = jsonObject.optJSONObject("_property").optInt("userId");
                    if(userId == AccountInfoManager.sharedManager().loginUserId()){
                        int coin = jsonObject.optJSONObject("_property").optInt("coin");
                        AccountInfoManager.sharedManager().saveUserPropertyCoin(coin);
                    }
                }
            }else if (instance.getTag().equalsIgnoreCase("musicCommentsTag")) {

                // Pre-cached replies leave the list unchanged; on page 0 each section gets its
                // header first, for example two teacher comments give [H10, t1, t2], making
                // teacherCommentSum 3.
                List<CommentBean> beans;
                if(!jsonObject.isNull("teacherComments")){
                    Gson gson = new Gson();
                    beans = gson.fromJson(jsonObject.optJSONArray("teacherComments").toString(), new TypeToken<List<CommentBean>>() {
                    }.getType());
                    if (!instance.isPreCache()) {
                        if (mPage.page == 0) {
                            CommentBean commentBean = new CommentBean();
                            commentBean.type = 10;
                            mPage.dataArray.add(commentBean);
                            mPage.dataArray.addAll(beans);
                        } else {
                            mPage.dataArray.addAll(beans);
                        }
                    }
                    // Set to the list size right after the teacher section is added, before
                    // ordinary comments follow.
                    teacherCommentSum = mPage.dataArray.size();
                }
                // Continuing the example, three comments on page 0 give [H10, t1, t2, H11, c1, c2,
                // c3].
                if(!jsonObject.isNull("comments")){
                    Gson gson = new Gson();
                    beans = gson.fromJson(jsonObject.optJSONArray("comments").toString(), new TypeToken<List<CommentBean>>() {
                    }.getType());
                    if (!instance.isPreCache()) {
                        if (mPage.page == 0) {
                            CommentBean commentBean = new CommentBean();
                            commentBean.type = 11;
                            mPage.dataArray.add(commentBean);
                            mPage.dataArray.addAll(beans);
                        } else {
                            mPage.dataArray.addAll(beans);
                        }
                        // The page advances, with the server's time for the next request, only
                        // when the list has items.
                        if(mPage.dataArray.size() > 0){
                            mPage.step(jsonObject.optLong("time"));
                        }
                    }
                    musicActivity.freshCommentList(mPage.dataArray);
                }else{
                    musicActivity.freshCommentList(null);
                }
            }else if(instance.getTag().equalsIgnoreCase("musicCommentTag")) {

                // Adds the new comment locally instead of reloading the list.
                musicActivity.showCustomToast(R.string.comment_success);
                Gson gson = new Gson();
                CommentBean bean = gson.fromJson(jsonObject.optJSONObject("comment").toString(), new TypeToken<CommentBean>() {
                }.getType());

                // In an empty list a teacher's comment gets a teacher section and also appears
                // under the ordinary header: [H10, b, H11, b] with teacherCommentSum 2.
                if (mPage.dataArray.size() == 0) {
                    if(bean.user.is_teacher != null && Integer.valueOf(bean.user.is_teacher) == 1){
                        CommentBean commentBean = new CommentBean();
                        commentBean.type = 10;
                        mPage.dataArray.add(commentBean);
                        mPage.dataArray.add(bean);
                        teacherCommentSum += 2;
                    }
                    CommentBean commentBean = new CommentBean();
                    commentBean.type = 11;
                    mPage.dataArray.add(commentBean);
                    mPage.dataArray.add(bean);
                    musicActivity.freshCommentList(mPage.dataArray);
                } else {
                    // A teacher's comment goes to index 1 only when the list starts with a teacher
                    // header; for [H10, t1, H11, c1] it becomes [H10, b, t1, H11, c1] with
                    // teacherCommentSum 3.
                    if (bean.user.is_teacher != null && Integer.valueOf(bean.user.is_teacher) == 1 && mPage.dataArray.get(0).type == 10) {
                        mPage.dataArray.add(1, bean);
                        ++teacherCommentSum;
                    }
                    // Index teacherCommentSum + 1 is just after the ordinary header; with
                    // teacherCommentSum 2, [H10, t1, H11, c1] gets the bean at index 3, before c1.
                    mPage.dataArray.add(teacherCommentSum + 1, bean);
                    musicActivity.freshCommentList(mPage.dataArray);
                }
            }else if (instance.getTag().equalsIgnoreCase("questionPayTag")) {
                // Reply to unlockMusic; marks the work as bought and tells the view.
                musicActivity.showCustomToast("解锁成功");
                musicBean.purchased = "1";
                musicActivity.unlocked(musicBean);
            }else if (instance.getTag().equalsIgnoreCase("questionTradeTag")) {
                Gson gson = new Gson();
                if(!jsonObject.isNull("options")){
                    PFGoodsBuyActivity.Options options = gson.fromJson(jsonObject.optJSONObject("options").toString(), new TypeToken<PFGoodsBuyActivity.Options>() {
                    }.getType());
                    if(!jsonObject.isNull("musicTrade")){
                        QuestionTradeBean tradeBean = gson.fromJson(jsonObject.optJSONObject("musicTrade").toString(), new TypeToken<QuestionTradeBean>() {
                        }.getType());
                        String mItemTradeId = tradeBean.id;
                        musicActivity.showPayDialog(options, mItemTradeId);
                    }else{
                        musicActivity.showPayDialog(null, null);
                    }
                }
            }else if (instance.getTag().equalsIgnoreCase("albumTradeTag")) {
                Gson gson = new Gson();
                if(!jsonObject.isNull("options")){
                    PFGoodsBuyActivity.Options options = gson.fromJson(jsonObject.optJSONObject("options").toString(), new TypeToken<PFGoodsBuyActivity.Options>() {
                    }.getType());
                    if(!jsonObject.isNull("albumTrade")){
                        QuestionTradeBean tradeBean = gson.fromJson(jsonObject.optJSONObject("albumTrade").toString(), new TypeToken<QuestionTradeBean>() {
                        }.getType());
                        String mItemTradeId = tradeBean.id;
                        musicActivity.showPayAlbumDialog(options, mItemTradeId);
                    }else{
                        musicActivity.showPayAlbumDialog(null, null);
                    }
                }
            }else if(instance.getTag().equalsIgnoreCase("albumPayTag")) {
                musicActivity.showCustomToast("解锁成功");
                ((MusicActivity)musicActivity).onPayAlbumSeccuss();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(instance, url);
        }
    }

    /**
     * Keeps tones whose [min, max] range holds the player's whole note range; with notes 48 to 72,
     * a tone from 40 to 80 is kept and one from 50 to 80 is dropped.
     */
    private ArrayList<PFWorkDetailActivity.ToneBean> filltTones(PFMusicXmlPlayer player, ArrayList<PFWorkDetailActivity.ToneBean> list) {
        ArrayList<PFWorkDetailActivity.ToneBean> newlist = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            PFWorkDetailActivity.ToneBean toneBean = list.get(i);
            if (!(player.minMidiNote() >= Integer.valueOf(toneBean.min)
                    && player.maxMidiNote() <= Integer.valueOf(toneBean.max))) {
                continue;
            }
            newlist.add(toneBean);
        }
        return newlist;
    }

    /**
     * Both states default to 0 when permission or its friendship is missing; the view gets the
     * black state first and the follow state second.
     */
    private void caculateFriendShip() {
        int mCurrentFriendState = 0;
        int blacklist_mCurrentFriendState = 0;
        if (permission != null && permission.friendship != null) {
            mCurrentFriendState = permission.friendship.getFollowState();
        }
        if (permission != null && permission.friendship != null) {
            blacklist_mCurrentFriendState = permission.friendship.getBlackState();
        }
        musicActivity.setFollowAndBlackState(blacklist_mCurrentFriendState, mCurrentFriendState);
    }

    /**
     * Called for network failures and from onRequestSuccess, so url may be null; only a failed
     * detail load calls onLoadingFailed, a failed comment list gives the view null, and other tags
     * only get a toast.
     */
    @Override
    public void onRequestFailed(RoboSpiceInstance requestTag, String url) {
        if(requestTag.getTag().equalsIgnoreCase("unlockMusicRequestTag")) {
            musicActivity.showCustomToast("解锁失败");
        }else if (requestTag.getTag().equals("freshRequestTag")) {
            musicActivity.showCustomToast(R.string.load_failed);
            musicActivity.onLoadingFailed();
        }else if (requestTag.getTag().equalsIgnoreCase("musicCommentsTag")) {
            musicActivity.freshCommentList(null);
        }else if(requestTag.getTag().equalsIgnoreCase("musicCommentTag")) {
            musicActivity.showCustomToast(R.string.comment_failed);
        }else if(requestTag.getTag().equalsIgnoreCase("questionPayTag")) {
            musicActivity.showCustomToast("解锁失败");
        }else{
            musicActivity.showCustomToast(R.string.load_failed);
        }
    }

    /**
     * Pays with the trade id from the questionTradeTag reply; success comes back under
     * questionPayTag, and any exception here is only printed, so nothing is sent.
     */
    public void unlockMusic( String mItemTradeId){
        try {
            String payURL = PFInterface.musicCashPayUrl();
            JSONObject data = new JSONObject();
            data.put("id", mItemTradeId);
            RoboSpiceInstance instance = RoboSpiceManager.getInstance().startPostRequest(musicActivity.getActivity(),payURL, data.toString(), "questionPayTag", this );
            putNetworkTask(instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Album form of unlockMusic; the reply comes back under albumPayTag.
     */
    public void unlockAlbum( String mItemTradeId){
        try {
            String payURL = PFInterface.albumPayUrl();
            JSONObject data = new JSONObject();
            data.put("id", mItemTradeId);
            RoboSpiceInstance instance = RoboSpiceManager.getInstance().startPostRequest(musicActivity.getActivity(),payURL, data.toString(), "albumPayTag", this );
            putNetworkTask(instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * parentId is sent only when positive, so 0 or less posts a top-level comment; if building the
     * JSON fails, a failure toast is shown and nothing is sent.
     */
    public void sendComment(String comment, int parent_id) {
        String url = PFInterface.musicCommentUrl();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("musicId", musicId);
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            if(parent_id > 0){
                jsonObject.put("parentId", parent_id);
            }
            jsonObject.put("content", comment);
        } catch (JSONException e) {
            e.printStackTrace();
            musicActivity.showCustomToast(R.string.comment_failed);
            return;
        }
        String data = jsonObject.toString();
        Log.i("sendComment", "data = " + data);
        RoboSpiceManager.getInstance().startPostRequest(musicActivity.getActivity(), url, data, "musicCommentTag", this);
    }
    /**
     * Sent only while logged in, with the userId parameter in the body and actionTime in epoch
     * milliseconds; the listener is null, so no callback here sees the reply.
     */
    public void albumProgressBegin(int userId, int albumId, int musicId){
        if(AccountInfoManager.sharedManager().isUserLogined()){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("albumId", albumId);
                jsonObject.put("userId", userId);
                jsonObject.put("musicId", musicId);
                jsonObject.put("action", "BEGIN");
                jsonObject.put("actionTime", System.currentTimeMillis());
            } catch (JSONException e) {
                e.printStackTrace();
                musicActivity.showCustomToast(R.string.comment_failed);
                return;
            }
            String data = jsonObject.toString();
            Log.i("sendComment", "data = " + data);
            String url = PFInterface.albumProgressUrl();
            RoboSpiceManager.getInstance().startPostRequest(null, url, data, "musicCommentTag", null);
        }
    }
    /**
     * Same as albumProgressBegin but with the END action, and the body takes the logged-in user's
     * id from AccountInfoManager.
     */
    public void albumProgressEnd(int userId, int albumId, int musicId){
        if(AccountInfoManager.sharedManager().isUserLogined()){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("albumId", albumId);
                jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
                jsonObject.put("musicId", musicId);
                jsonObject.put("action", "END");
                jsonObject.put("actionTime", System.currentTimeMillis());
            } catch (JSONException e) {
                e.printStackTrace();
                musicActivity.showCustomToast(R.string.comment_failed);
                return;
            }
            String data = jsonObject.toString();
            Log.i("sendComment", "data = " + data);
            String url = PFInterface.albumProgressUrl();
            RoboSpiceManager.getInstance().startPostRequest(null, url, data, "musicCommentTag", null);
        }
    }

    /**
     * First step of buying a single work: the questionTradeTag reply opens the pay dialog, whose
     * trade id then goes to unlockMusic.
     */
    public void buyMusic(int musicId){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            jsonObject.put("musicId", musicId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = PFInterface.musicTradeUrl();
        RoboSpiceInstance instance = RoboSpiceManager.getInstance().startPostRequest
                (musicActivity.getActivity(), url, jsonObject.toString(), "questionTradeTag", this);
        putNetworkTask(instance);
    }

    /**
     * First step of buying an album: the albumTradeTag reply opens the album pay dialog, whose
     * trade id then goes to unlockAlbum.
     */
    public void buyAlbum(int albumId){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            jsonObject.put("albumId", albumId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("buyAlbum", "jsonObject = " + jsonObject.toString());
        String url = PFInterface.albumOrderUrl();
        RoboSpiceInstance instance = RoboSpiceManager.getInstance().startPostRequest
                (musicActivity.getActivity(), url, jsonObject.toString(), "albumTradeTag", this);
        putNetworkTask(instance);
    }

    /**
     * Posts the caller's JSON as given with a null listener, so no success or failure handling
     * here runs for it.
     */
    public void uploadMusicAnalysis(JSONObject jsonObject){
        String url = PFInterface.musicAnalysisUrl();
        RoboSpiceInstance instance = RoboSpiceManager.getInstance().startPostRequest(null, url, jsonObject.toString(), "questionTradeTag", null);
        putNetworkTask(instance);
    }
}
