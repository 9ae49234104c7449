/*
 * Shows the logged-in user's groups in a pull-to-refresh swipe list and keeps that list in step
 * with the server. A GET request tagged "freshRequestTag" fills mPage.dataArray, and
 * ContactsAdapter draws its rows from that list. Tapping a row opens PFGroupChatActivity. A swipe
 * action posts an unfollow request whose tag is the row index, so onRequestSuccess can remove that
 * row. FriendShipReveiver is registered in initEvents and unregistered in onDestroy; it patches or
 * reloads the list when follow broadcasts arrive. mPage is shared state, and its page counter
 * decides whether a response replaces the list or extends it.
 */
package com.jalritec.ychmusic.activity2.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshMenuListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.ContactsCompletionView;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFChatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFGroupListActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        AdapterView.OnItemClickListener, RoboSpiceInterface,
        PullToRefreshBase.OnRefreshListener2<SwipeMenuListView> {

  private static final String TAG = "PFContactsActivity";

  // content view
  protected PFHeader mHeaderLayout;
  protected PullToRefreshMenuListView mListView;
  public View mEmpty;

  protected ContactsAdapter mAdapter;
  /**
   * Paging state plus the rows shown; ContactsAdapter and every click handler index into dataArray
   * directly.
   */
  protected PFPage<GroupBean> mPage;
  private FriendShipReveiver mReveiver;

  /**
   * Row model filled by Gson from the response array; fields are strings, so group_id and user_id
   * go through Integer.valueOf where used and must hold digits or a NumberFormatException is
   * thrown.
   */
  protected class GroupBean {

    public String group_id;
    public String group_id_ronglian;
    public String name;
    public String member_num;
    public String member_max;
    public String portrait;
    public String user_id;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_groups_layout);
    // Created before initViews and initEvents because the adapter and listeners set up there read
    // mPage.dataArray.
    mPage = new PFPage<GroupBean>();
    initViews();
    initEvents();
  }

  @Override
  public void onLeftClicked() {
    finish();
  }

  @Override
  public void onRightClicked() {
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Log.i(TAG, "click at:" + position);
    // Click positions here run one ahead of dataArray indices, so list position 1 is index 0; the
    // swipe-menu handler in initViews indexes dataArray without this shift.
    GroupBean data = mPage.dataArray.get(position - 1);
    Intent intent = new Intent(this, PFGroupChatActivity.class);
    // The chat screen gets group_id_ronglian as its group id, while the numeric group_id only goes
    // into the packed user data built by sortUserDataGroup.
    intent.putExtra("groupId", data.group_id_ronglian);
    intent.putExtra("groupName", data.name);
    intent.putExtra("userdata", PFChatActivity
        .sortUserDataGroup(Integer.valueOf(data.group_id).intValue(), data.portrait, data.name,
            data.group_id_ronglian));
    startActivity(intent);
  }

  @Override
  public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
    Log.i(TAG, "size = " + url);
    Log.i(TAG, "size = " + msg);
    try {
      JSONObject object = new JSONObject(msg);
      int errorCode = object.optInt("errorCode");
      if (errorCode == 0) {
        // Two kinds of request reach here: loadContacts tags its GET "freshRequestTag", while
        // deleteLesson tags its POST with the row index as text, e.g. "3", which the else branch
        // parses back.
        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
          Gson gson = new Gson();
          if (!object.isNull(getKey())) {
            ArrayList<GroupBean> list = (ArrayList<GroupBean>) gson
                .fromJson(object.optJSONArray(getKey()).toString(),
                    new TypeToken<List<GroupBean>>() {
                    }.getType());
            // A pre-cached response only fills a still-empty page and then returns early, leaving
            // the refresh indicator and empty view untouched until the network response arrives.
            if (request.isPreCache()) {
              if (mPage.isEmpty()) {
                mPage.dataArray = list;
                mAdapter.notifyDataSetChanged();
              }
              return;
            }

            // Page 0 means a pull-down just called mPage.fresh(), so the batch replaces the list;
            // later pull-up loads append, e.g. 20 rows then 10 more gives 30.
            if (mPage.page == 0) {
              mPage.dataArray = list;
            } else {
              mPage.dataArray.addAll(list);
            }

            // mPage.step gets the response's "time" value only for a non-empty batch, so an empty
            // batch leaves the paging state unchanged.
            if (list.size() > 0) {
              mPage.step(object.optLong("time"));
            }
          }
          mAdapter.notifyDataSetChanged();
        } else {
          this.dismissLoadingDialog();
          this.showCustomToast("关注已取消");
          // The tag is the row index captured at swipe time, e.g. "2" removes dataArray.get(2).
          int postion = Integer.valueOf(request.getTag());
          mPage.dataArray.remove(postion);
          mAdapter.notifyDataSetChanged();
          // This broadcast carries no toUserId extra, so FriendShipReveiver in this same activity
          // answers it with a full reload.
          Intent intent = new Intent("NOTIFICATION_FOLLOW_DELETE");
          this.sendBroadcast(intent);
        }
      } else {
        Log.i(TAG, "errorDetail");
        // Only delete requests open the loading dialog, so only they need it dismissed on an error
        // reply.
        if (!"freshRequestTag".equalsIgnoreCase(request.getTag())) {
          this.dismissLoadingDialog();
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
      if (!"freshRequestTag".equalsIgnoreCase(request.getTag())) {
        this.dismissLoadingDialog();
      }
    }
    // Runs for both request kinds except after the pre-cache return; stops the pull indicator and
    // shows the empty view when no rows remain.
    mListView.onRefreshComplete();
    mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);

  }

  /**
   * Overridable key of the array read from the response; onRequestSuccess uses it both for the
   * null check and for the parse.
   */
  protected String getKey() {
    return "groups";
  }

  @Override
  public void onRequestFailed(RoboSpiceInstance request, String url) {
    if (!"freshRequestTag".equalsIgnoreCase(request.getTag())) {
      this.dismissLoadingDialog();
    }
    mListView.onRefreshComplete();
    Log.i(TAG, "errorDetail");
    mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onPullDownToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
    // Resets paging so the next response replaces the list instead of appending to it.
    mPage.fresh();
    loadContacts();
  }

  @Override
  public void onPullUpToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
    // Without fresh(), the response is appended to the rows already shown.
    loadContacts();
  }

  //content adapter
  class ContactsAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      // The adapter reads mPage.dataArray directly, so each change to that list is followed by
      // notifyDataSetChanged.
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

    String[] itemsString = getResources().getStringArray(R.array.setting_item_string);
    LayoutInflater mInflater;

    public ContactsAdapter() {
      mInflater = LayoutInflater.from(getApplicationContext());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      ContactsItemHolder holder;
      // Views without a holder tag are inflated fresh; recycled ones reuse their holder, though
      // each field is still looked up again below.
      if (convertView == null || convertView.getTag() == null) {
        convertView = mInflater.inflate(R.layout.list_item_contact_group, null);
        holder = new ContactsItemHolder();
        convertView.setTag(holder);
      } else {
        holder = (ContactsItemHolder) convertView.getTag();
      }
      holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
      holder.name = (TextView) convertView.findViewById(R.id.name);
      holder.about = (TextView) convertView.findViewById(R.id.about);
      holder.priceIcon = (ImageView) convertView.findViewById(R.id.price);
      holder.tag = (ContactsCompletionView) convertView.findViewById(R.id.tag);
      holder.old = (TextView) convertView.findViewById(R.id.age);
      holder.genderIcon = (ImageView) convertView.findViewById(R.id.gender);
      holder.teacherIcon = (ImageView) convertView.findViewById(R.id.teacher);

      GroupBean data = mPage.dataArray.get(position);
      holder.name.setText(data.name);
      // The tag view is made non-focusable and non-clickable so it does not take the touch that
      // should go to the row.
      holder.tag.setFocusable(false);
      holder.tag.setFocusableInTouchMode(false);
      holder.tag.setEnabled(false);
      holder.tag.setClickable(false);
      // Age, gender and price views from the shared row layout are hidden for every group row.
      holder.old.setVisibility(View.GONE);
      holder.genderIcon.setVisibility(View.INVISIBLE);
      holder.priceIcon.setVisibility(View.INVISIBLE);

      InstrumentedDraweeView avatarView = holder.photo;
      // The portrait is requested at the avatar's square pixel size, e.g. a 48dp dimension on a
      // 2.0-density screen asks for 96x96.
      int photoW = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
      String uri = PFInterface
          .imageAttachmentUrl(data.portrait, new PFInterface.Size(photoW, photoW));
      ImageRequest imageRequest = ImageRequestBuilder
          .newBuilderWithSource(Uri.parse(uri))
          .build();
      // Passing the current controller as the old one lets Fresco reuse it when a recycled row
      // shows a new image.
      DraweeController draweeController =
          ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder()
              .setImageRequest(imageRequest)
              .setOldController(avatarView.getController()))
              .setControllerListener(avatarView.getListener())
              .setAutoPlayAnimations(true)
              .build();
      avatarView.setController(draweeController);

      return convertView;
    }
  }

  class ContactsItemHolder {

    InstrumentedDraweeView photo;
    TextView name;
    TextView old;
    ImageView genderIcon;
    ImageView priceIcon;
    ContactsCompletionView tag;
    TextView about;
    ImageView teacherIcon;
  }

  /**
   * Converts dp to whole pixels for the current density, e.g. 90dp at density 2.0 gives 180.
   */
  private int dp2px(int dp) {
    return (int) TypedValue
        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
  }

  @Override
  protected void initViews() {
    mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
    mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
    mHeaderLayout.setDefaultTitle("联系人", "");
    mHeaderLayout.setListener(this);
    mListView = (PullToRefreshMenuListView) findViewById(R.id.chatlist_listview);
    mEmpty = findViewById(R.id.chatlist_emptyview);
    // This second title call replaces the one set above.
    mHeaderLayout.setDefaultTitle("我的群聊", "");
    SwipeMenuCreator creator = new SwipeMenuCreator() {

      @Override public void create(SwipeMenu menu) {
        SwipeMenuItem deleteItem = new SwipeMenuItem(
            PFGroupListActivity.this.getApplicationContext());
        deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
        // set item width
        deleteItem.setWidth(dp2px(90));
        deleteItem.setTitle("退出群聊");
        deleteItem.setTitleSize(18);
        deleteItem.setTitleColor(Color.WHITE);
        // add to menu
        menu.addMenuItem(deleteItem);
      }
    };
    mListView.getRefreshableView().setOnMenuItemClickListener(
        new SwipeMenuListView.OnMenuItemClickListener() {

      // Index 0 is the only menu action; it unfollows using the row's user_id and passes the
      // tapped position so the success handler can remove that row.
      @Override public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        GroupBean data = mPage.dataArray.get(position);
        switch (index) {
          case 0:
            deleteLesson(Integer.valueOf(data.user_id), position);
            break;
        }
        return false;
      }
    });
  }


  @Override
  protected void initEvents() {
    mAdapter = new ContactsAdapter();
    mListView.setAdapter(mAdapter);
    mListView.getRefreshableView().setOnItemClickListener(this);
    mListView.setOnRefreshListener(this);
    // No load starts directly here; after LIST_DELAY_LOAD_TIME milliseconds the list is put into
    // its refreshing state, which the first fetch relies on.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        mListView.setRefreshing();
      }
    }, AppConstants.LIST_DELAY_LOAD_TIME.intValue());
    Log.i(TAG, "initEvents");
    // Listens for follow delete and add broadcasts while the activity lives; onDestroy unregisters
    // it.
    mReveiver = new FriendShipReveiver();
    IntentFilter intentFilter = new IntentFilter("NOTIFICATION_FOLLOW_DELETE");
    intentFilter.addAction("NOTIFICATION_FOLLOW_ADD");
    registerReceiver(mReveiver, intentFilter);
  }

  @Override
  protected void onDestroy() {
    // Pairs with registerReceiver in initEvents.
    unregisterReceiver(mReveiver);
    super.onDestroy();
  }

  protected void loadContacts() {
    // Builds the group-list URL from the logged-in user id; the "freshRequestTag" tag makes
    // onRequestSuccess treat the reply as a list load.
    String url = PFInterface.groupAllUrl(AccountInfoManager.sharedManager().loginUserId());
    putNetworkTask(RoboSpiceManager.getInstance()
        .startGetRequest(this, url, 74, "freshRequestTag", 0, this));
  }

  private void deleteLesson(int toUserId, int position) {
    String url = PFInterface.friendshipUnFollowUrl();
    JSONObject object = new JSONObject();
    try {
      // The body pairs the logged-in user with the target user; a JSONException here is only
      // logged and the request is still sent.
      object.put("userId", AccountInfoManager.sharedManager().loginUserId());
      object.put("toUserId", toUserId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // This dialog is dismissed when the removal request succeeds, returns an error, or fails.
    this.showLoadingDialog("加载中");
    putNetworkTask(RoboSpiceManager.getInstance()
        .startPostRequest(this, url, object.toString(), "" + position, this));
  }

  class FriendShipReveiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // A delete broadcast with a non-zero toUserId removes just the matching row;
      // NOTIFICATION_FOLLOW_ADD and a missing, zero or unmatched id all fall through to a full
      // reload.
      if (action != null && action.equals("NOTIFICATION_FOLLOW_DELETE") && intent
          .hasExtra("toUserId")) {
        int toUserid = intent.getIntExtra("toUserId", 0);
        if (toUserid != 0) {
          int position = findPostionOfUser(toUserid);
          if (position != -1) {
            mPage.dataArray.remove(position);
            mAdapter.notifyDataSetChanged();
            return;
          }
        }
      }
      //全部刷新一遍
      mPage.fresh();
      loadContacts();
    }
  }

  /**
   * Linear scan returning the first row whose user_id equals toUserid, or -1 if none; a
   * non-numeric user_id throws NumberFormatException.
   */
  private int findPostionOfUser(int toUserid) {
    for (int i = 0; i < mPage.dataArray.size(); i++) {
      GroupBean bean = mPage.dataArray.get(i);
      if (Integer.valueOf(bean.user_id).intValue() == toUserid) {
        return i;
      }
    }
    return -1;
  }
}
