/*
 * Shows one classroom post, fetched by id for the logged-in visitor, and lets the user like it or
 * open its comments and likers. onCreate parses the id. initViews binds the views and renders the
 * empty placeholder state through freshData, and initEvents wires the clicks and starts the detail
 * request. The detail reply and the like reply both land in onRequestSuccess, which tells them
 * apart by request tag, replaces mPost with any "post" object in the reply and renders again. A
 * successful like, or a comment round trip that returns RESULT_OK, sets RESULT_OK here so the
 * caller can reload.
 */
package com.jalritec.ychmusic.activity2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFFrescoUtils;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课堂详情: one classroom post (/post?id=&visitor=) with its cover, author and text. "赞" likes it
 * (/post/like), the comment button opens its comments (PFClassroomCommentActivity) and "赞过的人"
 * its likers (PFClassroomLikeActivity). A like or a posted comment is handed back as RESULT_OK, so
 * the classroom list reloads its counts.
 */
public class PFClassroomDetailActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        RoboSpiceInterface, View.OnClickListener {

    /**
     * Extra key for the post id, which travels as a string and is parsed to an int in onCreate.
     */
    private static final String INTENT_PARAM_ID = "CLASSROOM_ID";
    /**
     * These two tags let onRequestSuccess tell a detail reply from a like reply; they are compared
     * case-insensitively.
     */
    private static final String detailRequestTag = "detailRequestTag";
    private static final String likeRequestTag = "likeRequestTag";
    /**
     * Request code for the comment screen, matched in onActivityResult.
     */
    private static final int REQUEST_COMMENT = 1;

    /**
     * Parsed post id; it is 0 when the extra is missing or empty.
     */
    private int mPostId;
    /**
     * Last post parsed from a reply. It stays null until a detail reply with a "post" object
     * arrives, and while it is null the like button stays disabled.
     */
    private Post mPost;

    private PFHeader mHeaderLayout;
    private InstrumentedDraweeView mCover;
    private TextView mTitle;
    private TextView mAuthor;
    private TextView mContent;
    private Button mLike;
    private Button mComments;

    /**
     * Builds the launch intent; classroomId must be a decimal integer string or empty, because
     * onCreate parses it with Integer.valueOf.
     */
    public static Intent createIntent(Context context, String classroomId) {
        Intent intent = new Intent(context, PFClassroomDetailActivity.class);
        intent.putExtra(INTENT_PARAM_ID, classroomId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classroom_detail);
        String id = getIntent().getStringExtra(INTENT_PARAM_ID);
        // A missing or empty id falls back to 0; a non-numeric one throws NumberFormatException
        // here.
        mPostId = TextUtils.isEmpty(id) ? 0 : Integer.valueOf(id);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("课堂详情", "");
        mCover = (InstrumentedDraweeView) findViewById(R.id.classroom_cover);
        mTitle = (TextView) findViewById(R.id.classroom_title);
        mAuthor = (TextView) findViewById(R.id.classroom_author);
        mContent = (TextView) findViewById(R.id.classroom_content);
        mLike = (Button) findViewById(R.id.classroom_like);
        mComments = (Button) findViewById(R.id.classroom_comments);
        // This runs before any request, so mPost is still null and the call only sets the
        // placeholder labels and disables the like button.
        freshData();
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        mLike.setOnClickListener(this);
        mComments.setOnClickListener(this);
        findViewById(R.id.classroom_likers).setOnClickListener(this);
        // The first detail request; its reply fills mPost and renders the post.
        loadPost();
    }

