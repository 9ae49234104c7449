/*
 * Shows the comments on one concert in a pull-to-refresh list and posts new ones. onCreate reads
 * the concert id and builds the views, and initEvents starts the first load. A pull down resets
 * mPage and reloads, and a pull up asks for the next page. Every reply lands in onRequestSuccess,
 * which tells the post apart from list loads by its tag. Replies end in freshList, except a
 * pre-cached page that arrives when rows already exist. mPage.dataArray is the one list shared by
 * the loader, the post handler and CommentAdapter.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音乐会评论: the comments on one concert (/concert/comments, newest first, paged) and a box to add
 * one (/concert/comment). A posted comment comes back from the server and goes to the top.
 */
public class PFConcertCommentActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        RoboSpiceInterface, PullToRefreshBase.OnRefreshListener2<ListView> {

    /**
     * Extra key shared by createIntent and onCreate; a missing extra leaves the concert id at 0.
     */
    private static final String INTENT_PARAM_CONCERT_ID = "CONCERT_ID";
    /**
     * Marks the post request, so both reply handlers can tell it from list loads tagged
     * PFPage.freshRequestTag.
     */
    private static final String commentRequestTag = "commentRequestTag";
    /**
     * Longest trimmed comment accepted; a 201-character text gets the same warning as an empty
     * one.
     */
    private static final int MAX_LENGTH = 200;

    private int mConcertId;
    /**
     * Paging state and the rows shown; CommentAdapter reads dataArray directly, so any change to
     * it only appears after freshList.
     */
    private PFPage<Comment> mPage = new PFPage<Comment>();
    private PFHeader mHeaderLayout;
    private PullToRefreshListView mList;
    private CommentAdapter mAdapter;
    private EmojiEditText mEdit;
    private Button mSend;
    private View mEmpty;

