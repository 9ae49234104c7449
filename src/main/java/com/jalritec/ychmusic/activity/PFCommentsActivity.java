/*
 * Shows the comments for one music item, loads them page by page through pull-to-refresh, and
 * posts new comments or replies. onCreate reads the music id, initViews wires the list, input
 * field and send button, and initEvents puts the list into its refreshing state after a delay; the
 * refresh callbacks call loadCommentsList, whose response lands in onRequestSuccess.
 * mPage.dataArray is shared by the adapter, both click handlers and both request callbacks.
 * parentId is written by onItemClick, cleared by the text watcher and read by sendComment, so a
 * reply target lives only while the input holds text.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own header, row-click, request-result and two-way refresh listener, so list
 * responses and row taps all land on this instance.
 */
public class PFCommentsActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        AdapterView.OnItemClickListener, RoboSpiceInterface, PullToRefreshBase.OnRefreshListener2<ListView> {

    private static final String TAG = "PFCommentsActivity";
    /**
     * Stays 0 when the intent has no "musicId" extra, and loadCommentsList then sends no request.
     */
    private int musicId = 0;      // music id of comments
    private PFHeader mHeaderLayout = null;
    /**
     * Rows are read by position from dataArray, which is replaced on a first page, appended to on
     * later pages and prepended to after a post.
     */
    private PFPage<Comment> mPage = null;  // page data of comments
    private PullToRefreshListView mList = null;
    private CommentAdapter mAdapter = null;
    private EmojiEditText editView = null;
    private Button commentButton = null;
    private LinearLayout emptyLayout = null;

    /**
     * 0 means a top-level comment; sendComment adds "parentId" to the JSON only when this is
     * positive.
     */
    private int parentId = 0;              // id of the comment being replied to
    /**
     * Set to the reply hint's length in onItemClick and reset to 0 with parentId; nothing else
     * shown reads it.
     */
    private int replyStrLength = 0;        // reply hint string length
    private String hintStr = "";           // comment hint string
    /**
     * Lets afterTextChanged tell a field that just became empty from one that was already empty.
     */
    private boolean isTextEmpty = false;   // whether the input was empty before the change
    private InputMethodManager manager;

    /**
     * Builds the intent this activity expects; onCreate reads the same "musicId" key.
     */
    public static Intent createIntent(Context context, int music_id)
    {
        Intent intent = new Intent();
        intent.setClass(context, PFCommentsActivity.class);
        intent.putExtra("musicId", music_id);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Read before the views are built, because the delayed refresh set up in initEvents loads
        // comments for this id.
        musicId = intent.getIntExtra("musicId", 0);

        setContentView(R.layout.activity_comments);
        initViews();
        initEvents();

        AndroidBug5497Workaround.assistActivity( this ); // Note: should be called in the last.
    }

    @Override
    protected void initViews()
    {
        // Created here, before the adapter is attached, because getCount reads its dataArray as
        // soon as the list asks for rows.
        mPage = new PFPage<Comment>();
        mHeaderLayout = (PFHeader) findViewById(R.id.work_comment_header);
        mHeaderLayout.setDefaultTitle( getString(R.string.comment_title), "" );
        mHeaderLayout.setListener(this);

        mList = (PullToRefreshListView) findViewById( R.id.comment_list );
        mList.getRefreshableView().setOnItemClickListener(this);
        mList.setOnRefreshListener(this);
        mAdapter = new CommentAdapter();
        mList.setAdapter(mAdapter);
        editView = (EmojiEditText) findViewById(R.id.comment_message);
        editView.setHint("评论");
        // Cancels a pending reply when the user deletes all the text, and also when sendComment
        // clears the field.
        editView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i(TAG, "onTextChanged");
            }

