/*
 * Shows the logged-in user's friends in a pull-to-refresh swipe list, with a header above it that
 * shows group, followed, fan and friend counts. List pages are requested through loadContacts
 * under freshRequestTag. Swiping a row offers an unfollow action whose request is tagged with the
 * target user id. onRequestSuccess splits responses by that tag: list responses replace or extend
 * mPage.dataArray and copy it into userBeen, the adapter's list, while unfollow responses remove
 * the user from both lists. Receivers registered in init reload the friends on follow, friend,
 * black-list and login broadcasts and are unregistered in onDestroy.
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
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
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
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.model.UserBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;
import com.jalritec.ychmusic.activity2.group.PFGroupListActivity;
import com.jalritec.ychmusic.adapter.UserAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own row-click, network-callback, refresh and header-click listener, so each
 * handler below is wired by passing this.
 */
public class PFFriendListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, RoboSpiceInterface,
		PullToRefreshBase.OnRefreshListener2<SwipeMenuListView>, View.OnClickListener {

	private static final String TAG = "PFFriendListFragment";
	private PullToRefreshMenuListView mListView;
	private UserAdapter mAdapter;
	/**
	 * Backing list of mAdapter, rebuilt from mPage.dataArray after list responses; onItemClick and
	 * the unfollow removal rely on both lists holding the same rows in the same order.
	 */
	private List<UserBean> userBeen;
	public LoginReceiver mLoginReceiver;
	public IMReveiver mIMReveiver;
	/**
	 * Paging state that starts at page 0, size 200 and time 0; page + 1, size and time go into
	 * every list URL.
	 */
	private PFPage<UserBean> mPage = new PFPage<>(0, 200, 0L);

	private RelativeLayout rlGroup;
	private TextView tvGroupCount;
	private RelativeLayout rlAttention;
	private TextView tvAttentionCount;
	private RelativeLayout rlFans;
	private TextView tvFansCount;
	private TextView tvFriendCount;
	private View friendHeader;

	/**
	 * Totals read from list responses and shown by handleCount; an unfollow decrements friendCount
	 * and followCount locally instead of reloading.
	 */
	private int qunCount;
	private int followCount;
	private int fansCount;
	private int friendCount;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_friendlist, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Called by both receivers: restarts paging with fresh, then requests the page mPage now
	 * describes.
	 */
	private void initFriends() {
		mPage.fresh();
		loadContacts();
	}

	/**
	 * Truncating cast; for example, 90 dp at density 2.0 gives 180 px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, getResources().getDisplayMetrics());
	}

	@Override
	protected void initViews() {

		mListView = (PullToRefreshMenuListView) getView().findViewById(R.id.chatlist_listview);
		// BOTH enables pull-down, which restarts paging, and pull-up, which requests the next
		// page.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);

		// Inflated without a parent; it is attached to the inner list in initEvents through
		// addHeaderView.
		friendHeader = LayoutInflater.from(mContext).inflate(
				R.layout.header_friend_list, null);
		rlGroup = (RelativeLayout) friendHeader.findViewById(R.id.rl_group);
		tvGroupCount = (TextView) friendHeader.findViewById(R.id.tv_group_count);
		rlAttention = (RelativeLayout) friendHeader.findViewById(R.id.rl_attention);
		tvAttentionCount = (TextView) friendHeader.findViewById(R.id.tv_attention_count);
		rlFans = (RelativeLayout) friendHeader.findViewById(R.id.rl_fans);
		tvFansCount = (TextView) friendHeader.findViewById(R.id.tv_fans_count);
		tvFriendCount = (TextView) friendHeader
				.findViewById(R.id.tv_friend_count);

		rlGroup.setOnClickListener(this);
		rlAttention.setOnClickListener(this);
		rlFans.setOnClickListener(this);
		
	}

	@Override
	protected void initEvents() {
		
		// Every row gets exactly one menu item, so index 0 in onMenuItemClick is always the
		// unfollow item.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "unfollow" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(mContext);
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xf9, 63, 37)));
				// set item width
				deleteItem.setWidth(dp2px(90));
				// set a title
				deleteItem.setTitle("取消关注");
				deleteItem.setTitleSize(18);
				deleteItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		// set creator
		mListView.getRefreshableView().setMenuCreator(creator);
		
		// listener item click event
		mListView.getRefreshableView().setOnMenuItemClickListener(
				new SwipeMenuListView.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(int position, SwipeMenu menu,
						int index) {
						// The row is read from mPage.dataArray, and its string user_id is parsed
						// to int for the unfollow request.
						UserBean item = mPage.dataArray.get(position);
						switch (index) {
						case 0:
							// delete
							deleteLesson(Integer.valueOf(item.user_id), position);
							break;
						}
						// Returning false lets the swipe menu close after the click.
						return false;
					}
				});
		// The header is added to the inner list before the adapter is set.
		mListView.getRefreshableView().addHeaderView(friendHeader);
		userBeen = new ArrayList<>();
		mAdapter = new UserAdapter(mContext, userBeen,false);
		mListView.setAdapter(mAdapter);
		mListView.getRefreshableView().setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);
		// The first load comes from this delayed setRefreshing call, made after the refresh
		// listener above is in place.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setRefreshing();
			}
		}, AppConstants.LIST_DELAY_LOAD_TIME.intValue());

	}

	@Override
	protected void init() {
		// Both receivers are registered on mContext, and onDestroy unregisters them on the same
		// context.
		mIMReveiver = new IMReveiver();
		IntentFilter intentFilter = new IntentFilter(
				"NOTIFICATION_FOLLOW_ADD");
		intentFilter.addAction("NOTIFICATION_FOLLOW_DELETE");
		intentFilter.addAction("NOTIFICATION_FRIEND_ADD");
		intentFilter.addAction("NOTIFICATION_BLACK_ADD");
		intentFilter.addAction("NOTIFICATION_BLACK_DELETE");
		mContext.registerReceiver(mIMReveiver, intentFilter);

		mLoginReceiver = new LoginReceiver();
		mContext.registerReceiver(mLoginReceiver, new IntentFilter(
				"NOTIFICATION_USER_LOG_IN"));

	}

	@Override
	public void onDestroy() {
		mContext.unregisterReceiver(mIMReveiver);
		mContext.unregisterReceiver(mLoginReceiver);
		super.onDestroy();
	}

	class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Clears stored rows before reloading, so the mPage.isEmpty check in onRequestSuccess
			// lets a pre-cached response fill the list.
			mPage.clear();
			initFriends();
		}
	}

	class IMReveiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unlike a login, existing rows stay until the reload's response replaces them.
			initFriends();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// skip the pull-to-refresh header and the friend header
		position -= 2;
		// Header taps and out-of-range positions are dropped; for example, raw position 1 becomes
		// -1 and is ignored.
		if (position < userBeen.size() && position > -1) {
			UserBean item = userBeen.get(position);
			startActivity(PersonalInfoActivity.createActivity(mContext,
					Integer.valueOf(item.user_id), item.nickname));
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.rl_group) {
			startActivity(new Intent(mContext, PFGroupListActivity.class));
		} else if (id == R.id.rl_attention) {
			startActivity(new Intent(mContext, PFFollowedActivity.class));
		} else if (id == R.id.rl_fans) {
			startActivity(new Intent(mContext, PFFansActivity.class));
		}
	}

	private void loadContacts() {
		// The server page is one-based here: mPage.page 0 requests page 1 with up to 200 friends.
		String showUrl = PFInterface.friendshipUrl(AccountInfoManager
				.sharedManager().loginUserId(), mPage.page + 1, mPage.size,
				mPage.time);
		// freshRequestTag marks this as a list load for onRequestSuccess and onRequestFailed.
		RoboSpiceInstance instance = RoboSpiceManager.getInstance()
				.startGetRequest(getActivity(), showUrl,
						74,
						freshRequestTag, 0, this);
		putNetworkTask(instance);
	}

	/**
	 * 取消关注
	 * 
	 * @param toUserId
	 */
	private void deleteLesson(int toUserId, int position) {
		String urlString = PFInterface.friendshipUnFollowUrl();

		// A JSONException is only printed, and the request is still sent with whatever fields were
		// set.
		JSONObject obj = new JSONObject();
		try {
			obj.put("userId", AccountInfoManager.sharedManager()
					.loginUserId());
			obj.put("toUserId", toUserId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showLoadingDialog("加载中");
		// The tag is the target id as a decimal string; onRequestSuccess parses it back to find
		// the row.
		RoboSpiceInstance instance = RoboSpiceManager.getInstance()
				.startPostRequest(getActivity(), urlString, obj.toString(),
						toUserId + "", this);
		putNetworkTask(instance);
	}

	/**
	 * Tags are compared to this value case-insensitively.
	 */
	private static final String freshRequestTag = "freshRequestTag";

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String result,
			String duration) {
		try {
			JSONObject object = new JSONObject(result);
			// optInt yields 0 when errorCode is absent, so such a response is handled as a
			// success.
			int errorCode = object.optInt("errorCode");
			if (errorCode == 0) {
				// List loads carry freshRequestTag. Any other tag is treated as an unfollow
				// response whose tag is the user id.
				if (request.getTag().equalsIgnoreCase(freshRequestTag)) {
					Gson gson = new Gson();
					if (!object.isNull("friends")) {
						Type listType = new TypeToken<List<UserBean>>() {
						}.getType();
						ArrayList<UserBean> data = (ArrayList<UserBean>) gson
								.fromJson(
										object.optJSONArray("friends")
												.toString(), listType);
						// A pre-cached response fills rows and counts only while mPage is empty.
						// It returns before the page is stepped and before userBeen is rebuilt.
						if (request.isPreCache()) {
							if (mPage.isEmpty()) {
								mPage.dataArray = data;
								fansCount = Integer.valueOf(object
										.optString("fansNum"));
								followCount = Integer.valueOf(object
										.optString("followedNum"));
								friendCount = Integer.valueOf(object
										.optString("friendsNum"));
								qunCount = Integer.valueOf(object
										.optString("groupsNum"));
								mListView.onRefreshComplete();
							}
							return;
						}
						// Page 0 replaces rows and counts; later pages only append rows.
						if (mPage.page == 0) {
							mPage.dataArray = data;
							fansCount = Integer.valueOf(object
									.optString("fansNum"));
							followCount = Integer.valueOf(object
									.optString("followedNum"));
							friendCount = Integer.valueOf(object
									.optString("friendsNum"));
							qunCount = Integer.valueOf(object
									.optString("groupsNum"));
						} else {
							mPage.dataArray.addAll(data);
						}
						// Paging advances only when rows arrived, taking the server's time; an
						// empty page leaves the next pull-up asking for the same page.
						if (data.size() > 0) {
							mPage.step(object.optLong("time"));
						}
					} else {
						// With no friends array, a first-page response clears the rows but still
						// updates the counts.
						if (mPage.page == 0) {
							mPage.clear();
							fansCount = Integer.valueOf(object
									.optString("fansNum"));
							followCount = Integer.valueOf(object
									.optString("followedNum"));
							friendCount = Integer.valueOf(object
									.optString("friendsNum"));
							qunCount = Integer.valueOf(object
									.optString("groupsNum"));
						}
					}
					// userBeen is rebuilt from the full page data rather than patched.
					userBeen.clear();
					if (!mPage.isEmpty()) {
						userBeen.addAll(mPage.dataArray);
					}
					handleCount();
					mAdapter.notifyDataSetChanged();
				} else {
					dismissLoadingDialog();
					showCustomToast("关注已取消");
					// Unfollow requests are tagged with the user id as a string, so the tag is
					// parsed back here and the user's row looked up, as the list may have
					// reloaded meanwhile. The row is then removed from both mPage.dataArray and
					// userBeen to keep the two lists aligned.
					int postion = findPostionOfUser(Integer.valueOf(request.getTag()));
					if (postion != -1) {
						mPage.dataArray.remove(postion);
						userBeen.remove(postion);
						--friendCount;
						--followCount;
						handleCount();
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only unfollow requests open the loading dialog, while onRefreshComplete runs for every
		// response, including ones whose JSON failed to parse.
		if (!request.getTag().equalsIgnoreCase(freshRequestTag)) {
			dismissLoadingDialog();
		}
		mListView.onRefreshComplete();
	}

	/**
	 * Linear scan that parses each row's user_id and returns the first match, or -1 when the list
	 * no longer holds that user.
	 */
	private int findPostionOfUser(int toUserId) {
		for (int i = 0; i < mPage.dataArray.size(); i++) {
			if (Integer.valueOf(mPage.dataArray.get(i).user_id) == toUserId) {
				return i;
			}
		}
		return -1;
	}

	private void handleCount() {
		// The %s placeholders are filled with the int counts, for example 3 groups shows as 3个.
		tvGroupCount.setText(String.format("%s个", qunCount));
		tvAttentionCount.setText(String.format("%s人", followCount));
		tvFansCount.setText(String.format("%s人", fansCount));
		tvFriendCount.setText(String.format("好友（%s）", friendCount));
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String requestUrl) {
		// Mirrors the end of onRequestSuccess, so the dialog and the refresh indicator close on
		// failure as well.
		if (!request.getTag().equalsIgnoreCase(freshRequestTag)) {
			dismissLoadingDialog();
		}
		mListView.onRefreshComplete();
	}

	@Override
	public void onPullDownToRefresh(
			PullToRefreshBase<SwipeMenuListView> refreshView) {
		// Pull-down restarts paging before loading.
		mPage.fresh();
		loadContacts();
	}

	@Override
	public void onPullUpToRefresh(
			PullToRefreshBase<SwipeMenuListView> refreshView) {
		// Pull-up continues from the current mPage without a reset.
		loadContacts();
	}
}