    /**
     * Builds the intent that opens this list; the detail screen passes the concert id it was
     * itself given.
     */
    public static Intent createIntent(Context context, int concertId) {
        Intent intent = new Intent(context, PFConcertCommentActivity.class);
        intent.putExtra(INTENT_PARAM_CONCERT_ID, concertId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        mConcertId = getIntent().getIntExtra(INTENT_PARAM_CONCERT_ID, 0);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.work_comment_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("评论", "");
        mList = (PullToRefreshListView) findViewById(R.id.comment_list);
        // BOTH enables pull down, which reloads from the start, and pull up, which fetches the
        // next page.
        mList.setMode(PullToRefreshBase.Mode.BOTH);
        mAdapter = new CommentAdapter();
        mList.setAdapter(mAdapter);
        mEdit = (EmojiEditText) findViewById(R.id.comment_message);
        mEdit.setHint("评论");
        mSend = (Button) findViewById(R.id.comment_send_btn);
        mSend.setText("发送");
        // Shown by freshList whenever dataArray has no rows, hidden otherwise.
        mEmpty = findViewById(R.id.comment_emptyview);
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        mList.setOnRefreshListener(this);
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        // The first page is requested here, once per onCreate, after the listeners are attached.
        loadComments();
    }

    private void loadComments() {
        // Asks for the page after mPage.page, so the first request, with page still 0, asks for
        // page 1; size and time also come from mPage.
        String url = PFInterface.concertCommentsUrl(mConcertId, mPage.page + 1, mPage.size, mPage.time);
        // The reply arrives in onRequestSuccess or onRequestFailed under PFPage.freshRequestTag.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74,
                PFPage.freshRequestTag, 0, this));
    }

    private void sendComment() {
        // Guests are sent to phone login and nothing is posted; the typed text stays in the box.
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
            return;
        }
        // Trimming first means a text of only spaces counts as empty.
        String content = mEdit.getText().toString().trim();
        if (content.isEmpty() || content.length() > MAX_LENGTH) {
            showCustomToast(getString(R.string.comment_empty_warn));
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("userId", AccountInfoManager.sharedManager().loginUserId());
            body.put("concertId", mConcertId);
            body.put("content", content);
            // The dialog stays up until the reply or failure handler dismisses it.
            showLoadingDialog("提交中,请稍后...");
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,
                    PFInterface.concertCommentUrl(), body.toString(), commentRequestTag, this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        try {
            JSONObject json = new JSONObject(msg);
            int errorCode = json.optInt("errorCode");
            Gson gson = new Gson();
            // Only the post carries commentRequestTag; every other reply is treated as a page of
            // comments.
            if (request.getTag().equalsIgnoreCase(commentRequestTag)) {
                dismissLoadingDialog();
                if (errorCode == 0) {
                    // The server's copy of the new comment goes to the top, matching the
                    // newest-first order of the list.
                    if (!json.isNull("comment")) {
                        mPage.dataArray.add(0, gson.fromJson(json.optJSONObject("comment").toString(), Comment.class));
                    }
                    mEdit.setText("");
                    showCustomToast(getString(R.string.comment_success));
                    // RESULT_OK lets a screen that started this one for a result know a comment
                    // was added.
                    setResult(RESULT_OK);
                } else if (errorCode != 5) {
                    showCustomToast(getString(R.string.comment_failed));
                }
            } else if (errorCode == 0 && !json.isNull("comments")) {
                ArrayList<Comment> list = gson.fromJson(json.optJSONArray("comments").toString(),
                        new TypeToken<List<Comment>>() {
                        }.getType());
                // A pre-cached reply only fills an empty list and returns early, so it neither
                // ends the pull indicator nor changes paging.
                if (request.isPreCache()) {
                    if (mPage.isEmpty()) {
                        mPage.dataArray = list;
                        freshList();
                    }
                    return;
                }
                // While mPage.page is still 0 the reply replaces the rows, as after a pull down;
                // later pages are appended.
                if (mPage.page == 0) {
                    mPage.dataArray = list;
                } else {
                    mPage.dataArray.addAll(list);
                }
                // An empty page leaves mPage unchanged, so the next pull up asks for the same page
                // again.
                if (list.size() > 0) {
                    mPage.step(json.optLong("time"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached for the post and for list replies alike, including error codes and malformed
        // JSON, so the pull indicator stops for all but pre-cached replies.
        mList.onRefreshComplete();
        freshList();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        dismissLoadingDialog();
        mList.onRefreshComplete();
        // Only a failed post gets a toast; a failed page keeps the rows already shown.
        if (request.getTag().equalsIgnoreCase(commentRequestTag)) {
            showCustomToast(getString(R.string.comment_failed));
        }
        freshList();
    }

    private void freshList() {
        mAdapter.notifyDataSetChanged();
        mEmpty.setVisibility(mPage.dataArray.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // fresh() runs before loading so the request is built from reset paging state.
        mPage.fresh();
        loadComments();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull up keeps the current paging state, so loadComments asks for the page after it.
        loadComments();
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    /**
     * Rows read mPage.dataArray live; item ids are positions, so they shift when a posted comment
     * is inserted at the top.
     */
    private class CommentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPage.dataArray.size();
        }

        @Override
        public Object getItem(int position) {
            return mPage.dataArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and reused, so every view in a row is set again below.
            if (convertView == null) {
                convertView = LayoutInflater.from(PFConcertCommentActivity.this)
                        .inflate(R.layout.list_comment_item, null);
            }
            Comment comment = mPage.dataArray.get(position);
            TextView nickname = (TextView) convertView.findViewById(R.id.work_comment_nickname);
            EmojiTextView content = (EmojiTextView) convertView.findViewById(R.id.work_comment_content);
            TextView date = (TextView) convertView.findViewById(R.id.work_comment_date);
            InstrumentedDraweeView photo = (InstrumentedDraweeView) convertView.findViewById(R.id.work_comment_portrait);
            nickname.setText(comment.user != null ? comment.user.nickname : "");
            content.setText(comment.content);
            // A missing create_time shows an empty date instead of being passed to PFDateFormat.
            date.setText(comment.create_time == null ? "" : PFDateFormat.getTime(comment.create_time));
            if (comment.user != null) {
                // The portrait URL is built for a square of the small photo dimension, truncated
                // to whole pixels.
                int size = (int) getResources().getDimension(R.dimen.photo_vactor_size_small);
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(
                        PFInterface.imageAttachmentUrl(comment.user.portrait, new PFInterface.Size(size, size)))).build();
                // setOldController gives Fresco the controller a reused row already had.
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .setOldController(photo.getController())
                        .setControllerListener(photo.getListener())
                        .build();
                photo.setController(controller);
            } else {
                // Clearing the controller keeps a reused row from showing the previous writer's
                // portrait.
                photo.setController(null);
            }
            return convertView;
        }
    }

    /** One comment on a concert, as /concert/comments and /concert/comment send it. */
    public static class Comment {
        /**
         * Gson fills these by field name, so they must match the keys of the JSON reply.
         */
        public String id;
        public String user_id;
        public String content;
        public String create_time;
        public User user;
    }

    /** Who wrote a comment; portrait is an attachment id. */
    public static class User {
        public String nickname;
        public String portrait;
    }
}
