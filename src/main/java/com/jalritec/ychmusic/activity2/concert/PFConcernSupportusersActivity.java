/*
 * Shows the users who took part in a concert post, identified by an id passed through the
 * launching Intent, in a pull-to-refresh list. Shortly after creation the list triggers its own
 * refresh, so pull-down and pull-up both go through loadLikeList, which sends a GET request with
 * this activity as callback. onRequestSuccess parses the users array into mPage, which holds the
 * page state and the accumulated data, then copies that data into userBeen, the list the adapter
 * reads. Each success or failure ends the refresh spinner, except the pre-cache path.
 */
package com.jalritec.ychmusic.activity2.concert;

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

public class PFConcernSupportusersActivity extends BaseActivity implements
		PFHeader.PFHeaderListener, AdapterView.OnItemClickListener,
		RoboSpiceInterface, PullToRefreshBase.OnRefreshListener2<ListView> {

	private static final String TAG = "PFConcernSupportusersActivity";
	private int postId = 0;
	private PFHeader mHeaderLayout = null;
	private PullToRefreshListView mList = null;
	private Context context;
	private UserAdapter mAdapter;
	private List<UserBean> userBeen;
	private String mUrlAttach = "";
	private PFPage<UserBean> mPage;

	public static Intent createIntent(Context context, int id) {
		Intent intent = new Intent();
		intent.setClass(context, PFConcernSupportusersActivity.class);
		intent.putExtra("postId", id);

		return intent;
	}

	/**
	 * The attach string is later appended verbatim to the request URL, so it must already be in
	 * URL form.
	 */
	public static Intent createIntent(Context context, int id, String attach) {
		Intent intent = new Intent();
		intent.setClass(context, PFConcernSupportusersActivity.class);
		intent.putExtra("postId", id);
		intent.putExtra("attach", attach);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		postId = intent.getIntExtra("postId", 0);
		// This is null when the one-argument createIntent was used; loadLikeList checks it with
		// TextUtils.isEmpty, which accepts null.
		mUrlAttach = intent.getStringExtra("attach");
		setContentView(R.layout.activity_classroom_like);

		context = this;

		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mPage = new PFPage<UserBean>();

		mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);
		mHeaderLayout.setDefaultTitle("参与的人", "");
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
		// Starting the refresh after a delay rather than immediately lets the list finish laying
		// out first; setRefreshing then calls onPullDownToRefresh.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mList.setRefreshing();

			}
		}, AppConstants.LIST_DELAY_LOAD_TIME.intValue());
	}

	private void loadLikeList(int id) {
		// A missing postId defaults to 0, so no request is ever sent and the list stays empty.
		if (id > 0) {
			// The next page is requested, so when mPage.page is 0 the URL asks for page 1.
			String url = PFInterface.concertSupportusersUrl(id,
					mPage.page + 1, mPage.size, mPage.time);
			if (!TextUtils.isEmpty(mUrlAttach)) {
				url = String.format("%s%s", url, mUrlAttach);
			}

			putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this,
					url, 74, "freshRequestTag", 0, this));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long rowId) {
		// The list's positions run one ahead of mPage.dataArray, so position 1 maps to index 0.
		UserBean userBean = mPage.dataArray.get(position - 1);

		// user_id is preferred, and id is used only when user_id is null or empty.
		boolean isT = !TextUtils.isEmpty(userBean.user_id);
		int id = 0;
		if (isT)
			id = Integer.valueOf(userBean.user_id);
		else
			id = Integer.valueOf(userBean.id);
		String name = userBean.nickname;
		startActivity(PersonalInfoActivity.createActivity(this, id, name));
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {

	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String result,
			String requestUrl) {
		try {
			JSONObject object = new JSONObject(result);
			int errorCode = object.optInt("errorCode");
			if (errorCode == 0) {
				Gson gson = new Gson();
				if (!object.isNull("users")) {
					ArrayList<UserBean> array = gson
							.fromJson(
									object.optJSONArray("users").toString(),
									new TypeToken<List<UserBean>>() {
									}.getType());

					// A cached response fills the list only if nothing is loaded yet. It returns
					// before the page is advanced or saved and before onRefreshComplete.
					if (request.isPreCache()) {
						if (mPage.isEmpty()) {
							mPage.dataArray = (array);
							userBeen.clear();
							if (!mPage.isEmpty()) {
								userBeen.addAll(mPage.dataArray);
							}
							mAdapter.notifyDataSetChanged();
						}
						return;
					}

					// A response for page 0 replaces the data and later pages are appended; the
					// page only steps when the response had users, so an empty page asks for the
					// same page again.
					if (mPage.page == 0)
						mPage.dataArray = (array);
					else
						mPage.dataArray.addAll(array);
					if (array.size() > 0)
						mPage.step(object.optLong("time"));
				}
				// This runs even when users is null, so the adapter is refreshed from the existing
				// data.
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
		// This runs after a JSON error too, so the spinner always stops.
		mList.onRefreshComplete();
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String requestUrl) {
		mList.onRefreshComplete();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The page state is reset before loading so that the response replaces the list instead of
		// appending to it.
		mPage.fresh();
		loadLikeList(postId);

	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadLikeList(postId);
	}
}
