/*
 * Shows a paged grid of one user's music works fetched from the server, and returns the id of a
 * tapped work to the calling activity as its result. onCreate reads the target user and share
 * flags from the launching intent. After a delay it starts the grid's refresh, which reaches
 * onPullDownToRefresh and sends the first request. Pull-up asks for the next page.
 * onRequestSuccess parses the "musics" array, replaces or appends to mPage.dataArray, and advances
 * the page cursor with the server's "time" value.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.extras.HeaderGridView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.model.MusicBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.MusicNewsAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFWorksActivity extends BaseActivity implements PFHeader.PFHeaderListener,
		AdapterView.OnItemClickListener,RoboSpiceInterface, PullToRefreshBase.OnRefreshListener2<HeaderGridView> {

	private static final String TAG = "PFWorksActivity";
	private static final String INTENT_PARAM_USERID ="userId";
	public final static String INTENT_PARAM_SHARE_WORK = "share_work";
	public final static String INTENT_PARAM_USERNAME = "nickname";
	public final static String INTENT_PARAM_SHARE_TOUSERID = "toUserId";

	private PFHeader mHeaderLayout;
	private PullToRefreshGridView mListView;
	private MusicNewsAdapter mAdapter;
	private PFPage<MusicBean> mPage;
	private int userId;
	private String userName;
	boolean isSelf = false;
	boolean isShare = false;
	private int toUserId=0;

	/**
	 * Builds the intent that opens this screen in share mode for userId's works, carrying the
	 * nickname and the receiving user's id as extras.
	 */
	static Intent createActivity(Context context,int userId,String nickname,int toUserId)
	{
		Intent intent = new Intent();
		intent.setClass(context, PFWorksActivity.class);		
		intent.putExtra(INTENT_PARAM_USERID, userId);
		intent.putExtra(INTENT_PARAM_USERNAME,nickname);
		intent.putExtra(INTENT_PARAM_SHARE_WORK,true);
		intent.putExtra(INTENT_PARAM_SHARE_TOUSERID,toUserId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		// Without the userId extra, userId stays 0 and the share fields keep their defaults.
		if(intent.hasExtra(INTENT_PARAM_USERID))
		{
			userId = intent.getIntExtra(INTENT_PARAM_USERID,0);
			userName = intent.getStringExtra(INTENT_PARAM_USERNAME);
			isShare = intent.getBooleanExtra(INTENT_PARAM_SHARE_WORK,false);
			if(isShare)
			{
				toUserId = intent.getIntExtra(INTENT_PARAM_SHARE_TOUSERID,0);
			}
		}
		// isSelf is true only when the listed user is the logged-in account.
		isSelf = userId == AccountInfoManager.sharedManager().loginUserId();

		setContentView(R.layout.activity_personal_works);
		// mPage must exist before initEvents schedules the first load, because loadContacts reads
		// its page, size and time.
		mPage = new PFPage<MusicBean>();

		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("作品列表","");
		mHeaderLayout.setListener(this);
		mListView = (PullToRefreshGridView) findViewById(R.id.chatlist_listview);
	}

	@Override
	protected void initEvents() {
		mAdapter = new MusicNewsAdapter(this,null);
		mListView.setAdapter(mAdapter);
		mListView.getRefreshableView().setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);

		// The first load is started by setRefreshing, which shows the spinner and lets the library
		// call the refresh listener, so the first request also goes through onPullDownToRefresh.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setRefreshing();
			}
		}, AppConstants.LIST_DELAY_LOAD_TIME);
		Log.i(TAG, "initEvents");
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
	}

	private void loadContacts()
	{
		// The request asks for mPage.page + 1, so mPage.page counts pages already loaded;
		// mPage.time is sent along with the page number.
		String url = PFInterface.personalMusicListUrl(
				userId,
				AccountInfoManager.sharedManager().loginUserId(), mPage.page + 1,mPage.size,mPage.time);
		// The "freshRequestTag" tag is what onRequestSuccess matches before treating a response as
		// a works list.
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this,url,
				74, "freshRequestTag",
				0,this));
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		Log.i(TAG, "click at:" + position);

		// The adapter item at the tapped position is a MusicBean; its numeric id is sent back as a
		// string.
		MusicBean musicBean = (MusicBean)adapterView.getItemAtPosition(position);
		shareWorkToFriend(musicBean.id+"");
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance requestInstance, String response,
			String url) {
		Log.i(TAG, "size = " + url);
		Log.i(TAG, "size = " + response);
		try {
			JSONObject reJb = new JSONObject(response);
			// optInt yields 0 when errorCode is absent, so a response without it is handled as a
			// success.
			int errorCode = reJb.optInt("errorCode");
			if (errorCode == 0) {
				if(requestInstance.getTag().equalsIgnoreCase("freshRequestTag"))
				{
					ArrayList<MusicBean> listdata = null;
					Gson gson = new Gson();
					// A missing or null "musics" field leaves the page untouched, but the adapter
					// is still refreshed with the current data.
					if (!reJb.isNull("musics")) {
						JSONArray array = reJb.optJSONArray("musics");
						listdata = gson.fromJson(array.toString(), new TypeToken<List<MusicBean>>() {}.getType());
						// A precached response fills the list only when nothing is loaded yet, and
						// it never calls step. A later network response for the same page
						// therefore still sees the same cursor.
						if(requestInstance.isPreCache())
						{
							if(mPage.isEmpty())
							{
								mPage.dataArray = listdata;
							}
						}
						else
						{
							// Page 0 marks a first load, so the result replaces the list; on any
							// later page it is appended.
							if(mPage.page == 0)
							{
								mPage.dataArray = listdata;
							}
							else
							{
								mPage.dataArray.addAll(listdata);
							}
							// step runs only when items arrived, so an empty page leaves the
							// cursor as it is and the next pull-up requests the same page again.
							if(listdata.size()>0)
							{
								mPage.step(reJb.optLong("time"));
							}
						}
					}
					mAdapter.notifyDataSetChanged(mPage.dataArray);
				}
				
			} else {
				Log.i(TAG, "errorDetail");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Precached responses leave the spinner running; the later non-precache response, or
		// onRequestFailed, closes it.
		if(!requestInstance.isPreCache())
		{
			mListView.onRefreshComplete();
		}
		
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance requestInstance, String url) {
		mListView.onRefreshComplete();
		Log.i(TAG, "errorDetail" + url);
	}

	@Override
	public void onPullDownToRefresh(
			PullToRefreshBase<HeaderGridView> refreshView) {
		// Pull-down calls mPage.fresh() before loading, while pull-up keeps the current cursor and
		// appends the next page.
		mPage.fresh();
		loadContacts();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
		loadContacts();
	}

	/**
	 * Hands the chosen id back under "share_music_id" with RESULT_OK and closes the screen.
	 */
	private void shareWorkToFriend(String id)
	{
		Intent intent = new Intent();
		intent.putExtra("share_music_id", id);
		setResult(RESULT_OK, intent);
		this.finish();
	}
}
