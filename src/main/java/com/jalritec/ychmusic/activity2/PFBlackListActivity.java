/*
 * Lists the logged-in user's blacklisted users in a paged list that supports pull-down and
 * pull-up, with a swipe action that removes a user from the blacklist. Both list loads and
 * removals go through RoboSpiceManager and come back to onRequestSuccess or onRequestFailed. The
 * request tag tells the two apart: "freshRequestTag" means a list load, and any other tag is the
 * removed user's id. mPage.dataArray holds the loaded rows and userBeen is the adapter's copy, so
 * every removal is applied to both at the same index. A broadcast receiver keeps the list in step
 * with blacklist changes made elsewhere.
 */
package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshMenuListView;
import com.jalritec.api.AccountInfoManager;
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

/**
 * 黑名单列表，可左滑解除
 */
public class PFBlackListActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        AdapterView.OnItemClickListener, RoboSpiceInterface,
        PullToRefreshBase.OnRefreshListener2<SwipeMenuListView> {

    private static final String TAG = "PFLessonsActivity";
    private UserAdapter mAdapter;
    private PullToRefreshMenuListView mListView;
    private PFHeader mHeaderLayout;
    private List<UserBean> userBeen;
    private PFPage<UserBean> mPage;
    private int userId;
    private Context context;
    private FriendShipReveiver mReveiver;
    private int REQUEST_SEARCH_LOCATION = 1;
    public TextView locationText;
    private float mLon = 0;
    private float mLat = 0;
    public View mEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mPage and userId must be set before initEvents, because the delayed refresh it schedules
        // calls loadContacts, which reads both.
        mPage = new PFPage<UserBean>();
        userId = AccountInfoManager.sharedManager().loginUserId();
        setContentView(R.layout.activity_pfblack_manage);
        context = this;
        initViews();
        initEvents();
    }

    /**
     * Converts density-independent pixels for the current screen, for example 90 dp at density 2.0
     * gives 180 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("黑名单", "");
        mEmpty = findViewById(R.id.chatlist_emptyview);
        mListView = (PullToRefreshMenuListView) findViewById(R.id.chatlist_listview);
        // BOTH enables pull-down, which restarts paging, and pull-up, which loads the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // Each row gets exactly one swipe item, so the click listener only handles index 0.
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(dp2px(90));
                // set item title
                deleteItem.setTitle("解除");
                // set item title fontsize
                deleteItem.setTitleSize(18);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        mListView.getRefreshableView().setMenuCreator(creator);

        mListView.getRefreshableView().setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                UserBean data = mPage.dataArray.get(position);
                switch (index) {
                    case 0:
                        // The user id travels as the request tag, so the success handler can
                        // find and remove that row.
                        deleteLesson(Integer.valueOf(data.user_id), position);
                        break;
                }
                return false;
            }
        });

        mListView.getRefreshableView().setOnItemClickListener(this);
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        userBeen = new ArrayList<UserBean>();
        mAdapter = new UserAdapter(context, userBeen,false);
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);
        // Starts the first load through the refresh listener after the configured delay instead of
        // calling loadContacts directly.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mListView.setRefreshing();
            }

        }, AppConstants.LIST_DELAY_LOAD_TIME);
        // Listens for both blacklist add and delete broadcasts; it must stay paired with the
        // unregisterReceiver call in onDestroy.
        mReveiver = new FriendShipReveiver();
        IntentFilter intentFilter = new IntentFilter("NOTIFICATION_BLACK_ADD");
        intentFilter.addAction("NOTIFICATION_BLACK_DELETE");
        registerReceiver(mReveiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReveiver);
        super.onDestroy();
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    // 加载userBeen
    private void loadContacts() {
        // Asks for page mPage.page + 1 with the page size and the time cursor that the last
        // successful step stored.
        String url = PFInterface.friendshipBlacklistUrl(userId, mPage.page + 1, mPage.size, mPage.time);
        // The tag "freshRequestTag" marks list loads. Every other tag is read as a user id in
        // the callbacks.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
    }

    /**
     * The request body carries the current user and the target user. A JSONException is only
     * printed, and the request is still sent. The loading dialog shown here is dismissed by
     * whichever callback answers the request.
     */
    private void deleteLesson(int toUserId, int position) {
        String url = PFInterface.friendshipUnBlackUrl();
        JSONObject object = new JSONObject();
        try {
            object.put("userId", AccountInfoManager.sharedManager().loginUserId());
            object.put("toUserId", toUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showLoadingDialog("加载中");
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, object.toString(), toUserId + "", this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Decremented so the index lines up with userBeen; only the upper bound is checked before
        // reading.
        position--;
        if (position < userBeen.size()) {
            final UserBean data = userBeen.get(position);
            startActivity(PersonalInfoActivity.createActivity(context,Integer.valueOf(data.user_id), data.nickname));
        }
    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String msg,
                                 final String url) {
        // Runs on the UI thread because the handler touches the adapter, the lists and views.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject(msg);
                    // optInt returns 0 when errorCode is absent, so a response without the field
                    // counts as a success.
                    int errorCode = object.optInt("errorCode");
                    if (errorCode == 0) {
                        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                            Gson gson = new Gson();
                            if (!object.isNull("blacklist")) {
                                ArrayList<UserBean> list = gson.fromJson(object.optJSONArray("blacklist").toString(),
                                        new TypeToken<List<UserBean>>() {
                                        }.getType());
                                // Cached data only fills an empty page, so it never overwrites
                                // rows already loaded from the network.
                                if (request.isPreCache()) {
                                    if (mPage.isEmpty()) {
                                        mPage.dataArray = list;
                                    }
                                } else {
                                    // A first page replaces the rows and later pages append. step
                                    // is called only when the page returned rows, so an empty page
                                    // leaves the cursor unchanged.
                                    if (mPage.page == 0)
                                        mPage.dataArray = list;
                                    else {
                                        mPage.dataArray.addAll(list);
                                    }
                                    if (list.size() > 0) {
                                        mPage.step(object.optLong("time"));
                                    }
                                }

                            }
                            // userBeen is rebuilt from mPage.dataArray on every list response,
                            // keeping the adapter's list identical to the page data.
                            userBeen.clear();
                            if (!mPage.isEmpty())
                                userBeen.addAll(mPage.dataArray);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            dismissLoadingDialog();
                            showCustomToast("解除成功");
                            // The tag is the user id set in deleteLesson. The row is looked up by
                            // id rather than by the swiped position, because the list may have
                            // changed while the request was running.
                            int postion = findPostionOfUser(Integer.valueOf(request.getTag()));
                            if (postion != -1) {
                                mPage.dataArray.remove(postion);
                                userBeen.remove(postion);
                                mAdapter.notifyDataSetChanged();
                            }
                            // This broadcast has no toUserId extra, so this activity's own
                            // receiver ignores it and the row is not removed a second time.
                            Intent intent = new Intent("NOTIFICATION_BLACK_DELETE");
                            sendBroadcast(intent);
                        }
                    } else {
                        Log.i(TAG, "errorDetail");
                        // A failed list load is silent; only a failed removal closes the dialog
                        // and reports failure.
                        if (!request.getTag().equalsIgnoreCase("freshRequestTag")) {
                            dismissLoadingDialog();
                            showCustomToast("解除失败");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Cached responses do not end the refresh animation; the network response that
                // follows does.
                if (!request.isPreCache()) {
                    mListView.onRefreshComplete();
                }
                mEmpty.setVisibility(mAdapter.getCount()==0 ? View.VISIBLE : View.GONE);



            }

        });
    }

    @Override
    public void onRequestFailed(final RoboSpiceInstance request, String url) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The refresh indicator is stopped for every failure. The empty view is updated
                // only for list loads, and the dialog is closed only for removals.
                mListView.onRefreshComplete();
                Log.i(TAG, "errorDetail");
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {

                    mEmpty.setVisibility(mAdapter.getCount()==0 ? View.VISIBLE : View.GONE);
                }else{
                    dismissLoadingDialog();
                    showCustomToast("删除课程失败");
                }
            }

        });

    }


    @Override
    public void onPullDownToRefresh(
            PullToRefreshBase<SwipeMenuListView> refreshView) {
        // fresh runs before the load so that the request starts paging over.
        mPage.fresh();
        loadContacts();
    }

    @Override
    public void onPullUpToRefresh(
            PullToRefreshBase<SwipeMenuListView> refreshView) {
        loadContacts();
    }

    /**
     * Scans the rows in order and returns the index of the first one whose numeric user_id
     * matches, or -1. Integer.valueOf throws NumberFormatException if a user_id is not numeric.
     */
    private int findPostionOfUser(int toUserid) {
        UserBean bean;
        for (int i = 0; i < mPage.dataArray.size(); i++) {
            bean = mPage.dataArray.get(i);
            // The Integer from valueOf is unboxed to int for the comparison, so ids are compared
            // by value.
            if (Integer.valueOf(bean.user_id) == toUserid)
                return i;
        }
        return -1;
    }


    class FriendShipReveiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            String action = arg1.getAction();
            // A delete broadcast removes the row only when it carries a nonzero toUserId that is
            // in the list. An add broadcast reloads the whole list from the first page, since the
            // new entry's data is not in the intent.
            if (action != null && action.equals("NOTIFICATION_BLACK_DELETE")) {
                if (arg1.hasExtra("toUserId")) {
                    int toUserid = arg1.getIntExtra("toUserId", 0);
                    if (toUserid != 0) {
                        int position = findPostionOfUser(toUserid);
                        if (position != -1) {
                            mPage.dataArray.remove(position);
                            userBeen.remove(position);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (action != null && action.equals("NOTIFICATION_BLACK_ADD")) {
                mPage.fresh();
                loadContacts();
            }

        }
    }
}
