/*
 * Shows one teacher's courses in a pull-to-refresh list, with a read-only schedule header above
 * the items. Callers build the launch intent with createActivity, and onCreate reads the user id
 * and schedule string from it before building the views. initEvents schedules the first refresh.
 * After that, a pull down resets paging and reloads, while a pull up asks for the next page. Every
 * response is parsed on the UI thread into mPage.dataArray, which the adapter reads directly.
 * Tapping a course copies its fields into a PFNearbyLessonActivity.Bean and opens
 * PFLessonDetailActivity.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.common.PFSchedule;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFNearbyLessonActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老师的课程列表
 */
public class PFLessonsActivity extends BaseActivity implements PFHeader.PFHeaderListener,
		AdapterView.OnItemClickListener, RoboSpiceInterface,
		PullToRefreshBase.OnRefreshListener2<ListView> {
	private PFHeader mHeaderLayout;
	private PullToRefreshListView mListView;
	public View mEmpty;
	/**
	 * Holds the loaded courses and the paging state. The adapter reads dataArray in place, so
	 * every replace or append must be followed by notifyDataSetChanged.
	 */
	private PFPage<Bean> mPage;
	private ContactsAdapter mAdapter;
	private static final String TAG = "PFLessonsActivity";
	private static final String INTENT_PARAM_USERID = "userId";
	private static final String INTENT_PARAM_SCHEDULE = "schedule";
	/**
	 * Stays 0 when the launch intent carries no user id extra.
	 */
	private int userId;
	boolean isSelf = false;
	private PFSchedule mSchedule;
	private String schedule;

	/**
	 * Gson fills these fields by name from each element of the response's "courses" array.
	 */
	private class Bean {

		public java.lang.String id;
		public java.lang.String price;
		public java.lang.String create_time;
		public java.lang.String title;
		public java.lang.String content;

	}

	static Intent createActivity(Context context, int userId, String schedule) {
		Intent intent = new Intent();
		intent.setClass(context, PFLessonsActivity.class);
		intent.putExtra(INTENT_PARAM_USERID, userId);
		intent.putExtra(INTENT_PARAM_SCHEDULE, schedule);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPage = new PFPage<Bean>();

		Intent intent = getIntent();
		// The schedule is read only when the user id extra is present. Otherwise schedule stays
		// null and userId stays 0.
		if (intent.hasExtra(INTENT_PARAM_USERID)) {
			userId = intent.getIntExtra(INTENT_PARAM_USERID, 0);
			schedule = intent.getStringExtra(INTENT_PARAM_SCHEDULE);
		}

		isSelf = userId == AccountInfoManager.sharedManager().loginUserId();
		setContentView(R.layout.activity_pflessons);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("课程", "");
		mEmpty = findViewById(R.id.chatlist_emptyview);
		mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
		// BOTH mode enables a pull down, which reloads from the start, and a pull up, which loads
		// the next page.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		
		
		// This header sits inside the inner ListView, so together with the pull-to-refresh header
		// it shifts item positions by two, which onItemClick subtracts.
		View head = getLayoutInflater().inflate(R.layout.common_lesson_head, null);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		head.setLayoutParams(params);
		mListView.getRefreshableView().addHeaderView(head);
		mSchedule = (PFSchedule) head.findViewById(R.id.schedule);
		mSchedule.updateWithSchedule(schedule);
		mSchedule.setEditable(false);
	}

	@Override
	protected void initEvents() {
		mHeaderLayout.setListener(this);
		mAdapter = new ContactsAdapter();
		mListView.setAdapter(mAdapter);
		mListView.getRefreshableView().setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);
		// The first load is not started directly. Instead setRefreshing is posted after a delay,
		// which shows the spinner and lets the library call the refresh listener.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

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

	/**
	 * Requests page mPage.page + 1 with the page size and time cursor. The reply comes back
	 * through onRequestSuccess or onRequestFailed, tagged "freshRequestTag".
	 */
	private void loadContacts() {
		String url = PFInterface.teacherCourses(userId,
				mPage.page + 1, mPage.size, mPage.time);
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this,
				url, 74, "freshRequestTag", 0, this));
	}

	class ContactsItemHolder {
		TextView name;
		TextView about;
		TextView price;
	}

	class ContactsAdapter extends BaseAdapter {
		LayoutInflater mInflater = null;

		public ContactsAdapter() {
			mInflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getCount() {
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ContactsItemHolder holder;
			// A recycled row without a holder tag is treated like a new one and inflated fresh.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.list_item_lesson,
						null);
				holder = new ContactsItemHolder();
				convertView.setTag(holder);
			} else {
				holder = (ContactsItemHolder) convertView.getTag();
			}
			// The three views are looked up again on every call, including for recycled rows.
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.about = (TextView) convertView.findViewById(R.id.about);
			holder.price = (TextView) convertView.findViewById(R.id.price_content);

			Bean data = mPage.dataArray.get(position);
			holder.name.setText(data.title);
			holder.about.setText(data.content);
			holder.price.setText(data.price);
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 跳过下拉刷新头和课程表头
		if (position >= 2) {
			// Position counts both headers, so list position 2 maps to course 0.
			Bean data = mPage.dataArray.get(position - 1 - 1);
			
			// Builds the bean the detail screen expects, with both user.id and user_id set to the
			// listed teacher's id as a string.
			PFNearbyLessonActivity.Bean b = new PFNearbyLessonActivity.Bean();
			b.user = new PFNearbyLessonActivity.User();
			b.user.id = "" + userId;
			b.title = data.title;
			b.price = data.price;
			b.content = data.content;
			b.create_time = data.create_time;
			b.id = data.id;
			b.user_id = "" + userId;
			
			startActivity(PFLessonDetailActivity.createActivity(PFLessonsActivity.this, b));
		}
	}

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request,
			final String msg, final String url) {
		// The body touches views and adapter data, so it is posted to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Log.i(TAG, "size = " + url);
				Log.i(TAG, "size = " + msg);
				try {
					JSONObject result = new JSONObject(msg);
					// optInt returns 0 when errorCode is missing, so a reply without a code counts
					// as success.
					int errorCode = result.optInt("errorCode");
					if (0 == errorCode) {
						if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
							Gson gson = new Gson();
							// When "courses" is null or absent, the data stays unchanged but the
							// adapter is still notified.
							if (!result.isNull("courses")) {
								ArrayList<Bean> data = (ArrayList<Bean>) gson.fromJson(
										result.optJSONArray("courses")
												.toString(),
										new TypeToken<List<Bean>>() {
										}.getType());
								// A pre-cached reply only fills an empty list, then returns early.
								// It skips onRefreshComplete, the paging step and the final
								// empty-view update.
								if (request.isPreCache()) {
									if (mPage.isEmpty()) {
										mPage.dataArray = data;
										mAdapter.notifyDataSetChanged();
										mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE
												: View.GONE);
									}
									return;
								}

								// A page value of 0 means the list was just reset, so the reply
								// replaces it; otherwise the reply is appended.
								if (mPage.page == 0)
									mPage.dataArray = data;
								else
									mPage.dataArray.addAll(data);
								// mPage.step receives the reply's time only when items arrived, so
								// an empty page leaves the paging state untouched for the next
								// pull up.
								if(data.size() > 0)
									mPage.step(result.optLong("time"));
							}
							mAdapter.notifyDataSetChanged();
						}
					} else {
						Log.i(TAG, "errorDetail");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Reached after success, after a non-zero errorCode and after a JSON failure, so
				// the spinner always stops here for non-cached replies.
				mListView.onRefreshComplete();
				mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onRequestFailed(final RoboSpiceInstance request, final String url) {
		runOnUiThread(new Runnable() {
			public void run() {

				mListView.onRefreshComplete();
				Log.i(TAG, "errorDetail");
				mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE
						: View.GONE);
			}
		});
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// fresh runs before loading, so both the request and the replace-or-append choice in
		// onRequestSuccess use the reset paging state.
		mPage.fresh();
		loadContacts();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Does not reset paging, so the request asks for the page after the last one stepped to.
		loadContacts();
	}
}
