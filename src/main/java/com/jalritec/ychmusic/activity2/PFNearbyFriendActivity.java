/*
 * Shows a pull-to-refresh list of users or teachers, filtered by a search query and by the popup's
 * gender, nearby and teachers-only settings. onCreate reads optional coordinates from the intent,
 * restores the cached page, builds the popup, and then wires the views and events. Each reload,
 * whether from start-up, search or the popup submit, replaces mPage and calls setRefreshing. That
 * reaches onPullDownToRefresh and then loadContacts, which sends a GET request for the next page.
 * onRequestSuccess parses the "users" or "teachers" array into Beans, replaces or appends them in
 * mPage, saves the cache and notifies the adapter. mPage is the shared state read by the adapter,
 * the item click handler and the URL builder.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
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
import com.jalritec.common.ContactsCompletionView;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.popupwindow.NearByPopupWindow;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.BasePopupWindow;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the listener for item clicks, request results, both refresh directions,
 * the popup submit and the header buttons.
 */
public class PFNearbyFriendActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		RoboSpiceInterface, PullToRefreshBase.OnRefreshListener2<ListView>,BasePopupWindow.onSubmitClickListener,PFHeader.PFHeaderListener {
	/**
	 * Also passed as the key to loadCache and saveCache, so logging and the cached page share this
	 * name.
	 */
	private static final String TAG = "PFNearbyFriendFragment";

	/**
	 * Optional nested teacher record; when present, its teach_tags is shown in preference to
	 * Bean.teach_tags.
	 */
	public static class TeacherBean {
		public String phone;
		public String teach_tags;// 老师标签
	}

	/**
	 * Filled by Gson from the "users" or "teachers" arrays, so field names must match the JSON
	 * keys. getView calls equals on call_price and gender, so those two are expected to be
	 * non-null.
	 */
	public static class Bean {
		public String id;
		public String description;
		public String tags;
		public String gender;
		public String nickname;
		public String portrait;
		public String birthday;
		public String teach_tags;// 老师标签
		public String user_id;
		public String call_price;
		public String super_vip;
		public TeacherBean teacher;
	}

	private PullToRefreshListView mListView;
	private ContactsAdapter mAdapter;
	/**
	 * Replaced with a new PFPage to reset the list; dataArray, page, size and time are all read
	 * from it.
	 */
	private PFPage<Bean> mPage;

	/**
	 * Zero means not supplied by the intent; loadContacts then falls back to the device
	 * coordinates.
	 */
	private float mLan;
	private float mLon;

	public View mEmpty;

