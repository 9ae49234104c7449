/*
 * Lists the members of one group in a pull-to-refresh swipe list, first from the members passed in
 * the launching Intent and then from the server. Two lists hold the rows: mPage.dataArray is the
 * paging state and userBeen is the copy handed to UserAdapter. Each change is made to both lists
 * before notifyDataSetChanged. Refresh replies replace the members with the server's "members"
 * array. A swipe posts a removal tagged with the row index, and on success that index is removed
 * from both lists. Network callbacks are moved onto the UI thread before they touch views.
 */
package com.jalritec.ychmusic.activity2.group;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;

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

public class PFGroupMembersActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener, RoboSpiceInterface, PullToRefreshBase.OnRefreshListener2<SwipeMenuListView> {
  private static final String TAG           = "PFLessonsActivity";
  private static final String GROUP_ID      = "GROUP_ID";
  private static final String GROUP_MEMBERS = "GROUP_MEMBERS";

  private PullToRefreshMenuListView mListView;
  public View                       mEmpty;
  private UserAdapter               mAdapter;
  private PFHeader                  mHeaderLayout;
  private Context                   context;

  private List<UserBean> userBeen;
  private int userId;

  private PFPage<UserBean>          mPage;

  /**
   * Builds the launching Intent; onCreate reads GROUP_ID and GROUP_MEMBERS back through
   * getExtras(), so the Intent must carry extras.
   */
  public static Intent createActivity(Context context, int gid, ArrayList<UserBean> members) {
    Intent intent = new Intent();
    intent.setClass(context, PFGroupMembersActivity.class);
    intent.putExtra(GROUP_ID, gid);
    intent.putParcelableArrayListExtra(GROUP_MEMBERS, members);
    return intent;

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mPage = new PFPage<UserBean>();
    // The group id is kept in the field named userId and later passed to groupMemberUrl.
    this.userId = getIntent().getExtras().getInt(GROUP_ID);
    // Seeding dataArray before initEvents lets the list show the passed-in members before any
    // request returns.
    this.mPage.dataArray = getIntent().getExtras().getParcelableArrayList(GROUP_MEMBERS);
    setContentView(R.layout.activity_pfblack_manage);
    this.context = this;
    initViews();
    initEvents();
  }

