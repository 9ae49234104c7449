/*
 * Drives a pull-to-refresh account screen whose list shows a profile row, a balances row with
 * badge dots and a run of icon entries that open other screens. onCreate registers broadcast
 * receivers, installs PersonAdapter and posts a refresh. Each refresh reloads account data through
 * AccountInfoManager and starts the gift summary and teacher summary requests. A teacher summary
 * with errorCode 0 and a teacher object swaps in TeacherAdapter and teachItemClickListener, while
 * a login broadcast swaps back. Both adapters and both click handlers share isshowConcert, which
 * drops one list entry and shifts indices, and the receivers redraw whichever adapter is current.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.message.MessageNotificationManager;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DateUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFAllOrdersActivity;
import com.jalritec.ychmusic.activity2.PFInviteActivity;
import com.jalritec.ychmusic.activity2.PFMoneyActivity;
import com.jalritec.ychmusic.activity2.PFOfficialApplyActivity;
import com.jalritec.ychmusic.activity2.PFWalletActivity;
import com.jalritec.ychmusic.activity2.record.PFWorksActivity;
import com.jalritec.ychmusic.activity3.personal.VIPInfoActivity;
import com.jalritec.ychmusic.activity3.published.PublishedActivity;
import com.readystatesoftware.viewbadger.BadgeView;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity holding the list, its two adapters and its receivers. It serves as its own header
 * listener, as the item click listener for the default adapter and as the refresh listener; its
 * own click handler does nothing.
 */
