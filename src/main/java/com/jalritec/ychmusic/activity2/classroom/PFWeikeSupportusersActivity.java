/*
 * Shows a pull-to-refresh list of the users that the weike support-users endpoint returns for one
 * post id. The id arrives through the intent that createIntent builds. After a short delay the
 * list enters its refreshing state, and both pull directions call loadLikeList, which requests the
 * page after mPage.page. onRequestSuccess merges the reply into mPage, saves it under TAG and
 * copies mPage.dataArray into userBeen, which is the list the adapter shows. Tapping a row opens
 * that user's profile.
 */
package com.jalritec.ychmusic.activity2.classroom;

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

public class PFWeikeSupportusersActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener, RoboSpiceInterface, PullToRefreshBase.OnRefreshListener2<ListView> {

    /**
     * Also the key passed to mPage.saveCache, so changing it changes which cache entry gets
     * written.
     */
    private static final String TAG = "PFConcernSupportusersActivity";

    /**
     * Zero means no post id was passed, and loadLikeList sends no request in that case.
     */
    private int postId = 0;
    private PFHeader mHeaderLayout = null;
    private PullToRefreshListView mList = null;
    private UserAdapter mAdapter;
    /**
     * The adapter holds this list, not mPage.dataArray. mPage.dataArray is replaced on the first
     * page, so its contents are copied in here after every reply.
     */
    private List<UserBean> userBeen;
    private PFPage<UserBean> mPage;
    private Context context;

    public static Intent createIntent(Context context, int postId) {
        Intent intent = new Intent();
        intent.setClass(context, PFWeikeSupportusersActivity.class);
        // The key must match the one onCreate reads with getIntExtra.
        intent.putExtra("postId", postId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        postId = intent.getIntExtra("postId", 0);

        setContentView(R.layout.activity_classroom_like);

        context = this;

        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mPage = new PFPage<>();
        mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);
        mHeaderLayout.setDefaultTitle("参与的人", "");
        mHeaderLayout.setListener(this);

        mList = (PullToRefreshListView) findViewById(R.id.comment_list);
        mList.getRefreshableView().setOnItemClickListener(this);
        mList.setOnRefreshListener(this);

        userBeen = new ArrayList<>();
        mAdapter = new UserAdapter(context, userBeen, false);
        mList.setAdapter(mAdapter);
    }

    @Override
    protected void initEvents() {
        // The first load is delayed by LIST_DELAY_LOAD_TIME and started through setRefreshing. The
        // list then shows its refresh state and calls the refresh listener, so the initial fetch
        // follows the same path as a user pull.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mList.setRefreshing();
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }

    private void loadLikeList(int postId) {
        if (postId > 0) {
            // mPage.page + 1 is the page asked for, so the reply continues from however many pages
            // mPage already holds.
            String url = PFInterface.weikeSupportusersUrl(postId, mPage.page + 1, mPage.size, mPage.time);
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The click position is one ahead of the data index, so row 1 maps to dataArray element 0.
        UserBean bean = mPage.dataArray.get(i - 1);
        // Uses user_id when it is non-empty and falls back to id. Both are strings parsed with
        // Integer.valueOf, which throws NumberFormatException on non-numeric text.
        boolean isteacher = !TextUtils.isEmpty(bean.user_id);
        int uid = isteacher ? Integer.valueOf(bean.user_id) : Integer.valueOf(bean.id);
        String name = bean.nickname;
        startActivity(PersonalInfoActivity.createActivity(this, uid, name));
    }

    @Override
    public void onLeftClicked() {
        this.finish();
    }

    @Override
    public void onRightClicked() {

    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        try {

            JSONObject jsonObject = new JSONObject(msg);
            // optInt returns 0 when errorCode is absent, so a reply without that key is handled as
            // a success.
            int nErrorCode = jsonObject.optInt("errorCode");
            if (nErrorCode == 0) {

                Gson gson = new Gson();

                if (!jsonObject.isNull("users")) {

                    ArrayList<UserBean> arrayUser = gson.fromJson(jsonObject.optJSONArray("users").toString(), new TypeToken<List<UserBean>>() {
                    }.getType());
                    // A cached reply only fills an empty page. It returns early, so it never
                    // overwrites or appends to network data, and it skips onRefreshComplete.
                    if (request.isPreCache()) {//缓存数据不用插入到列表

                        if (mPage.isEmpty()) {
                            mPage.dataArray = arrayUser;
                            userBeen.clear();
                            if (!mPage.isEmpty()) {
                                userBeen.addAll(mPage.dataArray);
                            }
                            mAdapter.notifyDataSetChanged();
                        }

                        return;
                    }

                    // Page 0 replaces the list; any later page is appended to it.
                    if (mPage.page == 0) {
                        mPage.dataArray = arrayUser;
                    } else {
                        mPage.dataArray.addAll(arrayUser);
                    }
                    // Paging advances only when users came back. After an empty reply, the next
                    // pull-up asks for the same page again.
                    if (arrayUser.size() > 0) {
                        mPage.step(jsonObject.optLong("time"));
                    }
                }
                // Also reached when "users" is null, in which case the existing mPage data is
                // re-saved and re-shown.
                mPage.saveCache(TAG);
                userBeen.clear();
                if (!mPage.isEmpty()) {
                    userBeen.addAll(mPage.dataArray);
                }
                mAdapter.notifyDataSetChanged();

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after both a success and a JSON error so the pull indicator stops.
        mList.onRefreshComplete();
    }


    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        mList.onRefreshComplete();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down resets the paging state before the request URL is built from it.
        mPage.fresh();
        loadLikeList(postId);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadLikeList(postId);
    }

}