    private void loadPost() {
        // The visitor is the logged-in user id, so the reply's liked flag belongs to that user;
        // the reply comes back tagged detailRequestTag.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this,
                PFInterface.classroomDetailUrl(String.valueOf(mPostId),
                        AccountInfoManager.sharedManager().loginUserId()), 74, detailRequestTag, 0, this));
    }

    /**
     * Renders mPost into the views. With no post it only resets the two button labels and leaves
     * the title, author, text and cover as they were.
     */
    private void freshData() {
        mLike.setEnabled(mPost != null);
        if (mPost == null) {
            mLike.setText("赞");
            mComments.setText("评论");
            return;
        }
        mTitle.setText(mPost.title);
        mAuthor.setText(mPost.user == null ? "" : mPost.user.nickname);
        mContent.setText(mPost.description);
        if (!TextUtils.isEmpty(mPost.cover)) {
            // The cover is loaded only when one is present, so an empty cover keeps whatever the
            // view already shows.
            PFFrescoUtils.loadImageBannerWithAttachmentId(mPost.cover, mCover, this);
        }
        // Only the string "1" counts as liked. For example, liked="1" with like_num="12" gives "已赞
        // 12" and a disabled button, while liked=null with like_num=null gives "赞 0" and an
        // enabled button.
        boolean liked = "1".equals(mPost.liked);
        mLike.setText(String.format("%s %s", liked ? "已赞" : "赞", count(mPost.like_num)));
        mLike.setEnabled(!liked);
        mComments.setText(String.format("评论 %s", count(mPost.comment_num)));
    }

    /**
     * Null or empty counts show as "0"; any other string is shown as it is.
     */
    private static String count(String n) {
        return TextUtils.isEmpty(n) ? "0" : n;
    }

    private void like() {
        // A logged-out user is sent to phone login and no like request is made; returning from
        // login does not retry the like.
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
            return;
        }
        try {
            JSONObject body = new JSONObject();
            // The body carries the post id and the liker's id; the reply arrives tagged
            // likeRequestTag.
            body.put("postId", mPostId);
            body.put("userId", AccountInfoManager.sharedManager().loginUserId());
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,
                    PFInterface.classroomLikeUrl(), body.toString(), likeRequestTag, this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        try {
            JSONObject json = new JSONObject(msg);
            // A missing errorCode reads as 0 and counts as success. A failed like shows the
            // server's errorDetail or a default text, while a failed detail load is silent and
            // leaves the view unchanged.
            if (json.optInt("errorCode") != 0) {
                if (request.getTag().equalsIgnoreCase(likeRequestTag)) {
                    showCustomToast(json.optString("errorDetail", "点赞失败"));
                }
                return;
            }
            if (!json.isNull("post")) {
                // mPost is replaced only when the reply has a "post" object, so a like reply
                // without one re-renders the old post.
                mPost = new Gson().fromJson(json.optJSONObject("post").toString(), Post.class);
            }
            if (request.getTag().equalsIgnoreCase(likeRequestTag)) {
                // This is set even when the reply carries no post, because the like itself
                // succeeded.
                setResult(Activity.RESULT_OK);
            }
            freshData();
        } catch (JSONException e) {
            // Malformed JSON is only logged, and the view stays as it was.
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // Detail and like failures show the same toast, and nothing is retried.
        showCustomToast("网络请求失败，请稍后重试");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.classroom_like:
                like();
                break;
            case R.id.classroom_comments:
                // Opened for a result so that posting a comment can trigger a reload here.
                startActivityForResult(PFClassroomCommentActivity.createIntent(this, mPostId), REQUEST_COMMENT);
                break;
            case R.id.classroom_likers:
                startActivity(PFClassroomLikeActivity.createIntent(this, mPostId));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Comments were posted there: the count here and the list behind change.
        if (requestCode == REQUEST_COMMENT && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            // Reloading also refreshes the like state, since the detail reply carries the whole
            // post.
            loadPost();
        }
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    /**
     * Left empty: the right header button is hidden in initViews.
     */
    @Override
    public void onRightClicked() {
    }

    /** A classroom post as /post sends it; liked is "1" when the visitor has liked it. */
    static class Post {
        public String id;
        public String title;
        public String description;
        public String cover;
        /**
         * Counts and flags are strings as the server sends them; count() and the "1" check read
         * them.
         */
        public String like_num;
        public String comment_num;
        public String liked;
        public String create_time;
        public User user;
    }

    static class User {
        public String nickname;
        public String portrait;
    }
}
