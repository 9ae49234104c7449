/*
 * Shows one lesson and its teacher, and lets a visitor phone the teacher or book the lesson. The
 * lesson and teacher ids come from an intent built by a createActivity overload, and a passed Bean
 * can fill the view right away. isSelf hides the booking and dial controls from the lesson's
 * owner. After a delay the pull-to-refresh list calls onRefresh, which runs loadContacts.
 * onRequestSuccess then parses the course into data and teacher, and freshData redraws the header
 * view. Booking posts come from onMeet (tag loadRequestTag) or from the outgoing-call receiver
 * (tag fourthRequestTag), and the response handler dispatches on these tags. The dialed flag ties
 * the one-time tip in onMeet to the receiver.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.OrderStyleCell;
import com.jalritec.common.OrderUserCell;
import com.jalritec.common.PFDialFooter;
import com.jalritec.common.PFHeader;
import com.jalritec.config.AppConstants;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFNearbyLessonActivity;
import com.jalritec.ychmusic.activity2.PFOrderActivity;
import com.jalritec.ychmusic.activity2.PFOrderDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PFLessonDetailActivity extends BaseActivity implements
		PFHeader.PFHeaderListener, RoboSpiceInterface,
		PullToRefreshBase.OnRefreshListener, PFDialFooter.DialListener {
	private static final String TAG = "PFLessonDetailActivity";
	private static final String INTENT_PARAM_LESSON = "INTENT_PARAM_LESSON";
	private static final String INTENT_PARAM_LESSON_ID = "INTENT_PARAM_LESSON_ID";
	private static final String INTENT_PARAM_USERID = "INTENT_PARAM_USERID";
	private PFHeader mHeaderLayout;
	private PullToRefreshListView mListView;
	private LessonDetailAdapter mAdapter;

	/** 底部拨号 */
	private PFDialFooter mDialFooter;
	/**
	 * Null until it arrives from the intent or a successful fetch; both booking paths do nothing
	 * useful without it.
	 */
	PFNearbyLessonActivity.Bean data;
	int lessonId;
	int userId;
	boolean isSelf = false;
	/**
	 * Set only from a server response, so before the first fetch the right button does nothing and
	 * phone() shows the failure toast.
	 */
	private PFOrderActivity.Teacher teacher;
	private PhoneStateBroadCastReceiver mReveiver;
	private OrderUserCell userCell;
	private EmojiTextView title;
	private TextView price;
	private OrderStyleCell aboutCell;
	private OrderStyleCell addressCell;

	/**
	 * The bean's id and user_id are also stored as separate int extras, so onCreate reads lessonId
	 * and userId the same way for every overload.
	 */
	public static Intent createActivity(Context context,
			PFNearbyLessonActivity.Bean bean) {
		Intent intent = new Intent();
		intent.setClass(context, PFLessonDetailActivity.class);
		intent.putExtra(INTENT_PARAM_LESSON, bean);
		intent.putExtra(INTENT_PARAM_LESSON_ID, Integer.valueOf(bean.id));
		intent.putExtra(INTENT_PARAM_USERID, Integer.valueOf(bean.user_id));
		return intent;
	}

	public static Intent createActivity(Context context, int cid,
			int teacherUserId) {
		Log.i("PFMapActivity", "lessonId = " + cid + ", userId" + teacherUserId);
		Intent intent = new Intent();
		intent.setClass(context, PFLessonDetailActivity.class);
		intent.putExtra(INTENT_PARAM_LESSON_ID, cid);
		intent.putExtra(INTENT_PARAM_USERID, teacherUserId);
		return intent;
	}

	/**
	 * The attach string is later joined onto the course-info URL with "&".
	 */
	public static Intent createActivity(Context context, int cid,
			int teacherId, String attach) {
		Log.i("PFMapActivity", "lessonId = " + cid + ", userId" + teacherId);
		Intent intent = new Intent();
		intent.setClass(context, PFLessonDetailActivity.class);
		intent.putExtra(INTENT_PARAM_LESSON_ID, cid);
		intent.putExtra(INTENT_PARAM_USERID, teacherId);
		intent.putExtra("attach", attach);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// With a bean, ownership is decided by the bean's user id; otherwise by the passed teacher
		// id. With neither extra, lessonId and userId stay 0.
		if (intent.hasExtra(INTENT_PARAM_LESSON)) {
			data = intent.getParcelableExtra(INTENT_PARAM_LESSON);
			lessonId = intent.getIntExtra(INTENT_PARAM_LESSON_ID, 0);
			userId = intent.getIntExtra(INTENT_PARAM_USERID, 0);
			isSelf = Integer.valueOf(data.user.id) == AccountInfoManager
					.sharedManager().loginUserId();
		} else if (intent.hasExtra(INTENT_PARAM_LESSON_ID)) {
			lessonId = intent.getIntExtra(INTENT_PARAM_LESSON_ID, 0);
			userId = intent.getIntExtra(INTENT_PARAM_USERID, 0);
			isSelf = userId == AccountInfoManager.sharedManager().loginUserId();
		}
		// Read for every intent; when it is absent it stays null and loadContacts leaves the URL
		// unchanged.
		urlAttach = intent.getStringExtra("attach");
		setContentView(R.layout.activity_pflesson_detail);
		initViews();
		initEvents();

		// Registered here and unregistered in onDestroy; it watches outgoing calls so that calling
		// the teacher can book silently.
		mReveiver = new PhoneStateBroadCastReceiver();
		registerReceiver(mReveiver, new IntentFilter(
				Intent.ACTION_NEW_OUTGOING_CALL));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReveiver);
		super.onDestroy();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		if (isSelf) {
			mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		} else {
			mHeaderLayout.getmRightBtn().setText("更多课程");
		}
		mHeaderLayout.setDefaultTitle("课程详情", "");
		mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);

		// All detail widgets live in this list header. The adapter's getCount returns 0, so the
		// header is the only thing the list shows.
		View view = getLayoutInflater().inflate(
				R.layout.common_lesson_datail_head, null);
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(layoutParams);
		mListView.getRefreshableView().addHeaderView(view);

		addressCell = (OrderStyleCell) view.findViewById(R.id.address);
		addressCell.mButton.setVisibility(View.GONE);
		addressCell.mTitle.setText("上课地点");

		aboutCell = (OrderStyleCell) view.findViewById(R.id.about);
		aboutCell.mTitle.setText("课程介绍");
		aboutCell.mButton.setVisibility(View.GONE);
		userCell = (OrderUserCell) view.findViewById(R.id.usercell);
		title = (EmojiTextView) view.findViewById(R.id.name);
		price = (TextView) view.findViewById(R.id.price_content);
		// At this point only a passed bean can fill the fields; teacher is still null, so the user
		// cell stays empty.
		freshData();

		mDialFooter = (PFDialFooter) findViewById(R.id.im_chat_foot_ly);
		if (isSelf) {
			mDialFooter.setVisibility(View.GONE);
		} else {
			mDialFooter.setListener(this);
		}
	}

	/**
	 * Safe to call repeatedly; it runs again after each successful fetch and overwrites the fields
	 * from the current data and teacher.
	 */
	private void freshData() {
		if (data != null) {
			aboutCell.mContent.setText(data.content);
			title.setText(data.title);
			price.setText(data.price);
		}

		if (teacher != null) {
			userCell.mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(PersonalInfoActivity
							.createActivity(PFLessonDetailActivity.this,
									Integer.valueOf(data.user_id),
									teacher.nickname));
				}
			});
			userCell.setNickname(teacher.nickname);
			userCell.setAge(teacher.birthday, teacher.gender
					.equalsIgnoreCase("0"));
			userCell.setRating(teacher.grade);
			userCell.setPortrat(Integer.valueOf(teacher.portrait));
			userCell.setDistanceWithPosition(teacher.longitude, teacher.latitude);
			userCell.setButton("查看资料");
			mDialFooter.setPhone(teacher.phone);

			// An empty address keeps whatever text the cell already has.
			if (!TextUtils.isEmpty(teacher.address)) {
				addressCell.mContent.setText(teacher.address);
			}

		}
	}

	@Override
	protected void initEvents() {
		mAdapter = new LessonDetailAdapter();
		mListView.setAdapter(mAdapter);

		mHeaderLayout.setListener(this);
		mListView.setOnRefreshListener(this);
		// setRefreshing fires onRefresh, so the first fetch starts only after
		// LIST_DELAY_LOAD_TIME.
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
		if (isSelf || teacher == null) {
			return;
		}
		startActivity(PFLessonsActivity.createActivity(this,
				Integer.valueOf(teacher.id), teacher.schedule));
	}

	private String urlAttach = null;

	/**
	 * For example, with attach "a=1" the URL becomes the courseInfo URL followed by "&a=1". The
	 * freshRequestTag tag routes the reply to the parsing branch in onRequestSuccess.
	 */
	private void loadContacts() {
		String url = PFInterface.courseInfo(lessonId);
		if (urlAttach != null) {
			url = String.format("%s&%s", url, urlAttach);
		}
		final String requestTag = "freshRequestTag";
		final int requestType = 0;
		int offlineType = 74;
		putNetworkTask((RoboSpiceManager.getInstance().startGetRequest(this,
				url, offlineType, requestTag, requestType, this)));
	}

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request,
			final String strJson, final String url) {
		// Every branch touches views, so all handling runs on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "size = " + url);
				Log.i(TAG, "size = " + strJson);
				dismissLoadingDialog();
				try {
					JSONObject json = new JSONObject(strJson);
					int errorCode = json.optInt("errorCode");
					if (errorCode == 0) {
						if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
							Gson gson = new Gson();
							// Without a course object, data and teacher keep their previous
							// values, but the adapter is still notified.
							if (!json.isNull("course")) {
								data = gson
										.fromJson(
												json.optJSONObject("course")
														.toString(),
												PFNearbyLessonActivity.Bean.class);
								teacher = gson.fromJson(json
										.optJSONObject("course")
										.optJSONObject("user").toString(),
										PFOrderActivity.Teacher.class);
								freshData();
							}
							mAdapter.notifyDataSetChanged();
						}
						// A booking from onMeet shows a success toast, then broadcasts
						// NOTIFICATION_ORDER_ADD and opens the new order by its returned id.
						if (request.getTag().equalsIgnoreCase("loadRequestTag")) {
							showCustomToast("预约成功");
							broadcastOrderAdd();
							startActivity(PFOrderDetailActivity.createActivity(
									PFLessonDetailActivity.this,
									Integer.valueOf(json.optString("id"))));
						}

						// A silent booking from the call receiver does the same, but without the
						// toast.
						if (request.getTag()
								.equalsIgnoreCase("fourthRequestTag")) {
							broadcastOrderAdd();
							startActivity(PFOrderDetailActivity.createActivity(
									PFLessonDetailActivity.this,
									Integer.valueOf(json.optString("id"))));
						}
					} else {
						// A non-zero errorCode is handed to onRequestFailed, which decides by tag
						// what the user sees.
						onRequestFailed(request, url);
						Log.i(TAG, "errorDetail");
					}
				} catch (JSONException e) {
					e.printStackTrace();

				}
				if (!request.isPreCache())
					mListView.onRefreshComplete();
			}
		});
	}

	private void broadcastOrderAdd() {
		Intent intent = new Intent("NOTIFICATION_ORDER_ADD");
		sendBroadcast(intent);

	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String url) {
		// Only a failed onMeet booking shows an alert and closes the loading dialog; failed
		// refreshes and silent bookings just stop the refresh indicator.
		if (request.getTag().equalsIgnoreCase("loadRequestTag")) {
			dismissLoadingDialog();
			showAlertDialog("提示", "定单生成异常，请稍后重试");
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mListView.onRefreshComplete();

				}
			});
		}
	}

	class CourseBean {
	};

	private class LessonDetailAdapter extends BaseAdapter {

		int TYPE_COUNT = 2;
		int TYPE_PRICE = 0;
		int TYPE_CONTENT = 1;

		@Override
		public int getCount() {
			return 0;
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
			return null;
		}

	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		loadContacts();
	}

	@Override
	public void onMeet() {
		// On the first tap, the tip is shown instead of booking, but only when the tip setting is
		// on, no call has been made and the teacher has a phone. That setting is then saved as
		// off. Later taps book at data.price parsed as float, e.g. "120" becomes 120.0.
		if (AccountInfoManager.sharedManager().isActivityTips(
				"PFLessonDetailActivity")
				&& !dialed
				&& teacher != null
				&& !TextUtils.isEmpty(teacher.phone)) {
			dialed = true;
			AccountInfoManager.sharedManager().saveActivityTips(false,
					"PFLessonDetailActivity");
			showAlertDialog("提示", "联系老师能更好的沟通,增加约课成功率哦!");
		} else if (data != null) {
			orderWithCourseIdAndRmb(lessonId, Float.valueOf(data.price));
		} else {
			showCustomToast("请求失败，请稍后重试");
		}
	}

	@Override
	public void onPhone() {
		phone();
	}

	/**
	 * Set by the tip branch or by the receiver on a matching call; once true, onMeet goes straight
	 * to booking.
	 */
	private boolean dialed = false;

	/**
	 * Shows no loading dialog and sends data.price as the raw value, unlike onMeet, which sends a
	 * float. The fourthRequestTag tag makes a successful reply open the order without a toast.
	 */
	public void onMeetSilently() {
		if (data != null) {
			if (!AccountInfoManager.sharedManager().isUserLogined()) {
				startActivity(PFPhoneLoginActivity.class);
			} else {
				try {
					String url = PFInterface.courseTradeOrderUrl();
					JSONObject jsonReq = new JSONObject();
					jsonReq.put("courseId", lessonId);
					jsonReq.put("price", data.price);
					jsonReq.put("userId", AccountInfoManager.sharedManager()
							.loginUserId());
					final String requestTag = "fourthRequestTag";
					putNetworkTask((RoboSpiceManager.getInstance()
							.startPostRequest(this, url, jsonReq.toString(),
									requestTag, this)));
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The loading dialog shown here is closed by whichever callback handles the reply.
	 */
	public void orderWithCourseIdAndRmb(int cid, float rmb) {
		if (!AccountInfoManager.sharedManager().isUserLogined()) {
			startActivity(PFPhoneLoginActivity.class);
		} else {
			showLoadingDialog("提交中,请稍后...");
			try {
				String url = PFInterface.courseTradeOrderUrl();
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("courseId", cid);
				jsonReq.put("price", rmb);
				jsonReq.put("userId", AccountInfoManager.sharedManager()
						.loginUserId());
				final String requestTag = "loadRequestTag";
				putNetworkTask((RoboSpiceManager.getInstance()
						.startPostRequest(this, url, jsonReq.toString(),
								requestTag, this)));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in. If the user then places the
	 * call, the receiver sees it.
	 */
	private void phone() {
		if (!AccountInfoManager.sharedManager().isUserLogined()) {
			startActivity(PFPhoneLoginActivity.class);
		} else {
			String phone = null;
			if (teacher != null) {
				phone = teacher.phone;
			}

			if (phone != null) {
				Intent phoneIntent = new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:" + phone));
				startActivity(phoneIntent);
			} else {
				showCustomToast("请求失败，请稍后重试");
			}
		}
	}

	/**
	 * The receiver is an inner class, so it reads and sets the activity's teacher and dialed
	 * fields directly.
	 */
	public class PhoneStateBroadCastReceiver extends BroadcastReceiver {
		private static final String TAG = "PhoneStateBroadCastReceiver";
		private boolean mIncomingFlag = false;
		private String mIncomingNumber = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
				// 拨出来了
				mIncomingFlag = false;
				String phoneNumber = intent
						.getStringExtra(Intent.EXTRA_PHONE_NUMBER);// 拨出号码
				Log.i(TAG, "call OUT:" + phoneNumber);
				// The number must match teacher.phone character for character apart from letter
				// case.
				if (phoneNumber != null && teacher != null
						&& phoneNumber.equalsIgnoreCase(teacher.phone)) {
					dialed = true;
					onMeetSilently();
				}
			}
		}

	}

}
