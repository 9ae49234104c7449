/*
 * Shows the comments on one weike post and lets the logged-in user post a comment, or a reply to
 * another user's comment. Comments are paged through PFPage. A pull-down resets and reloads, a
 * pull-up asks for the next page, and both end in onRequestSuccess or onRequestFailed, which
 * update the shared mPage list that CommentAdapter draws. Tapping a row turns the next post into a
 * reply by setting parentId, and clearing the editor drops it again. A posted comment is inserted
 * at the top, and the number of posts made here is handed back as the activity result.
 */
package com.jalritec.ychmusic.activity2.classroom;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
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
import com.jalritec.common.AndroidBug5497Workaround;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own header, row-click, network and refresh listener. List loads call back into this
 * class, while sendComment passes a separate anonymous callback, so post results never go through
 * the list-loading path.
 */
public class PFWeikeCommentActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener,
        RoboSpiceInterface, PullToRefreshBase.OnRefreshListener2<ListView>{

    private static final String TAG = "PFWeikeCommentActivity";

    /**
     * Id of the weike post; the default 0 means none, and loadCommentsList then sends no request.
     */
    private int postId = 0;
    private PFHeader mHeaderLayout = null;
    /**
     * Holds the comments in display order. The adapter, the row click handler, the portrait click
     * handler and sendComment all index into the same dataArray, so positions must stay in step
     * with it.
     */
    private PFPage<Comment> mPage = null;
    private PullToRefreshListView mList = null;
    private CommentAdapter mAdapter = null;
    private EmojiEditText editView = null;
    private Button commentButton = null;
    private InputMethodManager manager;
    private LinearLayout emptyLayout = null;

    /**
     * Comment id that the next post replies to; 0 means a top-level comment and leaves parentId
     * out of the request body.
     */
    private int parentId = 0;
    /**
     * Length of the reply hint built in onItemClick; reset to 0 together with parentId.
     */
    private int replyStrLength = 0;
    private String hintStr = "";

    /**
     * Counts successful posts made on this screen and becomes the "comment" result extra.
     */
    private int commentNum = 0;
    /**
     * Snapshot taken in beforeTextChanged of whether the editor was empty before the current edit.
     */
    private boolean isTextEmpty = false;

    /**
     * Zero-based row to open as a reply target on start, or -1 for none.
     */
    private int clickIndex = -1;

    /**
     * Passes only the post id, so no comments are shown until the first network load finishes.
     */
    public static Intent createIntent(final Context context, int talk_id) {
        Intent intent = new Intent();
        intent.setClass(context, PFWeikeCommentActivity.class);
        intent.putExtra("postId", talk_id);
        return intent;
    }

    /**
     * The comment list is shown at once from the intent, and the first refresh then replaces it.
     */
    public static Intent createIntent(Context context, int talk_id,
                                      ArrayList<Comment> commentList) {
        Intent intent = new Intent();
        intent.setClass(context, PFWeikeCommentActivity.class);
        intent.putExtra("postId", talk_id);
        intent.putParcelableArrayListExtra("COMMENTS", commentList);
        return intent;
    }

    /**
     * index is a position in commentList, counted from 0; initEvents turns that comment into the
     * reply target as soon as the screen opens.
     */
    public static Intent createIntent(Context context, int talk_id,
                                      ArrayList<Comment> commentList, int index) {
        Intent intent = new Intent();
        intent.setClass(context, PFWeikeCommentActivity.class);
        intent.putExtra("postId", talk_id);
        intent.putParcelableArrayListExtra("COMMENTS", commentList);
        intent.putExtra("clickIndex", index);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mPage must exist before initViews, because the adapter's getCount reads mPage.dataArray
        // as soon as it is attached to the list.
        mPage = new PFPage<Comment>();
        Intent intent = getIntent();
        postId = intent.getIntExtra("postId", 0);
        clickIndex = intent.getIntExtra("clickIndex", -1);

        if (intent.hasExtra("COMMENTS")) {
            // Preloaded comments become the page data directly, before any request is made.
            mPage.dataArray = intent.getParcelableArrayListExtra("COMMENTS");
        }
        setContentView(R.layout.activity_comments);
        // initViews must run before initEvents, which posts the refresh to mList and can call
        // onItemClick on the views set up here.
        initViews();
        initEvents();
        AndroidBug5497Workaround.assistActivity(PFWeikeCommentActivity.this);
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.work_comment_header);
        mHeaderLayout.setDefaultTitle("留言", "");
        mHeaderLayout.setListener(this);

        mList = (PullToRefreshListView) findViewById(R.id.comment_list);
        mList.getRefreshableView().setOnItemClickListener(this);
        mList.setOnRefreshListener(this);

        mAdapter = new CommentAdapter();
        mList.setAdapter(mAdapter);

        editView = (EmojiEditText) findViewById(R.id.comment_message);
        editView.setHint("留言");
        // The before/after pair detects an edit that empties a field that had text, rather than
        // every change that leaves it empty.
        editView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                Log.i(TAG, "onTextChanged");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                Log.i(TAG, "beforeTextChanged");

                // Records the state before the change so afterTextChanged can tell a clearing edit
                // from a change to a field that was already empty.
                if (s.length() <= 0) {
                    isTextEmpty = true;
                } else {
                    isTextEmpty = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // text was cleared by the user: drop the reply target
                if (editView.getText().toString().length() <= 0 && !isTextEmpty) {
                    // sendComment's own setText("") also reaches this branch, which is why it
                    // copies parentId before clearing the field.
                    replyStrLength = 0;
                    parentId = 0;
                    editView.setHint("评论");
                }
                Log.i(TAG, "afterTextChanged str = " + editView.getText().toString() + ", parentId = " + parentId);
            }
        });

        commentButton = (Button) findViewById(R.id.comment_send_btn);
        commentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the send, so it closes even when the text is
                // rejected or the user is sent to log in.
                hideKeyboard();
                sendComment();
            }
        });
        emptyLayout = (LinearLayout) findViewById(R.id.comment_emptyview);
    }

    private void showEmptyLayout() {
        emptyLayout.setVisibility(View.VISIBLE);
    }

    private void hideEmptyLayout() {
        emptyLayout.setVisibility(View.GONE);
    }

    /**
     * Returns true only when the input method reports that it hid the keyboard. It relies on
     * manager, which is set in initEvents, so it must not run before initEvents.
     */
    private boolean hideKeyboard() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Compares the whole softInputMode value with the hidden state and returns early when they
        // are equal.
        if (params.softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            return false;
        }

        if (getCurrentFocus() == null) {
            return false;
        }
        return manager.hideSoftInputFromWindow(getCurrentFocus()
                .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void sendComment() {
        // A logged-out user is sent to the login screen, and the typed text stays in the editor.
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            Intent intent = new Intent(PFWeikeCommentActivity.this,
                    PFPhoneLoginActivity.class);
            startActivity(intent);
        } else {
            final String comment = editView.getText().toString();
            // Accepts 1 to 200 UTF-16 units; the text is not trimmed, so a single space passes,
            // while 201 characters gets the warning toast.
            if (!comment.isEmpty() && comment.length() <= 200) {
                // Copied before setText(""), because clearing the editor runs the text watcher,
                // which resets parentId to 0.
                final int parent_id = parentId;
                editView.setText("");
                String url = PFInterface.weikeCommentUrl();
                JSONObject jData = new JSONObject();
                try {
                    jData.put("weikeId",(int) postId);
                    jData.put("userId",(int) AccountInfoManager.sharedManager()
                            .loginUserId());
                    // A top-level comment sends no parentId key at all, rather than sending 0.
                    if (parent_id > 0) {
                        jData.put("parentId",(int) parent_id);
                    }
                    jData.put("content",
                             comment);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showCustomToast(getString(R.string.comment_failed));
                    return;
                }
                String data = jData.toString();
                Log.i(TAG, "data = " + data);
                putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(
                        this, url, data, "", new RoboSpiceInterface() {
                            @Override
                            public void onRequestSuccess(
                                    RoboSpiceInstance instance, String json,
                                    String url) {
                                try {
                                    JSONObject jData = new JSONObject(json);
                                    // optInt returns 0 when errorCode is missing, so a reply
                                    // without that key counts as success.
                                    int errorCode = jData.optInt("errorCode");
                                    if (errorCode == 0) {
                                        Gson gson = new Gson();
                                        // If the server sends no comment object, the list is left
                                        // unchanged, but the success toast, the count and the
                                        // result are still updated.
                                        if (jData.isNull("comment") == false) {
                                            Comment m = gson.fromJson(jData
                                                            .optJSONObject("comment").toString(),
                                                    new TypeToken<Comment>() {
                                                    }.getType());
                                            // The new comment goes to index 0, so every other row
                                            // moves down one position; notifyDataSetChanged
                                            // redraws them and refreshes the position tags on the
                                            // portraits.
                                            mPage.dataArray.add(0, m);
                                        }
                                        mAdapter.notifyDataSetChanged();
                                        hideEmptyLayout();
                                        showCustomToast(getString(R.string.comment_success));

                                        // After two successful posts, num is 2. Each success calls
                                        // setResult again, so only the latest count reaches the
                                        // caller.
                                        commentNum++;
                                        Integer num = commentNum;
                                        Intent intent = new Intent();
                                        intent.putExtra("comment", num);
                                        setResult(RESULT_OK, intent);
                                    } else {
                                        Log.i(TAG, "errorDetail");
                                        showCustomToast(getString(R.string.comment_failed));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    showCustomToast(getString(R.string.comment_failed));
                                }
                            }

                            @Override
                            public void onRequestFailed(
                                    RoboSpiceInstance instance, String failString) {
                                showCustomToast(getString(R.string.comment_failed));
                            }
                        }));
            } else {
                showCustomToast(getString(R.string.comment_empty_warn));
            }
        }
    }

    @Override
    protected void initEvents() {
        manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));

        // The first load is delayed by LIST_DELAY_LOAD_TIME. setRefreshing puts the list into its
        // refreshing state so the refresh listener can load the first page.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mList.setRefreshing();
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);

        // This runs at once, before the delayed refresh, so clickIndex indexes the preloaded
        // COMMENTS list. The null view is fine because onItemClick never uses it.
        if(clickIndex != -1) {
            // list positions are shifted by one for the pull-to-refresh header
            onItemClick((AdapterView)mList.getRefreshableView(), null, clickIndex + 1, 0);
        }
    }

    /**
     * Asks for page mPage.page + 1 with the page's size and time. For example, page 0 requests
     * page 1.
     */
    private void loadCommentsList(int worksId) {
        if (worksId > 0) {
            String api = PFInterface.weikeCommentsUrl(worksId, mPage.page + 1,mPage.size, mPage.time);
            // The "freshRequestTag" tag is what onRequestSuccess checks before it touches the
            // list.
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, api, 74, "freshRequestTag", 0, this));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Log.i(TAG, "position = " + position);
        // List positions start at 1 because of the header row. Position 1 reads dataArray[0], so
        // the tapped row must exist in dataArray.
        Comment comment = mPage.dataArray.get(position-1);
        String userName = "";
        if(comment.user != null && comment.user.getNickname() != null){
            userName = comment.user.getNickname();
        }

        int currentUsetId = AccountInfoManager.sharedManager().loginUserId();

        // user_id and id are strings from the server and must parse as integers here, or
        // Integer.valueOf throws.
        int commentUserId = Integer.valueOf(comment.user_id);

        // Own comments cannot become a reply target. Tapping one focuses the editor and drops any
        // earlier parentId.
        parentId = 0;
        editView.setHint("评论");
        if(currentUsetId != commentUserId){
            parentId = Integer.valueOf(comment.id);
            // For the nickname "Ann", the hint is the prefix plus a space, "Ann" and ": ". That is
            // 3 + 3 + 2 characters, so replyStrLength becomes 8.
            hintStr = "回复 " + userName +": ";
            replyStrLength = hintStr.length();
            editView.setHint(hintStr);
        }

        Log.i(TAG, "comment id = " + comment.id + ", userName = " + userName + ", parentId = " + parentId);

        editView.requestFocus();
        InputMethodManager imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        // toggleSoftInput switches the keyboard's state, so it opens the keyboard when it is
        // hidden.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    /**
     * The header's right button has no action on this screen.
     */
    @Override
    public void onRightClicked() {

    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String json,
                                 String url) {
        try {
            JSONObject jData = new JSONObject(json);
            int errorCode = jData.optInt("errorCode");
            if (errorCode == 0) {
                // Only the list request is tagged this way; any other successful reply skips
                // straight to onRefreshComplete.
                if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    if (jData.isNull("comments") == false) {
                        ArrayList<Comment> array = gson.fromJson(jData.optJSONArray("comments").toString(),
                                new TypeToken<List<Comment>>() {
                                }.getType());
                        // A cached reply fills the list only while it is empty, so it never
                        // overwrites data already shown; the page counter is not advanced.
                        if (instance.isPreCache()) {
                            if (mPage.isEmpty()) {
                                mPage.dataArray = array;
                                mAdapter.notifyDataSetChanged();
                            }
                            // Returning here skips the empty-view update and onRefreshComplete for
                            // the cached reply, and the network reply that follows finishes the
                            // refresh.
                            return;
                        } else {
                            // Page 0 means a fresh load, so the reply replaces the list; later
                            // pages are appended to it.
                            if (mPage.page == 0) {
                                mPage.dataArray = array;
                            } else {
                                mPage.dataArray.addAll(array);
                            }
                            if (!mPage.dataArray.isEmpty()) {
                                Comment c = (Comment) mPage.dataArray.get(0);
                                Log.i(TAG, "size = " + mPage.dataArray.size()+ c.id);
                            }
                            // The page counter and time advance only when items arrive. An empty
                            // page leaves the counter as it is, so the next pull-up asks for the
                            // same page again.
                            if (array.size() > 0) {
                                mPage.step(jData.optLong("time"));
                            }
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    // The empty view follows the list size even when the reply had no comments
                    // key.
                    if(mPage.dataArray.size() == 0){
                        showEmptyLayout();
                    } else {
                        hideEmptyLayout();
                    }
                }
            } else {
                Log.i(TAG, "errorDetail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached after a server error code or a JSON parse error too, so the pull indicator
        // always stops for non-cached replies.
        mList.onRefreshComplete();

    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String failString) {
        // On failure the data is kept as it is, and the empty view only reflects what is already
        // loaded.
        if(mPage.dataArray.size() == 0){
            showEmptyLayout();
        } else {
            hideEmptyLayout();
        }
        mList.onRefreshComplete();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // fresh runs before the load, so the request asks for the first page again and the reply
        // takes the replace branch.
        mPage.fresh();
        loadCommentsList(postId);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Loads the next page without resetting, so the results are appended.
        loadCommentsList(postId);
    }

    /**
     * Row views cached in the row's tag, so a recycled row skips its findViewById calls.
     */
    class CommentHolder {
        InstrumentedDraweeView photo;
        TextView nickname;
        TextView date;
        EmojiTextView comment;
    }

    /**
     * Draws mPage.dataArray directly; getItem and getItemId are placeholders, so the click
     * handlers read comments from mPage by position.
     */
    private class CommentAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public CommentAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        public int getCount() {
            return mPage.dataArray.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {

            CommentHolder holder = null;
            // A row is reused only when it carries a holder in its tag; otherwise a new one is
            // inflated without a parent.
            if (contentView == null || contentView.getTag() == null) {
                contentView = mInflater.inflate(R.layout.list_comment_item,
                        null);
                holder = new CommentHolder();
                holder.photo = (InstrumentedDraweeView) contentView
                        .findViewById(R.id.work_comment_portrait);
                holder.nickname = (TextView) contentView
                        .findViewById(R.id.work_comment_nickname);
                holder.comment = (EmojiTextView) contentView
                        .findViewById(R.id.work_comment_content);
                holder.date = (TextView) contentView
                        .findViewById(R.id.work_comment_date);
                contentView.setTag(holder);
            } else {
                holder = (CommentHolder) contentView.getTag();
            }

            Comment comment = mPage.dataArray.get(position);

            InstrumentedDraweeView portrait = holder.photo;
            if (comment.user != null) {
                // The same pixel size is used for width and height of the requested portrait
                // image.
                int portraitSize = (int) getResources().getDimension(
                        R.dimen.photo_vactor_size_small);
                Uri uri = Uri.parse(PFInterface.imageAttachmentUrl(comment.user.getPortrait(), new PFInterface.Size(portraitSize, portraitSize)));
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).build();
                // Passing the old controller lets Fresco reuse it when the row is recycled.
                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(portrait.getController());
                DraweeController draweeController = builder.setControllerListener(portrait.getListener()).setAutoPlayAnimations(true).build();
                portrait.setController(draweeController);
                // remember the row so the click listener can find the comment
                portrait.setTag(portrait.getId(), position);
                portrait.setOnClickListener(iconClickListener);
            } else {
                // A comment with no user clears the image and the click listener, so a recycled
                // row neither shows nor opens the previous user.
                portrait.setController(null);
                portrait.setOnClickListener(null);
            }

            if(comment.user != null && comment.user.getNickname() != null){
                holder.nickname.setText(comment.user.getNickname());
            } else {
                holder.nickname.setText("");
            }

            if (comment.content != null) {
                Spanned text;
                // A reply is drawn as the reply prefix, the parent's nickname in the deep-black
                // color, a colon, and the text. Both user strings are HTML-encoded so characters
                // such as < are shown as text, not read as markup.
                if(comment.parent_id != null && comment.parent != null &&
                        comment.parent.nickname != null) {
                    text = Html.fromHtml("回复 <font color='" +
                            getResources().getColor(R.color.black_deep) +"' >" +
                            TextUtils.htmlEncode(comment.parent.nickname) + "</font> : " + TextUtils.htmlEncode(comment.content));
                    holder.comment.setText(text);
                } else {
                    String txt = comment.content;
                    holder.comment.setText(txt);
                }
            } else {
                holder.comment.setText("");
            }

            // create_time is formatted by PFDateFormat; a null time clears the date text.
            if (comment.create_time != null) {
                holder.date.setText(PFDateFormat.getTime(comment.create_time));
            } else {
                holder.date.setText("");
            }

            return contentView;
        }

        /**
         * Opens the profile of the comment's author. It reads the row from the portrait's id-keyed
         * tag, which getView sets on every bind, so it follows recycled rows.
         */
        View.OnClickListener iconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.work_comment_portrait:
                        // The position tag indexes the current dataArray, and user_id must parse
                        // as an integer for the profile intent.
                        Comment c = mPage.dataArray.get((Integer) v.getTag(v.getId()));
                        Intent intent = PersonalInfoActivity.createActivity(PFWeikeCommentActivity.this, Integer.valueOf(c.user_id),
                                c.user.getNickname());
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Summary of the comment being replied to, as sent by the server. Only nickname is read on
     * this screen.
     */
    public static class Parent implements Parcelable {
        public String id;
        public String user_id;
        public String content;
        public String create_time;
        public String nickname;
        public String gender;
        public String portrait;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The fields must be written in the same order that Parent(Parcel) reads them, or
            // every later field reads the wrong value.
            dest.writeString(this.id);
            dest.writeString(this.user_id);
            dest.writeString(this.content);
            dest.writeString(this.create_time);
            dest.writeString(this.nickname);
            dest.writeString(this.gender);
            dest.writeString(this.portrait);
        }

        public Parent() {
        }

        /**
         * Reads the fields back in the order writeToParcel wrote them.
         */
        protected Parent(Parcel in) {
            this.id = in.readString();
            this.user_id = in.readString();
            this.content = in.readString();
            this.create_time = in.readString();
            this.nickname = in.readString();
            this.gender = in.readString();
            this.portrait = in.readString();
        }

        public static final Creator<Parent> CREATOR = new Creator<Parent>() {
            @Override
            public Parent createFromParcel(Parcel source) {
                return new Parent(source);
            }

            @Override
            public Parent[] newArray(int size) {
                return new Parent[size];
            }
        };
    }

    /**
     * One comment, filled by Gson by matching field names to JSON keys such as user_id and
     * create_time; it also travels between screens as a Parcelable. Missing string keys keep their
     * "" defaults, while user, parent_id and parent stay null.
     */
    public static class Comment implements Parcelable {
        public String id = "";
        public String user_id = "";
        public String content = "";
        public String create_time = "";
        public CommentUser user = null;
        public String parent_id;
        public Parent parent;

        public Comment() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.user_id);
            dest.writeString(this.content);
            dest.writeString(this.create_time);
            // user is written with Java serialization because CommentUser is Serializable, not
            // Parcelable.
            dest.writeSerializable(this.user);
            dest.writeString(this.parent_id);
            // parent may be null, and it is read back with Parent's class loader in the same
            // position.
            dest.writeParcelable(this.parent, 0);
        }

        protected Comment(Parcel in) {
            this.id = in.readString();
            this.user_id = in.readString();
            this.content = in.readString();
            this.create_time = in.readString();
            // Reads user, parent_id and parent back in the order writeToParcel wrote them, keeping
            // the two methods paired.
            this.user = (CommentUser) in.readSerializable();
            this.parent_id = in.readString();
            this.parent = in.readParcelable(Parent.class.getClassLoader());
        }

        public static final Creator<Comment> CREATOR = new Creator<Comment>() {
            @Override
            public Comment createFromParcel(Parcel source) {
                return new Comment(source);
            }

            @Override
            public Comment[] newArray(int size) {
                return new Comment[size];
            }
        };
    }

    /**
     * Author details nested in each comment, filled by Gson through the package-private fields and
     * read only through the getters.
     */
    public class CommentUser implements Serializable {
        String nickname = "";
        String gender = "";
        String portrait = "";

        public String getNickname(){
            return nickname;
        }

        public String getGender() {
            return gender;
        }

        public  String getPortrait() {return portrait;}
    }

}
