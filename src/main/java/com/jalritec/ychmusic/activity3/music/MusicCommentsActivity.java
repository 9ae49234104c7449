/*
 * Shows the comments of one music item, whose id comes from the musicId extra (0 if absent), in a
 * pull-to-refresh list that MusicCommentPresenter fills through freshComments and the empty-layout
 * calls. initEvents posts a delayed setRefreshing so the list starts its first load. After that,
 * pull down reloads and pull up pages. parentId is the reply target shared by the tap handler, the
 * text watcher and sendComment: tapping another user's comment sets it, emptying the editor clears
 * it, and each send passes it to the presenter. onDestroy cancels the pending load and releases
 * the presenter.
 */
package com.jalritec.ychmusic.activity3.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.config.AppConstants;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.model.CommentBean;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;
import com.jalritec.ychmusic.adapter.MusicCommentAdapter;
import com.jalritec.ychmusic.presenter.MusicCommentPresenter;

import java.util.List;

public class MusicCommentsActivity extends BaseActivity<MusicCommentPresenter> implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2, IMusicCommentsActivity, MusicCommentAdapter.MusicCommentListener {

    private static final String TAG = "MusicCommentsActivity";

    private LinearLayout emptyLayout;

    private EmojiEditText editView;
    private Button commentButton;


    private int musicId;
    private int parentId;   // the comment which user click as parent
    /**
     * True when the editor was empty just before the current edit. It lets afterTextChanged tell a
     * change into empty text apart from edits that stay empty.
     */
    private boolean isTextEmpty;
    private InputMethodManager manager;
    private Handler loadHandler;
    private PullToRefreshListView mList;
    private MusicCommentAdapter mAdapter;


    /**
     * Only the music id is passed; onCreate reads it back with a default of 0.
     */
    public static Intent createIntent(Context context, int music_id) {
        Intent intent = new Intent();
        intent.setClass(context, MusicCommentsActivity.class);
        intent.putExtra("musicId", music_id);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_comments);

        musicId = this.getIntent().getIntExtra("musicId", 0);
        // The presenter is built before initViews and initEvents, which wire listeners that call
        // it.
        presenter = new MusicCommentPresenter(this, musicId);

        initViews();
        initEvents();
        getWindow().setGravity(Gravity.BOTTOM);

    }


    @Override
    protected void initViews() {

        mList = (PullToRefreshListView) findViewById(R.id.comment_list);
        mList.getRefreshableView().setOnItemClickListener(this);
        mList.setOnRefreshListener(this);
        mAdapter = new MusicCommentAdapter(this, null);
        mAdapter.setListener(this);
        mList.setAdapter(mAdapter);

        editView = (EmojiEditText) findViewById(R.id.comment_message);
        editView.setHint("评论");
        editView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                Log.i(TAG, "beforeTextChanged " + charSequence);
                if (charSequence.length() <= 0)
                    isTextEmpty = true;
                else
                    isTextEmpty = false;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                Log.i(TAG, "onTextChanged");
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // text was cleared by the user: drop the reply target
                if (editView.getText().toString().length() <= 0 && !isTextEmpty) {
                    // This also runs after sendComment's setText(""), a change from non-empty to
                    // empty, so each send drops the reply target and restores the plain hint.
                    parentId = 0;
                    editView.setHint("评论");
                }
                Log.i(TAG, "afterTextChanged str = " + editView.getText().toString() + ", parentId = " + parentId);
            }
        });

        commentButton = (Button) findViewById(R.id.comment_send_btn);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden first, even when sendComment then rejects the text or
                // opens login.
                hideKeyboard();
                sendComment();
            }
        });

        emptyLayout = (LinearLayout) findViewById(R.id.comment_emptyview);
    }

    private boolean hideKeyboard() {
        boolean hideSoftInputFromWindow = false;
        // Hides only when the window is not set to keep input hidden and some view has focus; the
        // window token comes from that focused view. manager is set in initEvents.
        if ((getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) && (getCurrentFocus() != null)) {
            hideSoftInputFromWindow = manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return hideSoftInputFromWindow;
    }

    private void sendComment() {
        // Login is checked before the text, so a logged-out user keeps the draft and goes to
        // login.
        if (!AccountInfoManager.sharedManager().isUserLogined())
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
        else {
            String comment = editView.getText().toString();
            // Accepts 1 to 200 characters as counted by String.length; empty text and 201 or more
            // characters both get the same warning.
            if (comment.isEmpty() || comment.length() > 200) {
                showCustomToast(getString(R.string.comment_empty_warn));
            } else {
                presenter.sendComment(comment, parentId);
                // The editor is cleared right after the hand-off, before the presenter reports
                // back; the text watcher then resets parentId.
                editView.setText("");
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Cancels the delayed first load so it cannot touch mList after destruction. loadHandler
        // is created in initEvents, so onCreate must have reached that call.
        loadHandler.removeCallbacksAndMessages(null);
        presenter.release();
        super.onDestroy();
    }

    @Override
    protected void initEvents() {
        manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        loadHandler = new Handler();
        // Waits AppConstants.LIST_DELAY_LOAD_TIME milliseconds before the list starts refreshing.
        loadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mList.setRefreshing();
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }

    @Override
    public Activity getActivity() {
        // Gives the presenter's view interface access to the Activity.
        return this;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i(TAG, "position = " + position);
        // getItemAtPosition goes through the ListView's adapter, so any header rows are already
        // counted in position.
        CommentBean comment = (CommentBean) parent.getItemAtPosition(position);
        String userName = "";
        // A missing user or nickname leaves userName empty, and the reply hint then reads "回复 : ".
        if (comment.user != null) {
            if (comment.user.getNickname() != null)
                userName = comment.user.getNickname();
        }
        int currentUsetId = AccountInfoManager.sharedManager().loginUserId();

        // user_id and id are numeric strings. Tapping one's own comment drops any earlier reply
        // target, and still focuses the editor and toggles the keyboard.
        int commentUserId = Integer.valueOf(comment.user_id);
        parentId = 0;
        editView.setHint("评论");
        if (currentUsetId != commentUserId) {
            // For example, tapping comment id 42 by another user sets parentId to 42, which the
            // next send passes to presenter.sendComment.
            parentId = Integer.valueOf(comment.id);
            String text = "回复 " + userName + ": ";
            editView.setHint(text);
        }
        Log.i(TAG, "comment id = " + comment.id + ", userName = " + userName + ", parentId = " + parentId);
        editView.requestFocus();
        manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        presenter.loadCommentsList();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        presenter.loadMore();
    }


    @Override
    public void freshComments(List<CommentBean> comments) {

        // The refresh indicator stops even for null; null leaves the current rows in place.
        mList.onRefreshComplete();
        if (comments != null)
            mAdapter.notifyDataSetChanged(comments);
    }

    @Override
    public void showEmptyLayout() {
        emptyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmptyLayout() {
        emptyLayout.setVisibility(View.GONE);
    }


    @Override
    public void onUserPortraitClicked(int userId, String nickname) {
        // Opens the tapped author's profile with the id and nickname reported by the adapter.
        startActivity(PersonalInfoActivity.createActivity(this, userId, nickname));
    }

}
