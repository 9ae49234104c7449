/*
 * Shows the logged-in user's contacts as a paged pull-to-refresh list. Pulling down resets mPage
 * and reloads, and pulling up requests the next page; both go through loadContacts.
 * onRequestSuccess merges each reply into mPage and then copies it into userBeen, the list the
 * adapter draws. A reply whose tag is not freshRequestTag is handled as a finished unfollow for
 * the list position named by that tag. Tapping a row opens that user's personal info page.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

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
import com.jalritec.ychmusic.adapter.UserAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFContactsActivity extends BaseActivity implements
		PFHeader.PFHeaderListener, AdapterView.OnItemClickListener, RoboSpiceInterface,
		PullToRefreshBase.OnRefreshListener2<SwipeMenuListView> {
	private static final String TAG = "PFContactsActivity";

	protected PFHeader mHeaderLayout;
	protected PullToRefreshMenuListView mListView;
	protected UserAdapter mAdapter;
	private Context context;
	/**
	 * Adapter-bound copy of mPage.dataArray; it is cleared and refilled after each list reply
	 * rather than shared with the page.
	 */
	protected List<UserBean> userBeen;
	protected PFPage<UserBean> mPage;

	public View mEmpty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_layout);
		context = this;
		mPage = new PFPage<UserBean>();
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("联系人", "");
		mHeaderLayout.setListener(this);
		mListView = (PullToRefreshMenuListView) findViewById(R.id.chatlist_listview);
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mEmpty = (View) findViewById(R.id.chatlist_emptyview);
	}

	@Override
	protected void initEvents() {
		userBeen = new ArrayList<UserBean>();
		mAdapter = new UserAdapter(context, userBeen,false);
		mListView.setAdapter(mAdapter);
		mListView.getRefreshableView().setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);
		// The first load is started by showing the refresh state after LIST_DELAY_LOAD_TIME
		// milliseconds, so it runs through the refresh listener instead of calling loadContacts
		// directly.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mListView.setRefreshing();
			}
		}, AppConstants.LIST_DELAY_LOAD_TIME.intValue());
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {

	}

	protected void loadContacts() {
		// Asks for page mPage.page + 1, along with the page size and the time mark kept in mPage;
		// with page 0, for example, it requests page 1.
		String url = PFInterface.friendshipContactsUrl(AccountInfoManager.sharedManager().loginUserId(),mPage.page+1,mPage.size,mPage.time);
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url,
				74, "freshRequestTag", 0, this));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position 0 is the pull-to-refresh header
		int index = position - 1;
		// Example: position 3 maps to index 2. Positions past the data, such as a footer, fail
		// this check and do nothing.
		if (index < userBeen.size()) {
			UserBean data = userBeen.get(index);
			startActivity(PersonalInfoActivity.createActivity(context,
					 Integer.valueOf(data.user_id),data.nickname));
		}

	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String msg,
			String url) {
		try {
			JSONObject jsonObj = new JSONObject(msg);
			
			int error = jsonObj.optInt("errorCode");
			if (!(error == 0)) {
				Log.i(TAG, "errorDetail");
			} else {
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    // A reply without the key leaves mPage untouched, and the list is then only
                    // rebuilt from the existing data.
                    if (!jsonObj.isNull(getKey())) {
                        ArrayList<UserBean> aryInfo = gson.fromJson(jsonObj.optJSONArray(getKey()).toString(), new TypeToken<List<UserBean>>() {
                        }.getType());

                        // 缓存数据
                        if (request.isPreCache()) {
                            // Pre-cached replies fill the list only while no page is loaded yet,
                            // and they return before onRefreshComplete and the empty-view update
                            // at the end of the method.
                            if (mPage.isEmpty()) {
                                mPage.dataArray = aryInfo;
                                userBeen.clear();
                                if (!mPage.isEmpty()) {
                                    userBeen.addAll(mPage.dataArray);
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                            return;
                        }

                        // Page 0 replaces the data and later pages append to it. The page advances
                        // only when the reply has at least one row, so after an empty page the
                        // next pull up sends the same request again.
                        if (mPage.page == 0) {
                            mPage.dataArray = aryInfo;
                        } else {
                            mPage.dataArray.addAll(aryInfo);
                        }
                        if (aryInfo.size() > 0) {
                            mPage.step(jsonObj.optLong("time"));
                        }
                    }

                    userBeen.clear();
                    if (!mPage.isEmpty()) {
                        userBeen.addAll(mPage.dataArray);
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
					// any other tag is the list position of an unfollowed user
					dismissLoadingDialog();
					showCustomToast("关注已取消");
					// The tag is parsed as an index into both lists, which line up because
					// userBeen mirrors mPage.dataArray.
					int postion = Integer.valueOf((String) request.getTag());
					mPage.dataArray.remove(postion);
					userBeen.remove(postion);
					mAdapter.notifyDataSetChanged();
					// Announces the unfollow with a broadcast of action
					// NOTIFICATION_FOLLOW_DELETE.
					Intent intent = new Intent(
							"NOTIFICATION_FOLLOW_DELETE");
					sendBroadcast(intent);

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs after every non-precache reply, including error codes and JSON failures, to stop
		// the refresh indicator and show the empty view when the adapter has no rows.
		mListView.onRefreshComplete();
		mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * JSON key of the user array in the reply; subclasses can override it to read a different
	 * array.
	 */
	protected String getKey() {
		return "groups";
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String msg) {
		mListView.onRefreshComplete();
		Log.i(TAG, "errorDetail");
		mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
		// Resets mPage before loading; pull up keeps the paging state, so it requests the next
		// page.
		mPage.fresh();
		loadContacts();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
		loadContacts();
	}
}