public class PFPersonalCenterFragment extends BaseActivity implements
		PFHeader.PFHeaderListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener<ListView>, View.OnClickListener {

	private PFHeader mHeaderLayout;
	private PullToRefreshListView mListView;
	/**
	 * Current adapter, either PersonAdapter or TeacherAdapter. Every receiver calls
	 * notifyDataSetChanged on it, and initAdapter gives it its first value during onCreate.
	 */
	private BaseAdapter mAdapter;
	private LoginReceiver mLoginReceiver;
	private TeacherReceiver mTeacherReceiver;
	/**
	 * Replaced whole by each successful gift summary reply that carries a gifts array, and left as
	 * is when the array is absent.
	 */
	private ArrayList<PersonalInfoActivity.FlowerBean> gifts;
	public PropertyReveiver mReveiver;
	/**
	 * Parsed teacher summary, set only when the reply holds a non-null teacher object.
	 */
	private PersonalInfoActivity.Teacher teacher;
	private RedDotReceiver mRedDotReceiver;
	/**
	 * When false, both adapters report one row fewer and map each position to the next array
	 * entry, and both click handlers shift their indices to match.
	 */
	private boolean isshowConcert = true;
	/**
	 * Static, so every instance shares it. It is cleared at the start of each refresh and on
	 * login, and set again only when the teacher summary returns a teacher.
	 */
	public static boolean isTeacher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personalcenter);

		init();
		initViews();
		initEvents();
		initAdapter();
	}

	/**
	 * Reloads account properties each time the screen returns to the foreground, in addition to
	 * the reloads in init and on refresh.
	 */
	@Override
	public void onResume() {
		super.onResume();
		AccountInfoManager.sharedManager().reloadUserProperty();
	}

	/**
	 * Runs after init in onCreate, so mListView is still null while init runs.
	 */
	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		mHeaderLayout.getmLeftBtn().setVisibility(View.VISIBLE);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("个人中心", "");
		mHeaderLayout.setListener(this);
		mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
	}

	/**
	 * Here clicks go to the inner ListView's listener, while the teacher and login paths set the
	 * listener on the PullToRefreshListView itself. onDestroy unregisters the red-dot receiver
	 * together with the others.
	 */
	@Override
	protected void initEvents() {
		mListView.getRefreshableView().setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);
		mRedDotReceiver = new RedDotReceiver();
		registerReceiver(mRedDotReceiver, new IntentFilter(
				"NOTIFICATION_REDDOT"));
	}

	/**
	 * Registers five receivers, each of which onDestroy unregisters, and reloads account
	 * properties before the list views exist.
	 */
	protected void init() {
		AccountInfoManager.sharedManager().reloadUserProperty();
		mLocationReceiver = new LocationReceiver();
		IntentFilter tFilter = new IntentFilter();
		tFilter.addAction("NOTIFICATION_DEVICE_LOCATION_LOADED");
		tFilter.addAction("NOTIFICATION_SYS_CONFIG_LOADED");
		registerReceiver(mLocationReceiver, tFilter);
		mReveiver = new PropertyReveiver();
		registerReceiver(
				mReveiver,
				new IntentFilter(
						"NOTIFICATION_PROPERTY_SUC"));
		mLoginReceiver = new LoginReceiver();
		registerReceiver(mLoginReceiver, new IntentFilter("NOTIFICATION_USER_LOG_IN"));
		mTeacherReceiver = new TeacherReceiver();
		registerReceiver(mTeacherReceiver, new IntentFilter("NOTIFICATION_COURSE_MODIFY"));
		registerReceiver( locationChangeReceiver,
				new IntentFilter("NOTIFICATION_LOCATION_CHANGE"));
		// Posting, even with zero delay, defers setRefreshing until onCreate has returned, by
		// which time initViews has assigned mListView. Calling it directly here would use a null
		// field.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setRefreshing();
			}
		}, 0);

	}

	/**
	 * Requests the teacher summary for the logged-in user. A usable answer switches the list to
	 * TeacherAdapter and teachItemClickListener; a failed request or any other answer leaves the
	 * current adapter and listener as they are.
	 */
	private void loadTeahSumary() {
		String url = PFInterface.teacherSummary(AccountInfoManager
				.sharedManager().loginUserId());
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this,
				url, 74, "loadRequestTag",
				0, new RoboSpiceInterface() {
					@Override
					public void onRequestSuccess(RoboSpiceInstance request,
							String responseContent, String offlineData) {

						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(responseContent);
							// optInt yields 0 when errorCode is missing, so a reply without that
							// key counts as success.
							int errorCode = jsonObject.optInt("errorCode");
							if (errorCode == 0 && !jsonObject.isNull("teacher")) {
								isTeacher = true;
								Gson gson = new Gson();
								Type type = new TypeToken<PersonalInfoActivity.Teacher>() {
								}.getType();
								teacher = gson.fromJson(
										jsonObject.optJSONObject("teacher")
												.toString(), type);
								// Each usable reply builds a new adapter instance, so the rows are
								// rebuilt from the teacher arrays.
								mAdapter = new TeacherAdapter();
								mListView.setAdapter(mAdapter);
								mListView
										.setOnItemClickListener(teachItemClickListener);
							}
						} catch (JSONException e) {
							// Malformed JSON is only logged, and the list keeps its current
							// adapter.
							e.printStackTrace();
						}
					}

					@Override
					public void onRequestFailed(RoboSpiceInstance request,
							String offlineData) {
					}
				}));
	}

	/**
	 * Created with the activity, before onCreate, so init can register it directly.
	 * mLocationReceiver, by contrast, is created inside init.
	 */
	private LocationChangeReceiver locationChangeReceiver = new LocationChangeReceiver();
	LocationReceiver mLocationReceiver;

	/**
	 * Starts the gift summary request and then, without waiting for it, the teacher summary
	 * request, so the two replies may arrive in either order. Each reply touches only its own
	 * field and whatever adapter is current when it arrives.
	 */
	private void loadContacts() {
		isshowConcert = true;
		String url = PFInterface.giftSummaryUrl(AccountInfoManager
				.sharedManager().loginUserId());
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this,
				url, 74, "loadRequestTag",
				0, new RoboSpiceInterface() {
					@Override
					public void onRequestSuccess(RoboSpiceInstance request,
							String responseContent, String offlineData) {

						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(responseContent);
							int errorCode = jsonObject.optInt("errorCode");
							if (errorCode == 0) {
								Gson gson = new Gson();
								Type type = null;
								if (!jsonObject.isNull("gifts")) {
									type = new TypeToken<ArrayList<PersonalInfoActivity.FlowerBean>>() {
									}.getType();
									gifts = gson.fromJson(
											jsonObject.optJSONArray("gifts")
													.toString(), type);
									// Redraws the adapter that is current when the reply arrives,
									// which may already be TeacherAdapter.
									mAdapter.notifyDataSetChanged();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onRequestFailed(RoboSpiceInstance request,
							String offlineData) {
					}
				}));
		loadTeahSumary();
	}

	@Override
	public void onClick(View arg0) {
	}

	@Override
	public void onDestroy() {
		// Unregisters all six receivers registered in init and initEvents. A receiver added there
		// needs a matching line here, and unregistering one that was never registered throws
		// IllegalArgumentException.
		unregisterReceiver(mReveiver);
		unregisterReceiver(mLoginReceiver);
		unregisterReceiver(mTeacherReceiver);
		unregisterReceiver(mLocationReceiver);
		unregisterReceiver(locationChangeReceiver);
		unregisterReceiver(mRedDotReceiver);
		super.onDestroy();
	}

	private void initAdapter() {
		// Installs the default rows; the teacher and login paths replace them later.
		mAdapter = new PersonAdapter();
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onLeftClicked() {
		finish();

	}

	@Override
	public void onRightClicked() {
	}

	/**
	 * 根据会员情况 显示文字
	 * 
	 * @param tvVIPTips
	 *            显示文本的view
	 */
	private void handleVIPTips(TextView tvVIPTips) {
		final AccountInfoManager am = AccountInfoManager.sharedManager();
		final long ms7Day = 7L * 24 * 3600 * 1000;// 7天的毫秒数
		// The expiry is read in seconds and scaled to milliseconds so it can be compared with
		// currentTimeMillis. A value of zero or less takes the open-membership branch below.
		final long vipExpireTime = (long) (am.userPropertyVipExpire() * 1000.0F); // vip到期的时间毫秒
		final long curTime = System.currentTimeMillis(); // 当前时间
		final long offset = vipExpireTime - curTime;

		String vipTips;
		// Branches are tested in order: super membership first, then no expiry, then more than 7
		// days left, then already expired, and otherwise expiring soon. Example: with 3 days left,
		// offset is 259,200,000 ms, which is not above 604,800,000 and not below zero, so the red
		// expiring-soon text shows. With 10 days left, the expiry date shows instead.
		if (am.userPropertySuperVip() == 1) {
			tvVIPTips.setTextColor(getResources().getColor(
					R.color.black_light));
			vipTips = "您已是尊享会员";
		} else if (vipExpireTime <= 0) {
			tvVIPTips.setTextColor(getResources().getColor(
					R.color.black_light));
			vipTips = "开通会员";
		} else if (offset > ms7Day) {
			tvVIPTips.setTextColor(getResources().getColor(
					R.color.black_light));
			vipTips = String.format("%s到期",
					DateUtils.FORMAT_YMD.format(vipExpireTime));
		} else if (offset < 0) {
			tvVIPTips.setTextColor(getResources().getColor(
					R.color.black_encash_red));
			vipTips = "会员已过期";
		} else {
			tvVIPTips.setTextColor(getResources().getColor(
					R.color.black_encash_red));
			vipTips = "会员即将到期";
		}
		tvVIPTips.setText(vipTips);
	}

	/**
	 * Click handler installed together with TeacherAdapter. It routes rows the same way
	 * onItemClick does, except that case 2 passes the works intent on directly.
	 */
	private AdapterView.OnItemClickListener teachItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int pos,
				long id) {
			// pos is offset by one from the row index, so pos - 1 is the row. Row 0 is the profile
			// row. Row 1 is the property row: its buttons handle their own clicks, and a click on
			// the row itself (its 我的资产 heading) opens the wallet. Rows 2 and up are icon rows. When the concert row is hidden, clicks past it
			// are shifted up by one so they reach the same case as when it shows. Example: pos 3
			// gives ps 2, pos becomes 4, and case 3 runs.
			int ps = pos;
			if (!isshowConcert) {
				ps = pos - 1;
				if (ps > 1) {
					pos = pos + 1;
				}
			}
			Intent intent = null;
			switch (pos - 1) {
			case 0:
				intent = PersonalInfoActivity.createActivity(
						PFPersonalCenterFragment.this, AccountInfoManager
								.sharedManager().loginUserId(),
						AccountInfoManager.sharedManager().loginUserNickname());
				break;
			case 1:
				intent = new Intent(context, PFWalletActivity.class);
				break;
			case 2:
				intent = PFWorksActivity.createActivity(
						PFPersonalCenterFragment.this,
						AccountInfoManager.sharedManager().loginUserId(),
						AccountInfoManager.sharedManager().loginUserNickname(),
						true);
				break;
			case 3:
				intent = new Intent(context, VIPInfoActivity.class);
				break;
			case 4:
				intent = new Intent(PFPersonalCenterFragment.this,
						PFInviteActivity.class);
				break;
			case 5:
				intent = new Intent(PFPersonalCenterFragment.this,
						PFOfficialApplyActivity.class);
				break;
			case 6:
				intent = new Intent(PFPersonalCenterFragment.this,
						PFSettingActivity.class);
				break;
			default:
				break;
			}
			if (intent != null) {
				startActivity(intent);
			}
		}
	};

	/**
	 * Default click handler for PersonAdapter, using the same row shift and case mapping as
	 * teachItemClickListener. A shifted pos outside 1 to 7 leaves intent null, and nothing opens.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos,
			long id) {
		int ps = pos;
		if (!isshowConcert) {
			ps = pos - 1;
			if (ps > 1) {
				pos = pos + 1;
			}
		}
		Intent intent = null;
		switch (pos - 1) {
		case 0:
			intent = PersonalInfoActivity.createActivity(
					PFPersonalCenterFragment.this, AccountInfoManager
							.sharedManager().loginUserId(), AccountInfoManager
							.sharedManager().loginUserNickname());
			break;
		case 1:
			intent = new Intent(context, PFWalletActivity.class);
			break;
		case 2:
			// Wraps the intent from createActivity with the Intent copy constructor, so the copy
			// carries the same component and extras.
			intent = new Intent(PFWorksActivity.createActivity(
					PFPersonalCenterFragment.this,
					AccountInfoManager.sharedManager().loginUserId(),
					AccountInfoManager.sharedManager().loginUserNickname(),
					true));
			break;
		case 3:
			intent = new Intent(context, VIPInfoActivity.class);
			break;
		case 4:
			intent = new Intent(PFPersonalCenterFragment.this,
					PFInviteActivity.class);
			break;
		case 5:
			intent = new Intent(PFPersonalCenterFragment.this,
					PFOfficialApplyActivity.class);
			break;
		case 6:
			intent = new Intent(PFPersonalCenterFragment.this,
					PFSettingActivity.class);
			break;
		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Clears the teacher flag before reloading, so the screen counts as non-teacher until the
		// teacher summary answers again. The refresh indicator stops only when PropertyReveiver
		// calls onRefreshComplete.
		isTeacher = false;
		AccountInfoManager.sharedManager().reloadUserProperty();
		AccountInfoManager.sharedManager().reloadUserProfile();
		loadContacts();
	}

	// 小圆点
	private BadgeView updateRedDot(final BadgeView badgeV, RelativeLayout target,
			String type) {
		// Reads the count for type. A value above zero shows as its number, zero shows as a badge
		// with empty text, and anything below zero hides an existing badge. The badge is returned
		// so the holder keeps it and the next bind reuses it instead of attaching another one to
		// the same target. Example: 3 gives a badge reading 3, and -1 hides it.
		final int num = MessageNotificationManager.getInstance()
				.getTypeOrNumberOfPosition(type);
		BadgeView badge = badgeV;
		if (num > -1 && target != null) {
			if (badge != null) {
				badge.setTextStr((num > 0) ? String.valueOf(num) : "");
				badge.show();
			} else {
				badge = MainActivity.getBadgeV(target, (num > 0) ? String.valueOf(num)
						: "",PFPersonalCenterFragment.this);
				badge.setBadgeMargin(10);
				badge.show();
			}
		} else if (badge != null) {
			badge.hide();
		}
		return badge;
	}

	/**
	 * Rebinding the list makes each balances row call updateRedDot again, so the badges pick up
	 * new counts.
	 */
	class RedDotReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			mAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Returns to the default adapter and click handler for the newly logged-in user, then reloads
	 * properties and both summaries. The teacher summary may then switch the list back to
	 * TeacherAdapter.
	 */
	class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isTeacher = false;
			mAdapter = new PersonAdapter();
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(PFPersonalCenterFragment.this);
			AccountInfoManager.sharedManager().reloadUserProperty();
			loadContacts();
		}
	}

	/**
	 * A course change re-runs only the teacher summary, which may swap in a fresh TeacherAdapter.
	 */
	class TeacherReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			loadTeahSumary();
		}

	}

	/**
	 * The only place in this class that ends the pull-to-refresh state, so a refresh stays visible
	 * until this broadcast arrives.
	 */
	class PropertyReveiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			mAdapter.notifyDataSetChanged();
			mListView.onRefreshComplete();
		}
	}

	/**
	 * Handles both the location-loaded and config-loaded actions; it restores the full row set and
	 * redraws.
	 */
	class LocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isshowConcert = true;
			mAdapter.notifyDataSetChanged();
		}
	}

	private class LocationChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isshowConcert = true;
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Binds the default rows. Position 0 is the profile, position 1 is the balances row, and each
	 * later position is an icon entry taken from the string and icon arrays at the shifted index.
	 */
	class PersonAdapter extends BaseAdapter {

		String[] itemsString = getResources().getStringArray(
				R.array.personal_item_string);
		/**
		 * Drawables are fetched by the same shifted index as the titles, so the two arrays must
		 * stay aligned entry for entry.
		 */
		TypedArray itemIcon = getResources().obtainTypedArray(
				R.array.personal_item_icon);

		LayoutInflater mInflater = LayoutInflater
				.from(PFPersonalCenterFragment.this);

		public PersonAdapter() {
			super();

		}

		private static final int TYPE_ICON = 2;

		@Override
		public int getCount() {
			// Example: with 8 titles, the icon rows use entries 2 to 7. While the concert entry is
			// hidden there are 7 rows, and the icon rows use entries 3 to 7.
			return itemsString.length + (isshowConcert ? 0 : -1);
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
		public int getViewTypeCount() {
			// There are three layouts: profile, balances and icon. ListView hands back only a
			// convertView of the matching type, which lets getView cast the tag according to the
			// type.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			// Example: position 0 gives 0, position 1 gives 1, and 2 or more gives TYPE_ICON.
			if (position < 0 || position > 1)
				return TYPE_ICON;
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			PersonItemHolder personItemHolder = null;
			IconItemHolder holder = null;
			PropertyHolder propertyHolder = null;
			int type = getItemViewType(position);
			// Array index for this row: the position itself, or one more while the concert entry
			// is hidden. That makes entry 2 the one left out.
			int pos = position + (isshowConcert ? 0 : 1);
			// A recycled view reuses the holder stored in its tag. Otherwise the layout for the
			// type is inflated and a new holder is tagged onto it.
			if (convertView != null && convertView.getTag() != null) {
				if (type == 0) {
					personItemHolder = (PersonItemHolder) convertView.getTag();
				} else if (type == 1) {
					propertyHolder = (PropertyHolder) convertView.getTag();
				} else {
					holder = (IconItemHolder) convertView.getTag();
				}
			} else {
				switch (type) {
				case 0:
					convertView = mInflater.inflate(
							R.layout.list_item_personal, null);
					personItemHolder = new PersonItemHolder();
					convertView.setTag(personItemHolder);
					personItemHolder.photo = (InstrumentedDraweeView) convertView
							.findViewById(R.id.photo);
					personItemHolder.title = (TextView) convertView
							.findViewById(R.id.title);
					personItemHolder.subTitle = (TextView) convertView
							.findViewById(R.id.subtitle);
					break;
				case 1:
					convertView = mInflater.inflate(
							R.layout.list_person_property, null);
					propertyHolder = new PropertyHolder();
					propertyHolder.moneyButton = (RelativeLayout) convertView
							.findViewById(R.id.money_button);
					propertyHolder.coinButton = (RelativeLayout) convertView
							.findViewById(R.id.coin_button);
					propertyHolder.worksButton = (RelativeLayout) convertView
							.findViewById(R.id.works_button);
					propertyHolder.ordersButton = (RelativeLayout) convertView
							.findViewById(R.id.orders_button);
					propertyHolder.leftCoin = (TextView) convertView
							.findViewById(R.id.left_coin);
					propertyHolder.leftMoney = (TextView) convertView
							.findViewById(R.id.left_money);
					propertyHolder.worksCount = (TextView) convertView
							.findViewById(R.id.works_count);
					convertView.setTag(propertyHolder);
					break;
				default:
					convertView = mInflater.inflate(
							R.layout.list_iconitem_personal, null);
					holder = new IconItemHolder();
					convertView.setTag(holder);
					holder.title = (TextView) convertView
							.findViewById(R.id.title);
					holder.subTitle = (TextView) convertView
							.findViewById(R.id.subtitle);
					holder.icon = (ImageView) convertView
							.findViewById(R.id.photo);
					break;
				}
			}

			switch (type) {
			case 0:
				personItemHolder.title.setTypeface(Typeface.DEFAULT_BOLD);
				personItemHolder.title.setTextColor(getResources().getColor(
						R.color.black_deep));
				personItemHolder.title.setText(AccountInfoManager
						.sharedManager().loginUserNickname());
				personItemHolder.photo.setVisibility(View.VISIBLE);
				InstrumentedDraweeView simpleDraweeView = personItemHolder.photo;
				// The portrait request is built only for a view with no controller, so a recycled
				// profile row keeps the image it already loaded.
				if (simpleDraweeView.getController() == null) {
					int photoW = (int) getResources().getDimension(
							R.dimen.photo_vactor_size_normal);
					String url = PFInterface.imageAttachmentUrl(
							AccountInfoManager.sharedManager()
									.loginUserPortrait(), new PFInterface.Size(
									photoW, photoW));
					ImageRequest imageRequest = ImageRequestBuilder
							.newBuilderWithSource(Uri.parse(url)).build();

					PipelineDraweeControllerBuilder controllerBuilder = Fresco
							.newDraweeControllerBuilder()
							.setImageRequest(imageRequest)
							.setOldController(simpleDraweeView.getController());
					controllerBuilder.setControllerListener(simpleDraweeView
							.getListener());
					controllerBuilder.setAutoPlayAnimations(true);
					DraweeController controller = controllerBuilder.build();
					simpleDraweeView.setController(controller);
				}
				// Stores the array index using the view's own id as the tag key.
				simpleDraweeView.setTag(simpleDraweeView.getId(), pos);
				break;
			case 1:
				// Keeping the returned badges on the holder stops each rebind from attaching a new
				// badge to the same button.
				propertyHolder.coinBadge = updateRedDot(propertyHolder.coinBadge,
						propertyHolder.coinButton, "b_coin");
				propertyHolder.cashBadge = updateRedDot(propertyHolder.cashBadge,
						propertyHolder.moneyButton, "b_cash");
				// Listeners are set again on every bind; each one opens a fixed screen and reads
				// no row state.
				propertyHolder.moneyButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								startActivity(new Intent(
										PFPersonalCenterFragment.this,
										PFMoneyActivity.class));
							}
						});
				propertyHolder.coinButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								startActivity(new Intent(
										PFPersonalCenterFragment.this,
										PFInsertCoinActivity.class));
							}
						});
				propertyHolder.worksButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(
										PFWorksActivity
												.createActivity(
														PFPersonalCenterFragment.this,
														AccountInfoManager
																.sharedManager()
																.loginUserId(),
														AccountInfoManager
																.sharedManager()
																.loginUserNickname()));
								startActivity(intent);
							}
						});
				propertyHolder.ordersButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								startActivity(PFAllOrdersActivity.class);
							}
						});
				propertyHolder.leftCoin.setText(String
						.valueOf(AccountInfoManager.sharedManager()
								.userPropertyCoin()));
				// Two decimals, then the yuan sign. Example: 12.5 shows as 12.50元.
				String rmbStr = String.format("%.2f", AccountInfoManager.sharedManager().userPropertyRMB());
				propertyHolder.leftMoney.setText(rmbStr + "元");
				break;
			default:
				holder.title.setText(itemsString[pos]);
				// Subtitle text is made transparent by default, so a recycled row hides whatever
				// subtitle it last showed. Only entries 3, 5 and 6 set a visible color.
				holder.subTitle.setTextColor(Color.TRANSPARENT);
				holder.title.setTypeface(Typeface.DEFAULT);
				holder.title.setTextColor(getResources().getColor(
						R.color.black_deep));
				if (holder.icon != null)
					holder.icon.setImageDrawable(itemIcon.getDrawable(pos));
				// These cases are already-shifted array indices, so they name the same entries
				// whether or not the concert entry is hidden.
				switch (pos) {
				case 3:
					handleVIPTips(holder.subTitle);
					break;
				case 5:
					holder.subTitle.setTextColor(getResources().getColor(
							R.color.black_light));
					String string_official = getResources().getString(
							R.string.apply_sub_title);
					holder.subTitle.setText(string_official);
					break;
				case 6:
					holder.subTitle.setTextColor(getResources().getColor(
							R.color.black_light));
					String string_set = getResources().getString(
							R.string.setting_sub_title);
					// The settings subtitle is blanked once the account has a phone number.
					if (!TextUtils.isEmpty(AccountInfoManager
							.sharedManager().loginUserPhoneNum())) {
						string_set = "";
					}
					holder.subTitle.setText(string_set);
					break;
				default:
					break;
				}
				break;
			}
			return convertView;
		}

	}

	/**
	 * Same row layout and binding as PersonAdapter, but the titles and icons come from the teacher
	 * arrays, and the works button depends on the account's teacher flag.
	 */
	class TeacherAdapter extends BaseAdapter {

		String[] itemsString = getResources().getStringArray(
				R.array.teacher_item_string);
		TypedArray itemIcon = getResources().obtainTypedArray(
				R.array.teacher_item_icon);

		LayoutInflater mInflater = LayoutInflater
				.from(PFPersonalCenterFragment.this);

		public TeacherAdapter() {
			super();

		}

		private static final int TYPE_ICON = 2;

		@Override
		public int getCount() {
			return itemsString.length + (isshowConcert ? 0 : -1);
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			if (position < 0 || position > 1)
				return TYPE_ICON;
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			PersonItemHolder personItemHolder = null;
			IconItemHolder holder = null;
			PropertyHolder propertyHolder = null;
			int type = getItemViewType(position);
			// Same shift as in PersonAdapter, applied to the teacher arrays. Those arrays need the
			// same entry order for cases 3, 5 and 6 to land on the right rows.
			int pos = position + (isshowConcert ? 0 : 1);

			if (convertView != null && convertView.getTag() != null) {
				if (type == 0) {
					personItemHolder = (PersonItemHolder) convertView.getTag();
				} else if (type == 1) {
					propertyHolder = (PropertyHolder) convertView.getTag();
				} else {
					holder = (IconItemHolder) convertView.getTag();
				}
			} else {
				switch (type) {
				case 0:
					convertView = mInflater.inflate(
							R.layout.list_item_personal, null);
					personItemHolder = new PersonItemHolder();
					convertView.setTag(personItemHolder);
					personItemHolder.photo = (InstrumentedDraweeView) convertView
							.findViewById(R.id.photo);
					personItemHolder.title = (TextView) convertView
							.findViewById(R.id.title);
					personItemHolder.subTitle = (TextView) convertView
							.findViewById(R.id.subtitle);
					break;
				case 1:
					convertView = mInflater.inflate(
							R.layout.list_person_property, null);
					propertyHolder = new PropertyHolder();
					propertyHolder.moneyButton = (RelativeLayout) convertView
							.findViewById(R.id.money_button);
					propertyHolder.coinButton = (RelativeLayout) convertView
							.findViewById(R.id.coin_button);
					propertyHolder.leftCoin = (TextView) convertView
							.findViewById(R.id.left_coin);
					propertyHolder.leftMoney = (TextView) convertView
							.findViewById(R.id.left_money);
					propertyHolder.worksButton = (RelativeLayout) convertView
							.findViewById(R.id.works_button);
					propertyHolder.ordersButton = (RelativeLayout) convertView
							.findViewById(R.id.orders_button);
					convertView.setTag(propertyHolder);
					break;
				default:
					convertView = mInflater.inflate(
							R.layout.list_iconitem_personal, null);
					holder = new IconItemHolder();
					convertView.setTag(holder);
					holder.title = (TextView) convertView
							.findViewById(R.id.title);
					holder.subTitle = (TextView) convertView
							.findViewById(R.id.subtitle);
					holder.icon = (ImageView) convertView
							.findViewById(R.id.photo);
					break;
				}
			}

			switch (type) {
			case 0:
				personItemHolder.title.setTypeface(Typeface.DEFAULT_BOLD);
				personItemHolder.title.setTextColor(getResources().getColor(
						R.color.black_deep));
				personItemHolder.title.setText(AccountInfoManager
						.sharedManager().loginUserNickname());
				personItemHolder.photo.setVisibility(View.VISIBLE);
				InstrumentedDraweeView simpleDraweeView = personItemHolder.photo;
				if (simpleDraweeView.getController() == null) {
					int photoW = (int) getResources().getDimension(
							R.dimen.photo_vactor_size_normal);
					String url = PFInterface.imageAttachmentUrl(
							AccountInfoManager.sharedManager()
									.loginUserPortrait(), new PFInterface.Size(
									photoW, photoW));
					ImageRequest imageRequest = ImageRequestBuilder
							.newBuilderWithSource(Uri.parse(url)).build();
					PipelineDraweeControllerBuilder controllerBuilder = Fresco
							.newDraweeControllerBuilder()
							.setImageRequest(imageRequest)
							.setOldController(simpleDraweeView.getController());
					controllerBuilder.setControllerListener(simpleDraweeView
							.getListener());
					controllerBuilder.setAutoPlayAnimations(true);
					DraweeController controller = controllerBuilder.build();
					simpleDraweeView.setController(controller);
				}
				simpleDraweeView.setTag(simpleDraweeView.getId(), pos);

				break;
			case 1:
				propertyHolder.coinBadge = updateRedDot(propertyHolder.coinBadge,
						propertyHolder.coinButton, "b_coin");
				propertyHolder.cashBadge = updateRedDot(propertyHolder.cashBadge,
						propertyHolder.moneyButton, "b_cash");
				propertyHolder.moneyButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								startActivity(new Intent(
										PFPersonalCenterFragment.this,
										PFMoneyActivity.class));
							}
						});
				propertyHolder.coinButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
							    startActivity(new Intent(
										PFPersonalCenterFragment.this,
										PFInsertCoinActivity.class));
							}
						});
				propertyHolder.worksButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The screen is chosen by AccountInfoManager's own teacher flag,
								// not by this activity's static isTeacher field.
								if (AccountInfoManager.sharedManager()
										.isTeacher()) {
									Intent intent = new Intent();
									startActivity(PublishedActivity.class);

								} else {
									Intent intent = new Intent(
											PFWorksActivity
													.createActivity(
															PFPersonalCenterFragment.this,
															AccountInfoManager
																	.sharedManager()
																	.loginUserId(),
															AccountInfoManager
																	.sharedManager()
																	.loginUserNickname()));
									startActivity(intent);
								}

							}
						});
				propertyHolder.ordersButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								startActivity(PFAllOrdersActivity.class);
							}
						});
				propertyHolder.leftCoin.setText(String
						.valueOf(AccountInfoManager.sharedManager()
								.userPropertyCoin()));
				String rmbStr = String.format("%.2f", AccountInfoManager.sharedManager().userPropertyRMB());
				propertyHolder.leftMoney.setText(rmbStr + "元");
				break;
			default:
				holder.title.setText(itemsString[pos]);
				holder.subTitle.setTextColor(Color.TRANSPARENT);
				holder.title.setTypeface(Typeface.DEFAULT);
				holder.title.setTextColor(getResources().getColor(
						R.color.black_deep));
				if (holder.icon != null)
					holder.icon.setImageDrawable(itemIcon.getDrawable(pos));
				switch (pos) {
				case 3:
					handleVIPTips(holder.subTitle);
					break;
				case 5:
					holder.subTitle.setTextColor(getResources().getColor(
							R.color.black_light));
					String string_official = getString(R.string.apply_sub_title);

					holder.subTitle.setText(string_official);
					break;
				case 6:
					holder.subTitle.setTextColor(getResources().getColor(
							R.color.black_light));
					String string_set = getString(R.string.setting_sub_title);
					if (!TextUtils.isEmpty(AccountInfoManager
							.sharedManager().loginUserPhoneNum())) {
						string_set = "";
					}
					holder.subTitle.setText(string_set);
					break;
				default:
					break;
				}
				break;
			}
			return convertView;
		}
	}

	/**
	 * Views of the balances row, plus the badges created for it. The badges start null and are
	 * filled in by the first bind.
	 */
	static class PropertyHolder {
		public RelativeLayout moneyButton;
		public RelativeLayout coinButton;
		public RelativeLayout worksButton;
		public RelativeLayout ordersButton;
		public TextView leftCoin;
		public TextView leftMoney;
		public TextView worksCount;
		public BadgeView coinBadge;
		public BadgeView cashBadge;
	}

	static class PersonItemHolder {
		InstrumentedDraweeView photo;
		TextView title;
		TextView subTitle;
	}

	static class IconItemHolder {
		TextView title;
		TextView subTitle;
		ImageView icon;
	}
}
