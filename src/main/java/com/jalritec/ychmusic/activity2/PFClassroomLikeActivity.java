/*
 * Lists the users who liked one classroom post, with pull-down to reload, pull-up to load more,
 * and a tap to open a user's profile. Pages are collected in mPage.dataArray. After each
 * successful response they are copied into userBeen, the list the UserAdapter was built with. The
 * first load starts from a delayed setRefreshing in initEvents.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.model.UserBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;
import com.jalritec.ychmusic.adapter.UserAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFClassroomLikeActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        AdapterView.OnItemClickListener,RoboSpiceInterface,
        PullToRefreshBase.OnRefreshListener2<ListView> {
    private static final String TAG = "PFClassroomCommentActivity";
    private int postId = 0;
    private PFHeader mHeaderLayout = null;
    private PFPage<UserBean> mPage = null;
    private PullToRefreshListView mList = null;
    private UserAdapter mAdapter = null;
    /**
     * The adapter keeps this list object, so it is cleared and refilled rather than replaced.
     * Assigning a new list to mPage.dataArray alone would not change what is shown.
     */
    private List<UserBean> userBeen ;
    private Context context ;

    public static Intent createIntent(Context context, int postId) {
        Intent intent = new Intent();
        intent.setClass(context, PFClassroomLikeActivity.class);
        intent.putExtra("postId", postId);
        return intent;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.postId = getIntent().getIntExtra("postId", 0);
        setContentView(R.layout.activity_classroom_like);
        context = this;
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mPage = new PFPage<>();
        mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);
        mHeaderLayout.setDefaultTitle("赞过的用户", "");
        mHeaderLayout.setListener(this);
        mList = (PullToRefreshListView) findViewById(R.id.comment_list);
        mList.getRefreshableView().setOnItemClickListener(this);
        mList.setOnRefreshListener(this);
        userBeen = new ArrayList<UserBean>();
        mAdapter = new UserAdapter(context, userBeen, false);
        mList.setAdapter(mAdapter);
    }

    @Override
    protected void initEvents() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mList.setRefreshing();
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }

    /**
     * Requests the page after mPage.page. Nothing is sent for a non-positive postId, such as when
     * the intent lacked the extra.
     */
    private void loadLikeList(int postId) {
        if (postId <= 0) return;
        final String commentsUrl = PFInterface.classroomLikesUrl(postId, mPage.page + 1, mPage.size, mPage.time);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, commentsUrl, 74, "freshRequestTag", 0, this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position - 1 maps list position 1 to dataArray entry 0.
        UserBean userBean = mPage.dataArray.get(position - 1);
        boolean isteacher = !TextUtils.isEmpty(userBean.user_id);

        // A non-empty user_id is used as the profile id, and otherwise id is used. Whichever is
        // chosen must be a numeric string for Integer.valueOf.
        int uid = isteacher ? Integer.valueOf(userBean.user_id) : Integer.valueOf(userBean.id);
        String nickname = userBean.nickname;

        startActivity(PersonalInfoActivity.createActivity(PFClassroomLikeActivity.this, uid, nickname));
    }


    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    /**
     * Parses "likeUsers". A pre-cache response fills only an empty list and returns without saving
     * the cache or stopping the refresh indicator. Otherwise page 0 replaces the list and later
     * pages are appended, and step is called only for a non-empty batch.
     */
    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String result, String tag) {
        try {
            JSONObject object = new JSONObject(result);
            int errorCode = object.optInt("errorCode");
            if (errorCode == 0) {
                Gson gson = new Gson();
                if (!object.isNull("likeUsers")) {
                    ArrayList<UserBean> newData = gson.fromJson(object.optJSONArray("likeUsers").toString(), new TypeToken<List<UserBean>>() {
                    }.getType());
                    if (request.isPreCache()) {
                        if (mPage.isEmpty()) {
                            mPage.dataArray = newData;
                            userBeen.clear();
                            if (!mPage.isEmpty())
                                userBeen.addAll(mPage.dataArray);
                            mAdapter.notifyDataSetChanged();
                        }
                        return;
                    }

                    if (mPage.page == 0) {
                        mPage.dataArray = newData;
                    } else {
                        mPage.dataArray.addAll(newData);
                    }

                    if(newData.size() > 0 ) {
                        mPage.step(object.optLong("time"));
                    }
                }
                // The page state is cached and the adapter's list is resynced even when
                // "likeUsers" is null.
                mPage.saveCache("PFClassroomCommentActivity");
                userBeen.clear();
                if (!mPage.isEmpty())
                    userBeen.addAll(mPage.dataArray);
                mAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.mList.onRefreshComplete();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String result) {
        // On failure the list on screen is left as it was, and only the refresh indicator is
        // stopped.
        this.mList.onRefreshComplete();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down resets paging so that the response replaces the list, while pull-up continues
        // from the current page.
        mPage.fresh();
        loadLikeList(postId);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

        loadLikeList(postId);
    }
}
