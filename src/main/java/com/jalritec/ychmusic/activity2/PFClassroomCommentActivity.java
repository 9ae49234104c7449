/*
 * Shows the comment thread of one classroom post and lets the signed-in user post new comments or
 * replies. The post id comes from the intent built by createIntent. A delayed setRefreshing in
 * initEvents starts the first load. Pull-down resets mPage and loads the first page, while pull-up
 * appends later pages to mPage.dataArray, the list that CommentAdapter renders. Tapping another
 * user's comment stores its id in parentId and shows a reply hint. sendComment posts the text with
 * that parentId, puts the returned comment at the top, and reports the running count of comments
 * posted here back to the caller as the activity result.
 */
package com.jalritec.ychmusic.activity2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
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

public class PFClassroomCommentActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        AdapterView.OnItemClickListener,RoboSpiceInterface,
        PullToRefreshBase.OnRefreshListener2<ListView> {

    private static final String TAG = "PFClassroomCommentActivity";
    /**
     * Post whose comments are shown. It is 0 when the intent lacks the extra, and then
     * loadCommentsList sends no request.
     */
    private int postId = 0;

    private PFHeader mHeaderLayout = null;
    private PFPage mPage = null;
    private PullToRefreshListView mList = null;
    private CommentAdapter mAdapter = null;
    private EmojiEditText editView = null;
    private Button commentButton = null;
    private LinearLayout emptyLayout = null;

    private InputMethodManager manager;

    /**
     * Id of the comment being replied to, or 0 for a top-level comment. onItemClick sets it, and
     * the text watcher clears it when the field is emptied.
     */
    private int parentId = 0;
    /**
     * Length of the reply hint last shown, for example 8 for the nickname "Ann". It is reset to 0
     * together with parentId.
     */
    private int replyStrLength = 0;
    private String hintStr = "";
    private int commentNum = 0;  //本页发表的评论数,作为结果返回
    /**
     * Set in beforeTextChanged to record whether the field was empty before the edit. This lets
     * afterTextChanged reset the reply target only when the text changes from non-empty to empty,
     * not on an edit that starts from an empty field.
     */
    private boolean isTextEmpty = false ; //防止删除到第一个字母,parentId被清0

    /**
     * Builds the launch intent. The caller should pass a positive post id, because a missing or
     * non-positive id leaves the list unloaded.
     */
    public static Intent createIntent(Context context, int postId) {
        Intent intent = new Intent();
        intent.setClass(context, PFClassroomCommentActivity.class);
        intent.putExtra("postId", postId);
        return intent;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.postId = getIntent().getIntExtra("postId", 0);
        setContentView(R.layout.activity_comments);
        // initViews must run before initEvents, because the delayed refresh uses mList. initEvents
        // also sets manager, which hideKeyboard needs when the send button is pressed.
        initViews();
        initEvents();
        AndroidBug5497Workaround.assistActivity(this);
    }

    @Override
    protected void initViews() {
        mPage = new PFPage();
        mHeaderLayout = (PFHeader) findViewById(R.id.work_comment_header);
        mHeaderLayout.setDefaultTitle("评论", "");
        mHeaderLayout.setListener(this);

        mList = (PullToRefreshListView) findViewById(R.id.comment_list);
        // Clicks come through the inner ListView. onItemClick subtracts one from the position to
        // index mPage.dataArray.
        mList.getRefreshableView().setOnItemClickListener(this);
        mList.setOnRefreshListener(this);
        mAdapter = new CommentAdapter();
        mList.setAdapter(mAdapter);

        editView = (EmojiEditText) findViewById(R.id.comment_message);
        editView.setHint("评论");

        editView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                Log.i(TAG , "beforeTextChanged");
                if(charSequence.length() <= 0) {
                    isTextEmpty = true;

                }else{
                    isTextEmpty = false ;
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                Log.i(TAG,"onTextChanged");

            }

            @Override
            public void afterTextChanged(Editable editable) {
               // Example: with a reply to comment 42 pending, deleting the last typed character
               // makes beforeTextChanged see length 1 and this check see length 0. parentId then
               // drops to 0 and the default hint returns. Typing the first character into an empty
               // field never resets it.
               if (editView.getText().toString().length() <= 0 && !isTextEmpty){
                   replyStrLength = 0 ;
                   parentId = 0;
                   editView.setHint("评论");

               }
                Log.i(TAG,"afterTextChanged"+ " str = " + editView.getText().toString() + ", parentId = " + parentId);
            }
        });

        commentButton = (Button) findViewById(R.id.comment_send_btn);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before sending, and sendComment runs whether or not
                // hiding succeeded.
                hideKeyboard();
                sendComment();
            }
        });

        emptyLayout = (LinearLayout) findViewById(R.id.comment_emptyview);

    }

    private void showEmptyLayout(){
        emptyLayout.setVisibility(View.VISIBLE);
    }

    private void hideEmptyLayout(){
        emptyLayout.setVisibility(View.GONE);
    }

    /**
     * Returns true only if the soft input mode is not SOFT_INPUT_STATE_HIDDEN, a view has focus,
     * and the input method hid the keyboard. The checks short-circuit in that order, so no hide
     * request is made without a focused view.
     */
    private boolean hideKeyboard() {
        return getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                && getCurrentFocus() != null
                && manager.hideSoftInputFromWindow(getCurrentFocus()
                .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Posts the field's text as a comment on postId, or as a reply when parentId is set. A user
     * who is not logged in is sent to the phone login screen and nothing is posted.
     */
    private void sendComment() {

        if(!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
            return;
        }

        String comment = editView.getText().toString();
        // Accepts 1 to 200 characters. Empty or longer text only shows the warning and keeps what
        // was typed.
        if (comment.isEmpty() || comment.length() > 200) {
            showCustomToast(getString(R.string.comment_empty_warn));
            return;
        }

        // parentId is copied first because clearing the field fires the text watcher. The watcher
        // sets parentId back to 0 when the text goes from non-empty to empty.
        int parent_id = this.parentId;
        editView.setText("");

        String url = PFInterface.classroomCommentUrl();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("postId",this.postId);
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            // For a top-level comment parentId is left out of the body rather than sent as 0.
            if(parent_id > 0) {
                jsonObject.put("parentId",parent_id);
            }
            jsonObject.put("content", comment);
        } catch (JSONException e) {
            e.printStackTrace();
            showCustomToast(getString(R.string.comment_failed));
            return;
        }
        String data = jsonObject.toString();
        Log.i("PFClassroomCommentActivity", "data = " + data);

        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, data, "", new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance request, String result, String tag) {
                try {
                    JSONObject object = new JSONObject(result);
                    int errorCode = object.optInt("errorCode");
                    if(errorCode == 0) {

                        Gson gson = new Gson();
                        if(!object.isNull("comment")) {
                            Comment newComment = gson.fromJson(object.optJSONObject("comment").toString(), new TypeToken<Comment>() {
                            }.getType());
                            // The server's copy of the new comment goes to the top of the list.
                            // When the response has no comment object, the list is only redrawn.
                            mPage.dataArray.add(0,newComment);
                        }

                        mAdapter.notifyDataSetChanged();
                        hideEmptyLayout();
                        showCustomToast(getString(R.string.comment_success));
                        // commentNum counts every successful post made in this activity. The
                        // result is replaced each time, so the caller receives the total under the
                        // "comment" extra, for example 3 after three posts.
                        commentNum ++;
                        Integer msg = commentNum ;
                        Intent intent = new Intent();
                        intent.putExtra("comment",msg);
                        PFClassroomCommentActivity.this.setResult(Activity.RESULT_OK, intent);
                    }else{
                        Log.i("PFClassroomCommentActivity", "errorDetail");
                        showCustomToast(getString(R.string.comment_failed));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showCustomToast(getString(R.string.comment_failed));
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance request, String result) {
                showCustomToast(getString(R.string.comment_failed));
            }
        }));

    }

    @Override
    protected void initEvents() {
        manager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The first load starts after AppConstants.LIST_DELAY_LOAD_TIME by putting the list into
        // its refreshing state. That way the initial load goes through the same refresh path as a
        // pull-down.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mList.setRefreshing();
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }

    /**
     * Requests the page after mPage.page, passing mPage.size and mPage.time as query values. The
     * response comes back in onRequestSuccess with the "freshRequestTag" tag. A non-positive
     * postId sends nothing.
     */
    private void loadCommentsList(int postId) {
        if(postId <= 0) return;
        final String commentsUrl = PFInterface.classroomCommentsUrl(postId, mPage.page + 1, mPage.size, mPage.time);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, commentsUrl, 74, "freshRequestTag", 0, this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i(TAG, "position = " + position);
        // The data index is position - 1, so list position 1 is dataArray entry 0.
        Comment comment = (Comment)mPage.dataArray.get(position - 1);
        String userName = "";
        if(comment.user != null && comment.user.getNickname() != null) {
            userName = comment.user.getNickname();
        }

        int currentUsetId = AccountInfoManager.sharedManager().loginUserId();
        // user_id here and id below are parsed with Integer.valueOf. Both must be numeric strings,
        // or a NumberFormatException is thrown.
        int commentUserId = Integer.valueOf(comment.user_id);

        // Tapping one's own comment sets no reply target and drops any earlier parentId.
        parentId = 0;
        editView.setHint("评论");
        if(currentUsetId != commentUserId) {
            // Example: tapping comment "42" by "Ann" sets parentId to 42 and shows the hint "回复
            // Ann: ". The hint's length, 8, goes into replyStrLength.
            parentId = Integer.valueOf(comment.id);
            String msg = "回复 " + userName + ": ";
            hintStr = msg ;
            replyStrLength = msg.length();
            editView.setHint(msg);
        }
        Log.i(TAG, "comment id = " + comment.id + ", userName = " + userName + ", parentId = " + parentId);

        editView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focusing the field and forcing the keyboard open lets the reply be typed straight away.
        imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);

    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    /**
     * Handles the responses to the comment-list GET. A non-zero errorCode or bad JSON leaves the
     * data as it was. In both of those cases the refresh indicator is still stopped at the end.
     */
    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String result, String tag) {
        try {
            JSONObject object = new JSONObject(result);
            int errorCode = object.optInt("errorCode");
            if(errorCode == 0) {

                if(request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    if(!object.isNull("comments")) {
                        ArrayList<Comment> newData = gson.fromJson(object.optJSONArray("comments").toString(), new TypeToken<List<Comment>>() {
                        }.getType());
                        // A pre-cache response only fills an empty list. It returns before paging
                        // state, the empty view or the refresh indicator are touched.
                        if(request.isPreCache()){
                            if(mPage.isEmpty()){
                                mPage.dataArray = newData;
                                mAdapter.notifyDataSetChanged();
                            }
                            return;
                        }

                        // When mPage.page is 0 the batch replaces the list, and otherwise it is
                        // appended. The pull-down path calls fresh before requesting.
                        if(mPage.page == 0) {
                            mPage.dataArray = newData;
                        }else{
                            mPage.dataArray.addAll(newData);
                        }

                        if(!mPage.dataArray.isEmpty()) {
                            Comment abb = (Comment) mPage.dataArray.get(0);
                            Log.i("PFClassroomCommentActivity", "size = "+mPage.dataArray.size()+abb.id);
                        }

                        // step with the server's time is called only for a non-empty batch. An
                        // empty page leaves mPage unchanged, so the next pull-up sends the same
                        // page request again.
                        if(newData.size() > 0 ) {

                            mPage.step(object.optLong("time"));
                        }
                    }

                    mAdapter.notifyDataSetChanged();
                    // After a successful response with the fresh tag, the empty view is shown
                    // whenever the list holds nothing, including when "comments" is null.
                    if(mPage.dataArray.size() == 0){
                        showEmptyLayout();
                    }else{
                        hideEmptyLayout();
                    }
                }
            }else{
                Log.i("PFClassroomCommentActivity", "errorDetail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.mList.onRefreshComplete();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String result) {
        this.mList.onRefreshComplete();
        if(mPage.dataArray.size() == 0){
            showEmptyLayout();
        }else{
            hideEmptyLayout();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down resets the paging state before requesting, while pull-up continues from the
        // current page.
        mPage.fresh();
        loadCommentsList(postId);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

        loadCommentsList(postId);
    }

    /**
     * View references for one list row, stored as the row view's tag so that recycled rows skip
     * findViewById.
     */
    class CommentHolder {
        InstrumentedDraweeView photo;
        TextView nickname;
        EmojiTextView comment;
        TextView     date;
    }

    /**
     * Renders mPage.dataArray directly, so every change to that list must be followed by
     * notifyDataSetChanged. Rows are read from dataArray by index rather than through getItem.
     */
    private class CommentAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public CommentAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return mPage.dataArray.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentHolder holder = null;
            // A row view that has no holder tag is inflated anew.
            if(convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.list_comment_item, null);
                holder = new CommentHolder();
                holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.work_comment_portrait);
                holder.nickname = (TextView) convertView.findViewById(R.id.work_comment_nickname);
                holder.comment = (EmojiTextView) convertView.findViewById(R.id.work_comment_content);
                holder.date = (TextView) convertView.findViewById(R.id.work_comment_date);

                convertView.setTag(holder);
            } else {
                holder = (CommentHolder) convertView.getTag();
            }

            Comment comment = (Comment) mPage.dataArray.get(position);

            InstrumentedDraweeView photo = holder.photo;
            if (comment.user != null) {
                int portraitSize = (int) getResources().getDimension(R.dimen.photo_vactor_size_small);
                String portraitUrl = PFInterface.imageAttachmentUrl(comment.user.getPortrait(), new PFInterface.Size(portraitSize, portraitSize));
                final ImageRequest imageRequest = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(portraitUrl))
                        .build();
                // Passing the old controller lets Fresco reuse it for a recycled row. The view's
                // own listener is attached to the new controller.
                PipelineDraweeControllerBuilder draweeControllerBuilder = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .setOldController(photo.getController());

                draweeControllerBuilder.setControllerListener(photo.getListener());

                DraweeController draweeController = draweeControllerBuilder
                        .setAutoPlayAnimations(true)
                        .build();
                photo.setController(draweeController);
                // The row position is stored with the view id as its key. iconClickListener reads
                // it to find the comment whose author it should open.
                photo.setTag(photo.getId(),position);
            } else {
                // Without a user the image controller is cleared, so a recycled row does not keep
                // another author's portrait.
                photo.setController(null);
            }

            photo.setOnClickListener(comment.user != null ? iconClickListener : null);

            if(comment.user != null) {
                if (comment.user != null && comment.user.getNickname() != null) {
                    holder.nickname.setText(comment.user.getNickname());
                }
            } else {
                holder.nickname.setText("");
            }

            if(comment.content != null) {

                // A non-null parent_id marks a reply. When the parent's nickname is known, the
                // text becomes "回复 nickname : content" with the nickname colored. Both the
                // nickname and the content are HTML-escaped so user text is not read as markup.
                if(comment.parent_id != null) {
                    if(comment.parent != null && comment.parent.nickname != null) {
                        holder.comment.setText(Html.fromHtml("回复" +" <font color='"+ getResources().getColor(R.color.black_deep) +"' >" + TextUtils.htmlEncode(comment.parent.nickname) + "</font> : " + TextUtils.htmlEncode(comment.content)));

                    }else{
                        String msg = comment.content;
                        holder.comment.setText(msg);
                    }
                }else{
                    String msg = comment.content;
                    holder.comment.setText(msg);
                }


            }

            if(comment.create_time != null) {
                holder.date.setText(PFDateFormat.getTime(comment.create_time));
            }


            return convertView;


        }

        /**
         * Opens the author's profile. This listener is set on a portrait only when that comment
         * has a user.
         */
        View.OnClickListener iconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                switch (id){
                    case  R.id.work_comment_portrait:
                        int tag = (Integer) view.getTag(view.getId());
                        Comment endorseeComment = (Comment) mPage.dataArray.get(tag);
                        startActivity(PersonalInfoActivity.createActivity(PFClassroomCommentActivity.this, Integer.valueOf(endorseeComment.user_id), endorseeComment.user.getNickname()));
                        break;
                }
            }
        };


    }

    /**
     * Gson fills these fields by name from the server's JSON keys, so the names must keep the
     * server's spelling. parent_id and parent describe the comment replied to and stay null when
     * the JSON has no such keys.
     */
    public static class Comment {
        public String id = "";
        public String user_id = "";
        public String content = "";
        public String create_time = "";
        public CommentUser user = null;

        //回复
        public String parent_id;
        public Parent parent;
    }

    /**
     * Summary of the comment replied to. Only nickname is read, for the reply prefix.
     */
    public static class Parent {
        public String id;
        public String user_id;
        public String content;
        public String create_time;
        public String  nickname;
        public String  gender;
        public String  portrait;
    }

    /**
     * Author data that Gson fills from the comment's user object, read only through the getters.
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

}