  private int dp2px(int dp) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
  }

  @Override
  protected void initViews() {
    mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
    mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
    mHeaderLayout.setDefaultTitle("群成员", "");
    mEmpty=findViewById(R.id.chatlist_emptyview);
    mListView = (PullToRefreshMenuListView) findViewById(R.id.chatlist_listview);
    // BOTH enables pull-up too, but both directions end in a reply that replaces the whole member
    // list.
    mListView.setMode(PullToRefreshBase.Mode.BOTH);
    SwipeMenuCreator creator = new SwipeMenuCreator() {

      @Override
      public void create(SwipeMenu menu) {
        SwipeMenuItem deleteItem = new SwipeMenuItem(PFGroupMembersActivity.this.getApplicationContext());
        deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
        // set item width
        deleteItem.setWidth(dp2px(90));
        deleteItem.setTitle("解除");
        deleteItem.setTitleSize(18);
        deleteItem.setTitleColor(Color.WHITE);
        // add to menu
        menu.addMenuItem(deleteItem);
      }
    };
    mListView.getRefreshableView().setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        UserBean data = mPage.dataArray.get(position);
        switch (index) {
          case 0:
            deleteLesson(Integer.valueOf(data.user_id), position);
            break;
        }
        return false;
      }
    });
    // initEvents sets the same item-click listener again.
    mListView.getRefreshableView().setOnItemClickListener(this);
  }

  @Override
  protected void initEvents() {
    mHeaderLayout.setListener(this);
    // userBeen is a separate copy for the adapter; refreshes clear and refill it rather than
    // swapping the reference the adapter holds.
    userBeen = new ArrayList<>();
    userBeen.addAll(mPage.dataArray);
    mAdapter = new UserAdapter(context, userBeen, false);
    mListView.setAdapter(mAdapter);
    mListView.getRefreshableView().setOnItemClickListener(this);
    mListView.setOnRefreshListener(this);
    // After LIST_DELAY_LOAD_TIME milliseconds the list enters its refreshing state; no request is
    // started directly here.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        mListView.setRefreshing();
      }
    }, AppConstants.LIST_DELAY_LOAD_TIME.intValue());

  }

  @Override
  public void onLeftClicked() {
    this.finish();
  }

  @Override
  public void onRightClicked() {
  }

  private void loadContacts() {
    // The stored group id builds the URL; the "freshRequestTag" tag marks the reply as a list
    // load.
    String url = PFInterface.groupMemberUrl(userId);
    putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
  }

  private void deleteLesson(int toUserId, int position) {
    String url = PFInterface.friendshipUnBlackUrl();
    JSONObject object = new JSONObject();
    try {
      object.put("userId", AccountInfoManager.sharedManager().loginUserId());
      object.put("toUserId", toUserId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // Closed when the removal reply arrives, together with a success or failure toast.
    this.showLoadingDialog("加载中");
    putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, object.toString(), "" + position, this));
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Click positions run one ahead of userBeen, so position 1 is member 0; positions past the
    // last member are ignored.
    position = position - 1;
    if (position < userBeen.size()) {
      UserBean user = userBeen.get(position);
      // The member's user_id must be numeric, or Integer.valueOf throws.
      startActivity(PersonalInfoActivity.createActivity(context, Integer.valueOf(user.user_id), user.nickname));
    }
  }

  @Override
  public void onRequestSuccess(final RoboSpiceInstance request, final String msg, final String url) {
    // All result handling runs on the UI thread because it changes the adapter and views.
    PFGroupMembersActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          JSONObject object = new JSONObject(msg);
          int errorCode = object.optInt("errorCode");
          if (errorCode == 0) {
            if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
              Gson gson = new Gson();
              // If "members" is absent or null, dataArray keeps its rows and userBeen is rebuilt
              // from them.
              if (!object.isNull("members")) {
                ArrayList<UserBean> list = (ArrayList<UserBean>) gson.fromJson(object.optJSONArray("members").toString(), new TypeToken<List<UserBean>>() {
                }.getType());
                mPage.dataArray = list;
                if (list.size() > 0)
                  mPage.step(object.optLong("time"));
              }
              // Clearing and refilling keeps the adapter's list the same object while mirroring
              // dataArray.
              userBeen.clear();
              if (!mPage.isEmpty()) {
                userBeen.addAll(mPage.dataArray);
              }
              mAdapter.notifyDataSetChanged();
              // A pre-cached reply updates the rows but returns before the refresh indicator is
              // stopped and the empty view is set.
              if (request.isPreCache()) {
                return;
              }
            } else {
              dismissLoadingDialog();
              showCustomToast("解除成功");
              // The tag is the swiped row's index, e.g. "1"; the same index is removed from both
              // lists so they stay aligned.
              int postion = Integer.valueOf(request.getTag());
              mPage.dataArray.remove(postion);
              userBeen.remove(postion);
              mAdapter.notifyDataSetChanged();
              Intent intent = new Intent("NOTIFICATION_BLACK_DELETE");
              PFGroupMembersActivity.this.sendBroadcast(intent);
            }
          } else {
            Log.i(TAG, "errorDetail");
            if (!request.getTag().equalsIgnoreCase("freshRequestTag")) {
              dismissLoadingDialog();
              showCustomToast("删除课程失败");
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        mListView.onRefreshComplete();
        mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
      }
    });
  }

  @Override
  public void onRequestFailed(final RoboSpiceInstance request, final String url) {
    PFGroupMembersActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mListView.onRefreshComplete();
        Log.i(TAG, "errorDetail");
        // Refresh failures only update the empty view; removal failures close the dialog and show
        // a toast instead.
        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
          mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        } else {
          dismissLoadingDialog();
          showCustomToast("删除课程失败");
        }
      }
    });

  }

  @Override
  public void onPullDownToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
      // Resets paging before reloading.
      mPage.fresh();
      loadContacts();
  }

  @Override
  public void onPullUpToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
      // Reloads without resetting paging; the reply still replaces the list.
      loadContacts();
  }

}
