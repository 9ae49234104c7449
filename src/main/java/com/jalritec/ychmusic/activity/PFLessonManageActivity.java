/*
 * Shows the signed-in teacher's lessons in a pull-to-refresh swipe list, with a header row for
 * adding a lesson and setting the teaching location. Pages load through loadContacts using the
 * shared mPage cursor: pulling down resets it, pulling up fetches the next page, and the broadcast
 * receivers replace it and reload. Swiping a row offers editing or deletion, and each request's
 * tag tells onRequestSuccess whether a reply is a page of lessons with teacher details or a delete
 * carrying the row position. A picked location is shown in the header and posted with its own
 * callback.
 */
package com.jalritec.ychmusic.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFLessonManageActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener, RoboSpiceInterface, PullToRefreshBase.OnRefreshListener2<SwipeMenuListView>{

	private static final String TAG = "PFLessonsActivity";
	private PFHeader mHeaderLayout;
	private PullToRefreshMenuListView mListView;
	public View mEmpty;

	public View button;
	
	private ContactsAdapter mAdapter;
	/**
	 * Signed-in user id, read once in onCreate and used by every lesson page request.
	 */
	private int userId = 0;

	/**
	 * Paging cursor and the rows the adapter reads; the receivers replace it with a fresh object,
	 * so code reads it through this field each time.
	 */
	private PFPage<Bean> mPage;

	public View locationButton;
	public TextView locationText;
	
	/**
	 * Lesson record that Gson fills from the "courses" array by field name and that travels to the
	 * edit screen as a Parcelable. writeToParcel and the Parcel constructor must keep the same
	 * order (id, title, content, price, create_time) or values land in the wrong fields.
	 */
	public static class Bean implements Parcelable {
		public String id;
		public String title;
		public String content;
		public String price;
		public String create_time;
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(id);
			dest.writeString(title);
			dest.writeString(content);
			dest.writeString(price);
			dest.writeString(create_time);
		}
		
		public Bean(){
			
		}
		
		private Bean(Parcel in) {
			id = in.readString();
			title = in.readString();
			content = in.readString();
			price = in.readString();
			create_time = in.readString();
		}

		public static final Parcelable.Creator<Bean> CREATOR = new Parcelable.Creator<Bean>() {

			@Override
			public Bean createFromParcel(Parcel source) {
				return new Bean(source);
			}

			@Override
			public Bean[] newArray(int size) {
				return new Bean[size];
			}
		};
	}

	public class Teacher {
		public String address;
		public String latitude;
		public String longitude;
		public String phone;
		public String teach_tags;
		public String user_id;

		public String schedule;
	}

	/**
	 * Teacher details from the last page reply, handed to the schedule editor by the right header
	 * button; null until a reply with a "teacher" object arrives.
	 */
	private PersonalInfoActivity.Teacher mTeacher = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPage = new PFPage<Bean>();
		
		getIntent();
		userId = AccountInfoManager.sharedManager().loginUserId();
		setContentView(R.layout.activity_pflesson_manage);
		
		initViews();
		initEvents();
	}
	
	/**
	 * Converts density-independent pixels to pixels for the current screen, e.g. 90 dp becomes 180
	 * px at a density of 2.0.
	 */
	private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
	
	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		
		mHeaderLayout.getmRightBtn().setText("课表设置");
		mHeaderLayout.setDefaultTitle("课程列表", "");
		mEmpty = findViewById(R.id.chatlist_emptyview);
		mListView = (PullToRefreshMenuListView) findViewById(R.id.chatlist_listview);
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		View head = getLayoutInflater().inflate(R.layout.common_lesson_add_head,
				null);
		
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		head.setLayoutParams(params);

		// The add and location header sits above the lesson rows, which is why onItemClick shifts
		// the clicked position.
		mListView.getRefreshableView().addHeaderView(head);
		
		button = head.findViewById(R.id.btn_add);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PFLessonManageActivity.this.startActivity(PFLessonAddActivity.class);
			}
		});
		
		// Builds two swipe items per row; their order sets the index seen by the menu click
		// listener, 0 for the grey item and 1 for the delete icon.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "open" item
                SwipeMenuItem openItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                openItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9,
                        0xCE)));
                // set item width
                openItem.setWidth(dp2px(90));
                // set item title
                openItem.setTitle("打开");
                // set item title fontsize
                openItem.setTitleSize(18);
                // set item title font color
                openItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(openItem);

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(dp2px(90));
                // set a icon
                deleteItem.setIcon(R.drawable.ic_delete);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        mListView.getRefreshableView().setMenuCreator(creator);
        
        // listen for menu item click events
        mListView.getRefreshableView().setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                Bean data = mPage.dataArray.get(position);
                
                // Index 0 opens the editor for this lesson. Index 1 sends a delete whose row
                // position travels as the request tag.
                switch (index) {
                case 0:
                	startActivity(PFLessonEditActivity.createActivity(PFLessonManageActivity.this, data));
                    break;
                case 1:
                	deleteLesson(Integer.valueOf(data.id) , position);
                    break;
                }
                // In the swipe-menu library, returning false lets the open menu close after the
                // click.
                return false;
            }
        });
        
        locationButton = head.findViewById(R.id.set_location);
        locationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picked location comes back through onActivityResult under
				// REQUEST_SEARCH_LOCATION.
				startActivityForResult(new Intent(PFLessonManageActivity.this, PFChoseLocationActivity.class), REQUEST_SEARCH_LOCATION);
			}
		});
        
        locationText = (TextView)locationButton.findViewById(R.id.location_text);
        
	}

	@Override
	protected void initEvents() {
		mHeaderLayout.setListener(this);
		mAdapter = new ContactsAdapter();
		mListView.setAdapter(mAdapter);

		mListView.getRefreshableView().setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);
		
		mLessonReceiver = new LessonReceiver();
		// Both receivers are registered here and released in onDestroy; NOTIFICATION_COURSE_ADD is
		// what the edit screen broadcasts after a successful save.
		registerReceiver(mLessonReceiver, new IntentFilter("NOTIFICATION_COURSE_ADD"));
		
		mTeacherReceiver = new TeacherReceiver();
		registerReceiver(mTeacherReceiver, new IntentFilter("NOTIFICATION_COURSE_MODIFY"));
		
		// Triggers the first load by putting the list into its refreshing state after
		// AppConstants.LIST_DELAY_LOAD_TIME, so the initial page arrives through the same refresh
		// callbacks as a pull.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setRefreshing();
			}
		}, AppConstants.LIST_DELAY_LOAD_TIME.intValue());
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mLessonReceiver);
		unregisterReceiver(mTeacherReceiver);
		super.onDestroy();
	}

	LessonReceiver mLessonReceiver;
	class LessonReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Drops the current cursor and every loaded row, then reloads with a fresh cursor.
			mPage = new PFPage<PFLessonManageActivity.Bean>();
			loadContacts();
		}
	}
	
	TeacherReceiver mTeacherReceiver;
	class TeacherReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			mPage = new PFPage<PFLessonManageActivity.Bean>();
			loadContacts();
		}
	}
	
	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {

	    startActivity(PFScheduleEditActivity.createActivity(this, mTeacher));

	}

	private void loadContacts() {
		// Requests the page after mPage.page along with mPage.size and mPage.time. The fixed tag
		// "freshRequestTag" marks the reply as a page load for both result handlers.
		String url = PFInterface.teacherCourses(userId, mPage.page+1, mPage.size, mPage.time);
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this,
				url, 74, "freshRequestTag",
				0, this));
	}
	
	private void deleteLesson(int lessonid, int position){
		String url = PFInterface.courseDestroy(lessonid);
		// The tag is the row position as text, e.g. "3", which onRequestSuccess parses back to
		// remove row 3 from mPage.dataArray.
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this,
				url, false, position+"",
				0, this));
	}

	class ContactsItemHolder {
		EmojiTextView name;
		EmojiTextView about;
		TextView price;
	}

	class ContactsAdapter extends BaseAdapter {

		LayoutInflater mInflater;

		public ContactsAdapter() {
			mInflater = LayoutInflater
					.from(PFLessonManageActivity.this.getApplicationContext());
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
			ContactsItemHolder holder = null;
			// Reuses the holder stored on a recycled row, but still looks up its views again on
			// every call.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ContactsItemHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(
						R.layout.list_item_lesson, null);
				holder = new ContactsItemHolder();
				convertView.setTag(holder);
			}

			holder.name = (EmojiTextView) convertView.findViewById(R.id.name);
			holder.about = (EmojiTextView) convertView.findViewById(R.id.about);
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
		// Subtracts two rows that sit ahead of the first lesson, one of them the add and location
		// header from initViews, e.g. a tap on list position 2 opens lesson 0.
		position = position -1-1;
		Bean data = mPage.dataArray.get(position);
		startActivity(PFLessonEditActivity.createActivity(this, data));

	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, final String content,
			final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Log.i(TAG, "size = " + url);
				Log.i(TAG, "size = " + content);

				try {
					final JSONObject jsonObject = new JSONObject(content);

					int errorCode = jsonObject.optInt("errorCode");
					if (errorCode == 0) {
						
						// The tag tells page loads apart from deletes, whose tag is the row
						// position.
						if(request.getTag().equalsIgnoreCase("freshRequestTag"))
						{
						
						Gson gson = new Gson();
						if (!jsonObject.isNull("courses")) {
							ArrayList<Bean> array = (ArrayList<Bean>) gson
									.fromJson(jsonObject.optJSONArray("courses")
											.toString(),
											new TypeToken<List<Bean>>() {
											}.getType());
							
							// A cached reply only fills an empty page, so it never overwrites rows
							// already loaded from the network, and it does not advance the cursor.
							if (request.isPreCache()) {

								if (mPage.isEmpty()) {
									mPage.dataArray = array;
									mAdapter.notifyDataSetChanged();
								}

							} else {
								// Page 0 replaces the rows, as after a pull-down; later pages are
								// appended.
								if (mPage.page == 0) {
									mPage.dataArray = array;
								} else {
									mPage.dataArray.addAll(array);
								}

								// The cursor advances only when rows came back, using the server's
								// time value, so after an empty page the next pull-up asks for the
								// same page again.
								if (array.size() > 0){
									mPage.step(jsonObject.optLong("time"));
								}
							}
						}
						
						// Teacher details are read only on page loads; a non-null address fills
						// the location label.
						if (!jsonObject.isNull("teacher")) {
							mTeacher = (PersonalInfoActivity.Teacher)gson.fromJson(jsonObject
									.optJSONObject("teacher").toString(),
									new TypeToken<PersonalInfoActivity.Teacher>() {
									}.getType());
							if(mTeacher.address != null)
								locationText.setText(mTeacher.address);
						}

						mAdapter.notifyDataSetChanged();
						} else {
							showCustomToast("删除课程成功");
							// Removes the row whose position was sent as the delete request's tag.
							int postion = Integer.valueOf(request.getTag());
							mPage.dataArray.remove(postion);
							mAdapter.notifyDataSetChanged();
						}
						//end freshRequestTag

					} else {

						Log.i(TAG, "errorDetail");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Only network replies end the refresh animation; cached replies leave it running
				// until the network reply arrives.
				if(!request.isPreCache()){
					mListView.onRefreshComplete();
				}
				// Shows the empty view whenever no lessons remain, including after a reply that
				// failed to parse.
				mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE
						: View.GONE);

			}
		});

	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String url) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				mListView.onRefreshComplete();
				Log.i(TAG, "errorDetail");
				// A failed page load only updates the empty view; any other tag means a failed
				// delete.
				if(request.getTag().equalsIgnoreCase("freshRequestTag"))
				{
					mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE
						: View.GONE);
				} else {
					showCustomToast("删除课程失败");
				}

			}
		});

	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
		// Calls fresh on the cursor before loading; onRequestSuccess replaces the rows when
		// mPage.page is 0 and appends otherwise.
		mPage.fresh();
		loadContacts();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
		loadContacts();
	}
	
	private int REQUEST_SEARCH_LOCATION = 1;

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles only a successful return from the location picker; lon and lat default to 0 when
        // the result leaves them out.
        if (Activity.RESULT_OK == resultCode && requestCode == REQUEST_SEARCH_LOCATION) {
            String loc = data.getStringExtra("location");
            locationText.setText(loc);
            float lon = data.getFloatExtra("lon", 0);
            float lat = data.getFloatExtra("lat", 0);
            String city = data.getStringExtra("city");
            saveLessonLocation(loc, lon, lat, city);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private float mLon = 0;
    private float mLat = 0;
    
    private void saveLessonLocation(String location, float lon, float lat,
			String city) {
    	String url = PFInterface.teacherModifyLocationUrl();

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userId", AccountInfoManager.sharedManager()
					.loginUserId());
			jsonObject.put("longitude", lon);
			jsonObject.put("latitude", lat);
			jsonObject.put("address", location);
			jsonObject.put("city", city);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String data = jsonObject.toString();

		Log.i(TAG, "data = " + data);

		// Uses its own callback instead of this activity, so the reply never reaches the tag-based
		// lesson handlers and only shows a toast.
		putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,
				url, data, "", new RoboSpiceInterface() {
					@Override
					public void onRequestSuccess(RoboSpiceInstance request,
							final String content, final String url) {

						Log.i(TAG, "size = " + url);
						Log.i(TAG, "size = " + content);

						try {
							JSONObject jsonObject = new JSONObject(content);

							int errorCode = jsonObject.optInt("errorCode");
							if (errorCode == 0) {
								showCustomToast("地址保存成功");
							} else {

								Log.i(TAG, "errorDetail");
								showCustomToast("地址保存错误，请检查网络");
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onRequestFailed(RoboSpiceInstance request,
							String url) {
						showCustomToast("地址保存错误，请检查网络");

					}
				}));
	}
}
