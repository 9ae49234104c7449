/*
 * Shows the logged-in user's followers page by page and lets the user follow one back from the
 * row's swipe menu. Paging state lives in mPage. After each page reply, its rows are copied into
 * userBeen, the list the UserAdapter was built on, so the two stay index-aligned. Page replies and
 * follow replies share onRequestSuccess and are told apart by tag: "freshRequestTag" for pages and
 * the target user id for a follow. A successful follow marks the row, records the user in
 * MainActivity.followedUsers and broadcasts NOTIFICATION_FOLLOW_ADD. All reply handling runs on
 * the UI thread.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Intent;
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
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;
import com.jalritec.ychmusic.adapter.UserAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 粉丝列表: the users who follow the logged-in user, newest first. A row opens the user's profile;
 * swiping it offers 关注 (follow back).
 */
public class PFFansActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        AdapterView.OnItemClickListener, RoboSpiceInterface,
        PullToRefreshBase.OnRefreshListener2<SwipeMenuListView> {

    private static final String TAG = "PFFansActivity";
    /**
     * Tag of page requests; any other tag is taken as a follow reply that carries a user id.
     */
    private static final String freshRequestTag = "freshRequestTag";

    private UserAdapter mAdapter;
    private PullToRefreshMenuListView mListView;
    private PFHeader mHeaderLayout;
    /**
     * The rows the adapter shows, kept index-aligned with mPage.dataArray.
     */
    private List<UserBean> userBeen;
    private PFPage<UserBean> mPage;
    /**
     * Logged-in user id, read once in onCreate and used for every page request.
     */
    private int userId;
    /**
     * Empty-state view; its text is set in initViews, and it is shown whenever the adapter has no
     * rows.
     */
    public View mEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = new PFPage<UserBean>();
        userId = AccountInfoManager.sharedManager().loginUserId();
        setContentView(R.layout.activity_pfblack_manage);
        initViews();
        initEvents();
    }

    /**
     * Converts dp to pixels for the current screen; for example, 90 dp at density 2.0 gives 180
     * px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("我的粉丝", "");
        mEmpty = findViewById(R.id.chatlist_emptyview);
        ((TextView) mEmpty).setText("还没有粉丝");
        mListView = (PullToRefreshMenuListView) findViewById(R.id.chatlist_listview);
        mListView.setMode(PullToRefreshBase.Mode.BOTH);

        // Every row gets the same single green 关注 item, which arrives as index 0 in
        // onMenuItemClick.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem followItem = new SwipeMenuItem(getApplicationContext());
                followItem.setBackground(new ColorDrawable(Color.rgb(0x4C, 0xAF, 0x50)));
                followItem.setWidth(dp2px(90));
                followItem.setTitle("关注");
                followItem.setTitleSize(18);
                followItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(followItem);
            }
        };
        mListView.getRefreshableView().setMenuCreator(creator);
        mListView.getRefreshableView().setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The swipe position indexes mPage.dataArray directly, with no header offset,
                // unlike onItemClick.
                UserBean data = mPage.dataArray.get(position);
                switch (index) {
                    case 0:
                        // Only "1" means already followed; in that case no request is sent and
                        // only a toast appears.
                        if ("1".equals(data.followed)) {
                            showCustomToast("已关注");
                        } else {
                            // user_id must parse as an int; the reply finds the row again by this
                            // id.
                            follow(Integer.valueOf(data.user_id), position);
                        }
                        break;
                }
                return false;
            }
        });
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        // userBeen is created here, before the adapter, because UserAdapter is handed this list
        // and reads it.
        userBeen = new ArrayList<UserBean>();
        mAdapter = new UserAdapter(this, userBeen, false);
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);
        // Entering the refreshing state starts the first load through onPullDownToRefresh.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setRefreshing();
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    private void loadContacts() {
        // Asks for the page after mPage.page, with mPage.size rows and mPage.time; a page-0 reply
        // replaces the list in onRequestSuccess.
        String url = PFInterface.friendshipFansUrl(userId, mPage.page + 1, mPage.size, mPage.time);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, freshRequestTag, 0, this));
    }

    /**
     * 关注 (回关). The user id travels as the request tag.
     */
    private void follow(int toUserId, int position) {
        String url = PFInterface.friendshipFollowUrl();
        JSONObject object = new JSONObject();
        try {
            object.put("userId", AccountInfoManager.sharedManager().loginUserId());
            object.put("toUserId", toUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The loading dialog is closed only by a follow reply or a follow failure.
        showLoadingDialog("加载中");
        // The tag is toUserId as text (42 becomes "42"), and onRequestSuccess parses it back to
        // find the row.
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, object.toString(), toUserId + "", this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The pull-to-refresh header takes the first row.
        position--;
        // Rows are read from userBeen, which matches mPage.dataArray after each reply.
        if (position > -1 && position < userBeen.size()) {
            UserBean data = userBeen.get(position);
            startActivity(PersonalInfoActivity.createActivity(this, Integer.valueOf(data.user_id), data.nickname));
        }
    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String msg, final String url) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject(msg);
                    int errorCode = object.optInt("errorCode");
                    if (errorCode == 0) {
                        if (request.getTag().equalsIgnoreCase(freshRequestTag)) {
                            Gson gson = new Gson();
                            // A missing "fans" array clears the list only for a network reply to
                            // page 0; otherwise the rows stay.
                            if (!object.isNull("fans")) {
                                ArrayList<UserBean> list = gson.fromJson(object.optJSONArray("fans").toString(),
                                        new TypeToken<List<UserBean>>() {
                                        }.getType());
                                if (request.isPreCache()) {
                                    // A cached page only fills an empty list and never steps it.
                                    if (mPage.isEmpty()) {
                                        mPage.dataArray = list;
                                    }
                                } else {
                                    // Page 0 means a fresh load, so the reply list replaces the
                                    // rows rather than being appended.
                                    if (mPage.page == 0) {
                                        mPage.dataArray = list;
                                    } else {
                                        mPage.dataArray.addAll(list);
                                    }
                                    // An empty page leaves the paging state alone, so the next
                                    // pull-up asks for the same page.
                                    if (list.size() > 0) {
                                        mPage.step(object.optLong("time"));
                                    }
                                }
                            } else if (!request.isPreCache() && mPage.page == 0) {
                                mPage.clear();
                            }
                            // userBeen is rebuilt from mPage after every page reply, so the
                            // adapter's list stays in step with dataArray.
                            userBeen.clear();
                            if (!mPage.isEmpty()) {
                                userBeen.addAll(mPage.dataArray);
                            }
                            mAdapter.notifyDataSetChanged();
                        } else {
                            dismissLoadingDialog();
                            showCustomToast("关注成功");
                            // The row is found again by id, so the right user is still marked if
                            // the list reloaded between request and reply. A user no longer listed
                            // gives -1 and is skipped.
                            int position = findPositionOfUser(Integer.valueOf(request.getTag()));
                            if (position != -1) {
                                UserBean fan = mPage.dataArray.get(position);
                                // userBeen holds the same UserBean objects as dataArray, so the
                                // adapter shows this change without a copy.
                                fan.followed = "1";
                                mAdapter.notifyDataSetChanged();
                                // followedUsers is a map shared through MainActivity and keyed by
                                // the user id string.
                                MainActivity.followedUsers.put(fan.user_id, "followed");
                                // The friend and followed lists load again with this user.
                                sendBroadcast(new Intent("NOTIFICATION_FOLLOW_ADD"));
                            }
                        }
                    } else {
                        Log.i(TAG, "errorDetail " + object.optString("errorDetail"));
                        // Errors on page loads are only logged. Follow errors close the dialog and
                        // show the server's errorDetail or a default text.
                        if (!request.getTag().equalsIgnoreCase(freshRequestTag)) {
                            dismissLoadingDialog();
                            String detail = object.optString("errorDetail");
                            showCustomToast(detail.length() > 0 ? detail : "关注失败");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only non-cached replies end the refreshing state.
                if (!request.isPreCache()) {
                    mListView.onRefreshComplete();
                }
                mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onRequestFailed(final RoboSpiceInstance request, String url) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Refreshing ends on any failure. A page failure updates the empty view, while a
                // follow failure closes the dialog and shows a toast.
                mListView.onRefreshComplete();
                if (request.getTag().equalsIgnoreCase(freshRequestTag)) {
                    mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                } else {
                    dismissLoadingDialog();
                    showCustomToast("关注失败");
                }
            }
        });
    }

    /**
     * Linear search of mPage.dataArray by numeric id; it returns -1 when the id is absent, and a
     * non-numeric user_id in any row checked before the match throws.
     */
    private int findPositionOfUser(int toUserId) {
        for (int i = 0; i < mPage.dataArray.size(); i++) {
            if (Integer.valueOf(mPage.dataArray.get(i).user_id) == toUserId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
        // fresh runs before the load so the request is built from reset paging values.
        mPage.fresh();
        loadContacts();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
        // No reset here: the request continues from the page and time left by the last step.
        loadContacts();
    }
}