	private PFHeader mHeaderLayout;
	private SearchView mSearchView;
	private NearByPopupWindow mPopupWindow;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pfnearby_friend);
		Intent mintent = getIntent();
		 // Both extras must be present; if only one is sent, neither is read and both stay 0.
		 if (mintent.hasExtra("lan") &&mintent.hasExtra("lon")) {
			 mLan = mintent.getFloatExtra("lan", 0);
			 mLon = mintent.getFloatExtra("lon", 0);
	
		 }
		mPage = new PFPage<Bean>();
		// Restores the list saved under TAG so rows can show before the network answers.
		mPage.loadCache(new TypeToken<ArrayList<Bean>>() {
		}.getType(), TAG);
		// Created before initEvents because the delayed first refresh reaches loadContacts, which
		// reads the popup's filters.
		mPopupWindow=new NearByPopupWindow(this);	
		mPopupWindow.setOnSubmitClickListener(this);
		initViews();
		initEvents();
		
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setText("筛选");
		mHeaderLayout.setDefaultTitle("乐友", "");

		mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
		// BOTH routes a pull-down to onPullDownToRefresh and a pull-up to onPullUpToRefresh for
		// the next page.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);

		mEmpty = findViewById(R.id.chatlist_emptyview);

		mSearchView = new SearchView(this);
		android.widget.AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.dp_40));
		mSearchView.setLayoutParams(params);
		mSearchView.setBackgroundResource(R.drawable.bg_pinglun_hd);
		// As a list header it shifts item positions by one, which onItemClick compensates for.
		mListView.getRefreshableView().addHeaderView(mSearchView);

		mSearchView.setIconifiedByDefault(false);
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				// Submit drops the current list, cancels queued requests, and then triggers a
				// pull-down refresh that reads the new query in loadContacts.
				mPage = new PFPage<Bean>();
				mAdapter.notifyDataSetChanged();
				clearNetworkTask();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mListView.setRefreshing();
					}
				}, AppConstants.LIST_DELAY_LOAD_TIME);
				// Returning false lets SearchView carry out its default submit handling.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String s) {

				// Typing alone never queries; only clearing the text reloads the unfiltered list.
				// Unlike submit, this path does not call clearNetworkTask.
				if (TextUtils.isEmpty(s)) {
					mPage = new PFPage<Bean>();
					mAdapter.notifyDataSetChanged();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mListView.setRefreshing();
						}
					}, AppConstants.LIST_DELAY_LOAD_TIME);
				}
				return false;
			}
		});
		styleSearchIcon();
	}

	private void styleSearchIcon() {

		// These are platform ids inside SearchView, so they are resolved by name at runtime rather
		// than through R.
		int searchPlateId = mSearchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
		View searchPlate = (View) mSearchView.findViewById(searchPlateId);
		searchPlate.setBackgroundResource(R.drawable.selector_commen_input);

		int searchHintId = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		EditText searchText = (EditText) mSearchView.findViewById(searchHintId);
		((LinearLayout.LayoutParams) searchText.getLayoutParams()).height = LinearLayout.LayoutParams.WRAP_CONTENT;
		float textsize = getResources().getDimensionPixelSize(R.dimen.list_text_small_size);
		searchText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		searchText.setTextColor(getResources().getColor(R.color.black_light));
		searchText.setGravity(Gravity.CENTER_VERTICAL);
		// The first space is covered by the image span set below, and the second leaves a gap
		// before the text.
		SpannableString string=new SpannableString("  搜索乐友昵称 或 “钢琴”、“古筝”试试");
		Drawable d = getResources().getDrawable(R.drawable.ico_sousuo_hd);
		// The icon is a square of 1.3 times the text size; for example, 14px text gives (int) 18.2
		// = 18px.
		d.setBounds(0, 0, (int) (1.3F * textsize), (int) (1.3F * textsize));
		ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
		string.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		searchText.setHint(string);
		int searchIconId = mSearchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
		ImageView searchHintIcon = (ImageView) mSearchView.findViewById(searchIconId);
		// Zero size hides the built-in magnifier, since the hint carries its own icon.
		searchHintIcon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

	}

	
	class ContactsItemHolder {
		InstrumentedDraweeView photo;
		TextView name;
		EmojiTextView about;
		ImageView priceIcon;
		ContactsCompletionView tag;
		TextView old;
		ImageView genderIcon;
		ImageView teacherIcon;
	}

	class ContactsAdapter extends BaseAdapter {
		String[] itemsString = getResources().getStringArray(R.array.setting_item_string);
		LayoutInflater mInflater = (LayoutInflater) LayoutInflater.from(getApplicationContext());

		public int getCount() {
			return mPage.dataArray.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ContactsItemHolder holder = null;
			// A view is reused only when it already carries a holder tag; otherwise a new row is
			// inflated and tagged.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ContactsItemHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.list_item_contact, null);
				holder = new ContactsItemHolder();
				convertView.setTag(holder);
			}

			holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.about = (EmojiTextView) convertView.findViewById(R.id.about);
			holder.priceIcon = (ImageView) convertView.findViewById(R.id.price);
			holder.tag = (ContactsCompletionView) convertView.findViewById(R.id.tag);
			holder.old = (TextView) convertView.findViewById(R.id.age);
			holder.genderIcon = (ImageView) convertView.findViewById(R.id.gender);
			holder.teacherIcon = (ImageView) convertView.findViewById(R.id.teacher);

			Bean data = mPage.dataArray.get(position);
			holder.name.setText(data.nickname);
			holder.about.setText(data.description);
			// Any price other than exactly "0" shows the icon; INVISIBLE keeps its space so rows
			// stay aligned.
			holder.priceIcon.setVisibility(data.call_price.equals("0") ? View.INVISIBLE : View.VISIBLE);

			// A row counts as a teacher when user_id is non-empty or a teacher object exists. For
			// example, user_id "12" with teacher null uses the teacher layout with
			// Bean.teach_tags.
			boolean isteacher = !TextUtils.isEmpty(data.user_id) || data.teacher != null;

			if (isteacher) {
				if (data.teacher != null) {
					holder.tag.setTagViewLayoutRes(R.layout.contact_token_teacher);
					holder.tag.setString(data.teacher.teach_tags, " ");
				} else {
					holder.tag.setTagViewLayoutRes(R.layout.contact_token_teacher);
					holder.tag.setString(data.teach_tags, " ");
				}
			} else {
				holder.tag.setTagViewLayoutRes(R.layout.contact_token);
				holder.tag.setString(data.tags, " ");
			}

			holder.teacherIcon.setVisibility(isteacher ? View.VISIBLE : View.GONE);
			// The tag view only displays tokens, so it is kept from taking focus or clicks away
			// from the row.
			holder.tag.setFocusable(false);
			holder.tag.setFocusableInTouchMode(false);
			holder.tag.setEnabled(false);
			holder.tag.setClickable(false);
			// The age is derived from the birthday string and suffixed with the same unit
			// character.
			holder.old.setText(PFDateFormat.getAge(data.birthday) + "岁");
			// Only "0" selects the girl icon; any other value shows the boy icon.
			holder.genderIcon.setImageResource(data.gender.equals("0") ? R.drawable.pic_girl_hd : R.drawable.pic_boy_hd);
			{

				InstrumentedDraweeView draweeView = holder.photo;

				int photoW = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
				// Requests the portrait scaled to a square of the photo dimension.
				String url = PFInterface.imageAttachmentUrl(data.portrait, new PFInterface.Size(photoW, photoW));
				ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build();
				// Passing the old controller lets a recycled row reuse it, and autoplay starts
				// animated portraits.
				DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest)
						.setOldController(draweeView.getController()).setControllerListener(draweeView.getListener())
						.setAutoPlayAnimations(true).build();
				draweeView.setController(controller);
			}
			return convertView;
		}
	}

	@Override
	protected void initEvents() {
		mAdapter = new ContactsAdapter();
		mListView.setAdapter(mAdapter);
		mListView.getRefreshableView().setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);
		mHeaderLayout.setListener(this);

		// The first load starts 300 ms after setup, through setRefreshing and the pull-down
		// callback.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				mListView.setRefreshing();
			}
		}, 300);
		Log.i(TAG, "initEvents");
	}

	private void loadContacts() {

		boolean arround = mPopupWindow.isArround();
		boolean  teacher=mPopupWindow.onlyTeacher();
		double lan = 0;
		double lon = 0;
		// Device coordinates are stored as strings; an empty value leaves 0.
		if (!TextUtils.isEmpty(AccountInfoManager.sharedManager().getDeviceLan())) {
			lan = Double.valueOf(AccountInfoManager.sharedManager().getDeviceLan());
		}
		if (!TextUtils.isEmpty(AccountInfoManager.sharedManager().getDeviceLon())) {
			lon = Double.valueOf(AccountInfoManager.sharedManager().getDeviceLon());
		}

		// Non-zero intent coordinates override the device ones, each axis separately.
		if (mLan != 0) {
			lan = mLan;
		}
		if (mLon != 0) {
			lon = mLon;
		}
		// Longitude is passed before latitude. When the nearby filter is off, both are sent as 0.
		// The page sent is mPage.page + 1, so a page of 0 requests page 1.
		String url = "";
		if(teacher){
		   url = PFInterface.exploreTeachersUrl(mPage.page + 1, mPage.size, mPage.time, mPopupWindow.getGender(),
						mSearchView.getQuery().toString().trim(),arround?lon:0,arround?lan:0);
		}else{
			   url = PFInterface.exploreUsersUrl(mPage.page + 1, mPage.size, mPage.time, mPopupWindow.getGender(),
						mSearchView.getQuery().toString().trim(),arround?lon:0,arround?lan:0);
		}
		
		
		// The "freshRequestTag" tag is what onRequestSuccess checks before handling a response.
		// The search submit cancels pending requests through clearNetworkTask.
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
	}

	
	@Override
	public void onClick() {
		mPage = new PFPage<Bean>();
		mAdapter.notifyDataSetChanged();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setRefreshing();
			}
		}, 300);

	}
	@Override
	public void onLeftClicked() {
    finish();		
	}
	@Override
	public void onRightClicked() {
		showPop();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.i(TAG, "click at:" + position);
		// skip the pull-to-refresh header and the search header
		Bean data = mPage.dataArray.get(position - 1 - 1);
		
		// Uses user_id when it is non-empty, otherwise id, and Integer.valueOf requires it to be
		// numeric. For example, user_id "" and id "57" opens profile 57.
		Intent intent = PersonalInfoActivity.createActivity(
				PFNearbyFriendActivity.this,
				(Integer.valueOf(!TextUtils.isEmpty(data.user_id)?data.user_id : data.id)),
				data.nickname);
		
		startActivity(intent);
	}

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request, final String msg, final String url) {

		// All parsing, list changes and view updates run on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "size = " + url);
				Log.i(TAG, "size = " + msg);
				try {
					JSONObject jsonObject = new JSONObject(msg);// 解析json

					// optInt gives 0 when the key is missing, so such a response is treated as
					// success.
					int errorCode = jsonObject.optInt("errorCode");
					if (errorCode == 0) {
						String tag = request.getTag();

						// Responses with any other tag are ignored apart from the refresh and
						// empty-view handling below.
						if (tag.equalsIgnoreCase("freshRequestTag")) {
							Gson gson = new Gson();
							// When both arrays are present, "users" wins and "teachers" is
							// ignored.
							if (!jsonObject.isNull("users")) {
								JSONArray jsonArray = jsonObject.optJSONArray("users");
								ArrayList<Bean> result = gson.fromJson(jsonArray.toString(), new TypeToken<List<Bean>>() {
								}.getType());
								// A pre-cache result only fills an empty page and never overwrites
								// data that is already loaded.
								if (request.isPreCache()) {
									if (mPage.isEmpty()) {
										mPage.dataArray = result;
									}
								} else {
									// Page 0 replaces the list; a later page is appended after the
									// rows already shown.
									if (mPage.page == 0) {
										mPage.dataArray = result;
									} else {
										mPage.dataArray.addAll(result);
									}

									if (!mPage.dataArray.isEmpty()) {
										Bean obj = mPage.dataArray.get(0);
										Log.i(TAG, "size = " + mPage.dataArray.size() + obj.birthday + obj.gender + obj.nickname);
									}

									// The page is stepped, with the server time, only when rows
									// arrived, so an empty result leaves the page unchanged and
									// the next pull-up asks for it again.
									if (result.size() > 0) {
										mPage.step(jsonObject.optLong("time"));
									}
								}
							} else if (!jsonObject.isNull("teachers")) {
								JSONArray jsonArray = jsonObject.optJSONArray("teachers");
								ArrayList<Bean> result = gson.fromJson(jsonArray.toString(), new TypeToken<List<Bean>>() {
								}.getType());
								if (request.isPreCache()) {
									if (mPage.isEmpty()) {
										mPage.dataArray = result;
									}
								} else {
									if (mPage.page == 0) {
										mPage.dataArray = result;
									} else {
										mPage.dataArray.addAll(result);
									}

									if (!mPage.dataArray.isEmpty()) {
										Bean obj = mPage.dataArray.get(0);
										Log.i(TAG, "size = " + mPage.dataArray.size() + obj.birthday + obj.gender + obj.nickname);
									}

									if (result.size() > 0) {
										mPage.step(jsonObject.optLong("time"));
									}
								}
							}
							// Runs even when neither array is present, saving and redrawing the
							// current page as it is.
							mPage.saveCache(TAG);
							mAdapter.notifyDataSetChanged();
						}
					} else {
						Log.i(TAG, "errorDetail");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Only non-pre-cache responses end the refresh indicator.
				if (!request.isPreCache())
					mListView.onRefreshComplete();

				// The empty view is updated after every response, including one that failed to
				// parse.
				mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// On failure the current rows are kept; only the indicator and the empty view are
				// updated.
				mListView.onRefreshComplete();
				Log.i(TAG, "errorDetail");
				mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// fresh is applied before the load; pull-up skips it and continues from mPage.page + 1.
		mPage.fresh();
		loadContacts();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadContacts();
	}

	public void showPop() {
		// The popup's location is refreshed before it is shown, anchored to the list.
		freshPopWithLocation();
		mPopupWindow.showViewTopCenter(mListView);
	}
	public void freshPopWithLocation(){
		mPopupWindow.freshLocation();
	}
}
