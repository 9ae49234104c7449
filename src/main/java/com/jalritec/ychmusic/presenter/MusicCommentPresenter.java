/*
 * Loads a music item's comments page by page and posts new comments or replies for a comments
 * screen. loadCommentsList clears the page state and requests the first page, while loadMore
 * requests the page after the current one; both tag the request "freshRequestTag". sendComment
 * posts under "otherRequestTag". onRequestSuccess merges list replies into mPage or puts a newly
 * posted comment at the front, then hands the whole list to freshComments. release cancels the
 * last list request.
 */
package com.jalritec.ychmusic.presenter;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFPage;
import com.jalritec.model.CommentBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.music.IMusicCommentsActivity;
import com.jalritec.ychmusic.activity3.music.MusicActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态评论Presenter
 */
public class MusicCommentPresenter extends BasePresenter implements RoboSpiceInterface {


    private static final String TAG = "MusicCommentPresenter";
    private PFPage<CommentBean> mPage = new PFPage<CommentBean>();
    /**
     * Holds only the most recent list request so that release can cancel it; comment posts are not
     * stored here.
     */
    private RoboSpiceInstance request;
    private final IMusicCommentsActivity musicCommentsActivity;
    private int musicId;

    public MusicCommentPresenter(IMusicCommentsActivity musicDetailActivity, int musicId) {
        super();
        assert musicDetailActivity != null;
        this.musicCommentsActivity = musicDetailActivity;
        this.musicId = musicId;
    }

    /**
     * 发送评论列表加载请求
     */
    public void loadCommentsList() {
        // Clearing first makes both the URL and the later replace-or-append choice use reset page
        // state, rather than whatever an earlier load left.
        mPage.clear();
        String commentsUrl = PFInterface.musicCommentListUrl(musicId, mPage.page + 1, mPage.size, mPage.time);
        request = RoboSpiceManager.getInstance().startGetRequest(null, commentsUrl,
                74,
                "freshRequestTag", 0, MusicCommentPresenter.this);
    }

    public void loadMore() {
        String commentsUrl = PFInterface.musicCommentListUrl(musicId, mPage.page + 1, mPage.size, mPage.time);
        request = RoboSpiceManager.getInstance().startGetRequest(null, commentsUrl,
                74,
                "freshRequestTag", 0, MusicCommentPresenter.this);
    }

    /**
     * 发送评论.
     *
     * @param comment
     */
    public void sendComment(String comment, int parent_id) {
        String url = PFInterface.musicCommentUrl();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("musicId", musicId);
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            // A parent_id of 0 or less sends a top-level comment; a positive one adds parentId and
            // makes the post a reply.
            if (parent_id > 0) {
                jsonObject.put("parentId", parent_id);
            }
            jsonObject.put("content", comment);
        } catch (JSONException e) {
            e.printStackTrace();
            // On a body-building error, the user sees the failure toast and nothing is sent.
            musicCommentsActivity.showCustomToast(R.string.comment_failed);
            return;
        }

        String data = jsonObject.toString();
        Log.i(TAG, "data = " + data);
        RoboSpiceManager.getInstance().startPostRequest(musicCommentsActivity.getActivity(),
                url, data, "otherRequestTag", MusicCommentPresenter.this);
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        try {
            JSONObject object = new JSONObject(msg);
            // getInt, unlike optInt in the sibling presenters, throws when errorCode is missing.
            // That lands in the catch below and reports a failure.
            int errorCode = object.getInt("errorCode");
            if (errorCode == 0) {
                if (request.getTag().equals("freshRequestTag")) {
                    Gson gson = new Gson();
                    if (object.has("comments")) {
                        // A comments key that is present but null calls freshComments(null); a
                        // missing key leaves the view untouched.
                        if (!object.isNull("comments")) {
                            ArrayList<CommentBean> list = gson.fromJson(object.optJSONArray("comments").toString(), new TypeToken<List<CommentBean>>() {
                            }.getType());
                            // Cached replies are used only to fill an empty page and do not
                            // advance paging. Live replies replace the list on the first page and
                            // append after that.
                            if (request.isPreCache()) {
                                if (mPage.isEmpty()) {
                                    mPage.dataArray = list;
                                }
                            } else {
                                if (mPage.page == 0) {
                                    mPage.dataArray = list;
                                } else {
                                    mPage.dataArray.addAll(list);
                                }
                                if (list.size() > 0) {
                                    mPage.step(object.optLong("time"));
                                }
                            }
                            if (musicCommentsActivity != null) {
                                musicCommentsActivity.freshComments(mPage.dataArray);
                            }
                        } else {
                            if (musicCommentsActivity != null) {
                                musicCommentsActivity.freshComments(null);
                            }
                        }
                    }
                } else if (request.getTag().equals("otherRequestTag")) {
                    Gson gson = new Gson();
                    if (!object.isNull("comment")) {
                        CommentBean comment = gson.fromJson(object.optJSONObject("comment").toString(), new TypeToken<CommentBean>() {
                        }.getType());
                        // The server returns the created comment, which is inserted at the top of
                        // the loaded list so it shows without a reload.
                        mPage.dataArray.add(0, comment);
                    }
                    musicCommentsActivity.freshComments(mPage.dataArray);
                    musicCommentsActivity.hideEmptyLayout();
                    musicCommentsActivity.showCustomToast(R.string.comment_success);

                    // The comment count on the music screen is updated only while that screen's
                    // static instance exists.
                    if (MusicActivity.instance != null) {
                        MusicActivity.updateCommentNum();
                    }
                }
            } else {
                // A nonzero errorCode passes a null url; onRequestFailed reads only the tag.
                onRequestFailed(request, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(request, url);
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // Failures are told apart by tag. A list load shows load_failed. A post shows
        // comment_failed and also shows the empty layout when no comments are loaded.
        if (request.getTag().equals("freshRequestTag")) {
            musicCommentsActivity.showCustomToast(R.string.load_failed);
        } else if (request.getTag().equals("otherRequestTag")) {
            musicCommentsActivity.showCustomToast(R.string.comment_failed);
            if (mPage.isEmpty()) {
                musicCommentsActivity.showEmptyLayout();
            }
        }
    }

    @Override
    public void release() {
        // Base cleanup runs first, then the stored list request is cancelled if one was started.
        super.release();
        if (request != null) {
            request.cancel();
        }
    }

}