            // Records the state before the edit so afterTextChanged can see a non-empty to empty
            // transition.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i(TAG, "beforeTextChanged " + s);
                if (s.length() <= 0) {
                    isTextEmpty = true;
                } else {
                    isTextEmpty = false;
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Fires only on that transition: typing into an empty field, with a reply target
                // just chosen, keeps parentId, while deleting the last character drops it and
                // restores the default hint.
                if (editView.getText().toString().length() <= 0 && !isTextEmpty)
                {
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
                // Hides the keyboard before any early return in sendComment, so it closes even
                // when the comment is rejected.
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


    // hide soft input keyboard
    private boolean hideKeyboard() {
        // The keyboard is hidden only when the window's soft input mode is not already "hidden"
        // and some view has focus; the result reports whether the manager hid it.
        boolean bRet = false;
        if ((getWindow().getAttributes().softInputMode
                != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                && getCurrentFocus() != null)
            bRet = manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        return bRet;
    }

    /**
     * Checks login, then length, then sends a JSON POST; a returned comment is inserted at the top
     * of the list.
     */
    private void sendComment() {
        // Without a logged-in user it opens the phone login screen and leaves the typed text in
        // place.
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            Intent intent = new Intent(this, PFPhoneLoginActivity.class);
            startActivity(intent);
            return;
        }
        String comment = editView.getText().toString();
        // Empty text and text longer than 200 characters get the same warning toast, and the text
        // is kept.
        if (comment.isEmpty() || comment.length() > 200)
        {
            showCustomToast( getString(R.string.comment_empty_warn));
            return;
        }
        // Copied before the field is cleared: setText("") below fires the text watcher, which
        // resets parentId to 0, so reading the field afterwards would turn every reply into a
        // top-level comment.
        final int parent_id = parentId;
        // Cleared before the request, so the text is gone even if the post fails.
        editView.setText("");
        String url = PFInterface.musicCommentUrl();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("musicId", musicId);
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            // A top-level comment omits the key instead of sending 0.
            if (parent_id > 0) {
                jsonObject.put("parentId", parent_id);
            }
            jsonObject.put("content", comment);
        } catch(JSONException e) {
            e.printStackTrace();
            showCustomToast( getString(R.string.comment_failed));
            return;
        }
        String data = jsonObject.toString();
        Log.i(TAG, "data = " + data);
        // Uses its own callback rather than this activity's, so a post response never goes through
        // the list-refresh handling in onRequestSuccess.
        RoboSpiceInstance instance = RoboSpiceManager.getInstance().startPostRequest(PFCommentsActivity.this, url, data, "", new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance request, String response, String url) {
                try {
                    JSONObject obj = new JSONObject(response);
                    int errorCode = obj.optInt("errorCode");
                    if (errorCode == 0) {
                        Gson gson = new Gson();
                        // When the response has no "comment" object, nothing is inserted and the
                        // list is only redrawn.
                        if (!obj.isNull("comment")) {
                            Comment comment = gson.fromJson(obj.optJSONObject("comment").toString(), new TypeToken<Comment>() {
                            }.getType());
                            // Index 0 puts the new comment at the top, above the previously loaded
                            // rows.
                            mPage.dataArray.add(0, comment);
                        }
                        mAdapter.notifyDataSetChanged();
                        hideEmptyLayout();
                        showCustomToast( getString(R.string.comment_success));
                    } else {
                        Log.i(TAG, "errorDetail");
                        showCustomToast( getString(R.string.comment_failed));
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                    showCustomToast( getString(R.string.comment_failed));
                }
            }
            @Override
            public void onRequestFailed(RoboSpiceInstance request, String url) {
               showCustomToast( getString(R.string.comment_failed));
            }
        });
        putNetworkTask(instance);
    }


    @Override
    protected void initEvents()
    {
        // Stored for hideKeyboard; onItemClick fetches its own manager instead.
        manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The delay lets the layout settle before the list starts refreshing; loading then happens
        // through the refresh callbacks, not directly.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mList.setRefreshing();
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }

    /**
     * Requests page mPage.page + 1 with the page size and time held by mPage; the
     * "freshRequestTag" tag is what onRequestSuccess checks before treating a response as list
     * data.
     */
    private void loadCommentsList(final int musicId)
    {
        if (musicId > 0) {
            String url = PFInterface.musicCommentListUrl(musicId, mPage.page + 1, mPage.size, mPage.time);
            RoboSpiceInstance instance = RoboSpiceManager.getInstance()
                    .startGetRequest(PFCommentsActivity.this, url, 74, "freshRequestTag", 0, this);
            putNetworkTask(instance);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
    {
        Log.i(TAG, "position = " + position);
        // The subtraction assumes one header row ahead of the data in the refreshable list, so
        // position 1 maps to dataArray index 0.
        Comment comment = mPage.dataArray.get(position - 1);
        // get user name who was commented
        String userName = "";
        // A comment without a user or nickname leaves userName empty, giving a hint of "回复 : ".
        if (comment.user != null && comment.user.getNickname() != null) {
            userName = comment.user.getNickname();
        }
        int currentUsetId = AccountInfoManager.sharedManager().loginUserId();
        int commentUserId = Integer.valueOf(comment.user_id).intValue();
        // Tapping one of the user's own comments drops any earlier reply target, and the
        // keyboard is still opened below. Integer.valueOf throws if id or user_id is not numeric.
        parentId = 0;
        editView.setHint("评论");
        // Only another user's comment becomes a reply target; the id comes from the comment
        // itself, not from its user.
        if (currentUsetId != commentUserId)
        {
            // get parent_id of comment who was commented
            parentId = Integer.valueOf(comment.id).intValue();
            // For a nickname "Ann" the hint is "回复 Ann: ", so replyStrLength becomes 8.
            hintStr = "回复 " + userName+": ";
            replyStrLength = hintStr.length();
            editView.setHint(hintStr);
        }

        Log.i(TAG, "comment id = " + comment.id + ", userName = " + userName + ", parentId = " + parentId);
        editView.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the keyboard after focus moves to the input, so the user can type the comment or
        // reply at once.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onLeftClicked()
    {
        this.finish();
    }

    @Override
    public void onRightClicked()
    {
    }

    /**
     * Handles only list responses; the send path has its own callback.
     */
    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String response, String url)
    {
        try {
			JSONObject obj = new JSONObject(response);
			// optInt yields 0 when "errorCode" is missing, so such a response is treated as a
			// success.
			int errorCode = obj.optInt("errorCode");
			if (errorCode == 0) 
			{
				// refresh request of comment
				if (request.getTag().equalsIgnoreCase("freshRequestTag"))
				{
                    Gson gson = new Gson();

                    if (!obj.isNull("comments")) {
                        ArrayList<Comment> array =
                                gson.fromJson(obj.optJSONArray("comments").toString(), new TypeToken<List<Comment>>() {
                                }.getType());
                        // A pre-cached response fills the list only while it is still empty, then
                        // returns before onRefreshComplete, so the refresh indicator stays on
                        // until the network response arrives.
                        if (request.isPreCache()) {//是否需要预缓存
                            if (mPage.isEmpty()) {
                                mPage.dataArray = array;
                                mAdapter.notifyDataSetChanged();
                            }
                            return;
                        }

                        // A page value of 0 replaces the rows; any other value appends the batch
                        // after the loaded rows.
                        if (mPage.page == 0) {
                            mPage.dataArray = array;
                        } else {
                            mPage.dataArray.addAll(array);
                        }
                        if (!mPage.dataArray.isEmpty()) {
                            Comment obj1 = mPage.dataArray.get(0);
                            Log.i(TAG, "size = " + mPage.dataArray.size() + obj1.id);
                        }

                        // An empty batch does not call step, so a later pull-up asks for the same
                        // page again.
                        if (array.size() > 0) {
                            mPage.step(obj.optLong("time"));
                        }
                    }

                    mAdapter.notifyDataSetChanged();
                    // set empty layout when dataArray size is 0
                    if (mPage.dataArray.size() == 0)
                        showEmptyLayout();
                    else
                        hideEmptyLayout();
				}
			} 
			else
			{
				Log.i(TAG, "errorDetail");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
        // Placed after the catch, so a malformed response or an error code still ends the refresh
        // indicator.
        mList.onRefreshComplete();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // A failed load keeps the rows already shown and shows the empty view only when nothing
        // has loaded.
        if (mPage.dataArray.size() == 0)
            showEmptyLayout();
        else
            hideEmptyLayout();
        mList.onRefreshComplete();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
    {
        // Pull-down runs fresh() on the page object before loading, while pull-up loads with the
        // current paging state.
        mPage.fresh();
        loadCommentsList(musicId);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadCommentsList(musicId);
    }

    /**
     * Draws rows straight from mPage.dataArray; getItem and getItemId are not used for lookup,
     * since the click handlers index dataArray directly.
     */
    private class CommentAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public CommentAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            // The row count follows dataArray, so notifyDataSetChanged must follow each change to
            // the list.
            return mPage.dataArray.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        //监听点击头像事件
        View.OnClickListener iconClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // One listener serves every row and finds the clicked comment through the index
                // stored on the portrait view.
                int id = view.getId();
                if (id == R.id.work_comment_portrait) {
                    // The row index is stored on the portrait under its own view id, so it does
                    // not conflict with the holder stored as the untagged view tag. It is set in
                    // getView for every row.
                    Comment comment = mPage.dataArray.get((Integer) view.getTag(view.getId()));
                    if (comment.user == null) {
                        return;
                    }
                    // Opens the profile for user_id; a comment without a user object is ignored,
                    // and Integer.valueOf throws if user_id is not numeric.
                    startActivity(PersonalInfoActivity.createActivity(PFCommentsActivity.this, Integer.valueOf(comment.user_id), comment.user.getNickname()));
                }
            }
        };

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            CommentHolder holder = null;
            // A view without a holder tag is inflated again rather than reused.
            if (view == null || view.getTag() == null) {
                view = mInflater.inflate(R.layout.list_comment_item, null);
                holder = new CommentHolder();
                holder.photo = (InstrumentedDraweeView) view.findViewById(R.id.work_comment_portrait);
                holder.nickname = (TextView) view.findViewById(R.id.work_comment_nickname);
                holder.comment = (EmojiTextView) view.findViewById(R.id.work_comment_content);
                holder.date = (TextView) view.findViewById(R.id.work_comment_date);
                view.setTag(holder);
            } else {
                holder = (CommentHolder) view.getTag();
            }

            Comment item = mPage.dataArray.get(i);

            //show user's image
            InstrumentedDraweeView icon = holder.photo;
            if (item.user != null) {
                // The portrait is requested as a square whose side is this dimension in pixels,
                // and the previous controller is passed in so a recycled view can reuse it.
                int myPortraitSize = (int) getResources().
                        getDimension(R.dimen.photo_vactor_size_small);
                String reqUrl = PFInterface.imageAttachmentUrl(item.user.getPortrait(),
                        new PFInterface.Size(myPortraitSize, myPortraitSize));
                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(reqUrl)).build();
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setOldController(icon.getController())
                        .setControllerListener(icon.getListener())
                        .setAutoPlayAnimations(true)
                        .build();
                icon.setController(controller);
            } else {
                // Clearing the controller keeps a recycled row from showing the previous user's
                // portrait.
                icon.setController(null);
            }
            // The key is the portrait's own resource id, which setTag(int, Object) requires, and
            // it keeps this entry apart from the holder stored as the plain tag.
            icon.setTag(icon.getId(), i);
            icon.setOnClickListener( iconClickListener );

            // A recycled row is cleared where the comment has no nickname, content or date.
            if (item.user != null && item.user.getNickname() != null) {
                holder.nickname.setText(item.user.getNickname());
            } else {
                holder.nickname.setText("");
            }

            if (item.content != null)
            {
                // comment is a reply
                if (item.parent_id != null && item.parent != null && item.parent.nickname != null) {
                    // Used only when parent_id, parent and parent.nickname are all present; both
                    // nickname and content are HTML-encoded, so markup typed by users appears as
                    // literal text.
                    Spanned comment = Html.fromHtml("回复 <font color='"
                            + getResources().getColor(R.color.black_deep) + "' >"
                            + TextUtils.htmlEncode(item.parent.nickname) + "</font> : " + TextUtils.htmlEncode(item.content));
                    holder.comment.setText(comment);
                } else {
                    String comment = item.content;
                    holder.comment.setText(comment);
                }
            } else {
                holder.comment.setText("");
            }

            if (item.create_time != null) {
                // Formatting of create_time is left to PFDateFormat.getTime; a null time clears
                // the field.
                holder.date.setText(PFDateFormat.getTime(item.create_time));
            } else {
                holder.date.setText("");
            }
            return view;
        }

    }

    /**
     * Filled by Gson from the server JSON, which matches keys to these field names; a non-null
     * parent_id together with parent marks a reply.
     */
    public class Comment implements Serializable {
        public String id = "";
        public String user_id = "";
        public String content = "";
        public String create_time = "";
        public CommentUser user = null;
        public String parent_id;
        public Parent parent;
    }

    /**
     * The comment being replied to; only its nickname is shown here, in the reply prefix.
     */
    public class Parent {
        public String id;
        public String user_id;
        public String content;
        public String nickname;
        public String portrait;
        public String gender;
        public String create_time;
    }

    /**
     * The author data nested in each comment; the nickname and portrait fill the row and the reply
     * hint.
     */
    public class CommentUser implements Serializable {
        String nickname = "";
        String gender = "";
        String portrait = "";
        public String getNickname() {
            return nickname;
        }
        public String getGender() {
            return gender;
        }
        public String getPortrait() {
            return portrait;
        }
    }

    /**
     * Holds one row's view lookups and is stored as the row's tag, so getView looks the views up
     * only when it inflates a row.
     */
    class CommentHolder {
        InstrumentedDraweeView photo;
        TextView nickname;
        EmojiTextView comment;
        TextView date;
    }
}
