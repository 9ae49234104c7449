/*
 * Lets the user search topics and returns the chosen topic's id and name to the caller as the
 * activity result. Each text change shows a provisional "新" entry for the typed text, stores it in
 * mKeyWord and schedules a SearchTipThread on the executor. After 500 ms the task searches only if
 * mKeyWord still equals its text, posting to MyHandler, which calls search. search sends a
 * location-aware GET request, and onRequestSuccess parses the JSON into updateList, which rebuilds
 * the adapter's rows. Pull-to-refresh also calls search with the current keyword.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.location.BaiduLBSManager;
import com.jalritec.model.TopicSearchBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.BaseRecyclerAdapter;
import com.jalritec.ychmusic.adapter.BaseRecyclerViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PFTopicSearchActivity extends BaseActivity implements OnItemClickListener, RoboSpiceInterface{

	private AutoLoadMoreRecyclerView mRecyclerView;
	private BaseRecyclerAdapter<TopicSearchBean.TopicSearchData> mAdapter;
	private AutoSwipeRefreshLayout swipeRefresh;

	private SearchView searchView;
	private InputMethodManager inputMethodManager;
	private String currentSearchTip;
	private MyHandler handler;
	/**
	 * Runs the delayed search-tip tasks; onDestroy calls shutdownNow so pending searches are
	 * cancelled once the activity is gone.
	 */
	private ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(10);
	
	/**
	 * Latest query text, or "" once the field is cleared; SearchTipThread compares against it, and
	 * updateList uses it to add the provisional entry.
	 */
	private String mKeyWord = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_search);
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		handler = new MyHandler();
		initSearchView();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		initViews();
		initEvents();
		overridePendingTransition(R.anim.abc_grow_fade_in_from_bottom,R.anim.hold);
	}

	private void initSearchView() {
		searchView  =(SearchView) findViewById(R.id.search_view);
		searchView.setIconifiedByDefault(true);
		// Setting iconified to false opens the text field at once instead of showing only the
		// search icon.
		searchView.setIconified(false);
		searchView.setSubmitButtonEnabled(false);//禁用代表搜索实体的按钮时将直接提交搜索时发送给用户的查询。不需要搜索按钮的界面使用此设置，并期望用户只提供键盘输入确认查询构造。默认值：假
		SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
		searchText.setHintTextColor(getResources().getColor(R.color.black_light));
		searchText.setTextColor(getResources().getColor(R.color.black_deep));
		searchText.setTextSize(16);
		View searchPlate = (View) searchView.findViewById(android.support.v7.appcompat.R.id.search_plate);  
		searchPlate.setBackgroundResource(R.drawable.white_cornor);
		searchPlate.setPadding(0, 0, 0, 0);
		if(Build.VERSION.SDK_INT >= 14){
			searchView.onActionViewExpanded();
		}
		// Returning true tells SearchView the close was handled, so it does not clear and collapse
		// itself.
		searchView.setOnCloseListener(new  SearchView.OnCloseListener() {
			@Override
			public boolean onClose()
			{
				return true;
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				hideSoftInput();
				return true;
			}
			@Override
			public boolean onQueryTextChange(String newText) {
				// Typing "ab" replaces the list with a single row named "ab" with id "0" and count
				// "新", sets mKeyWord to "ab" and schedules a search. Clearing the field sets
				// mKeyWord to "", so the delayed task still matches and searches with an empty
				// keyword.
				if(newText!=null&&newText.length()>0){
					currentSearchTip = newText;
						
					// This one-row list is shown only until the server response replaces it in
					// updateList.
					ArrayList<TopicSearchBean.TopicSearchData> mDataArray = new ArrayList<TopicSearchBean.TopicSearchData>();
					TopicSearchBean.TopicSearchData bean = new TopicSearchBean.TopicSearchData();
					bean.id = "0";;
					bean.name = newText;
					bean.description = "";
					bean.talk_num = "新";
					mDataArray.add(bean);
					
					mAdapter.setData(mDataArray);
					mAdapter.notifyDataSetChanged();
					mKeyWord = newText;

					showSearchTip(newText);
				}else{
					mKeyWord = "";
					showSearchTip("");
				}
				return true;
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.hold,R.anim.abc_shrink_fade_out_from_bottom);
	}

	@Override
	protected void onDestroy() {
		scheduledExecutor.shutdownNow();
		super.onDestroy();
	}

	@Override
	protected void initViews() {
		mRecyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
		swipeRefresh = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);
		// Rows are either section titles (session_name set) or topic cells (session_name null);
		// the two item types choose the layout.
		mAdapter = new BaseRecyclerAdapter<TopicSearchBean.TopicSearchData>(this, null) {
			final int TYPE_SESSION_TITLE = 10;
			final int TYPE_SESSION_CELL = 11;

			@Override
			protected int bindViewType(int position) {
				// Shifts for a header row: with the header shown, adapter position 1 maps to data
				// index 0.
				TopicSearchBean.TopicSearchData data = getData().get(position + (mShowHeader? -1 : 0));
				return (null != data.session_name ? TYPE_SESSION_TITLE : TYPE_SESSION_CELL);
			}

			@Override
			public int getItemLayoutId(int viewType) {
				return viewType == TYPE_SESSION_TITLE ? R.layout.list_item_music_teacher_comment_title
						: R.layout.list_item_topic_search;
			}

			@Override
			public void bindData(BaseRecyclerViewHolder holder, int position, TopicSearchBean.TopicSearchData data) {
				// The view type is computed again from the position rather than taken from the
				// holder.
				int viewType = bindViewType(position);
				if(viewType == TYPE_SESSION_TITLE)
				{
					TextView title = holder.getTextView(R.id.title);
					title.setText(data.session_name);
					holder.findViewById(R.id.background_layout).setBackgroundColor(PFTopicSearchActivity.this.getResources().getColor(R.color.transparent));
				}
				else
				{
					InstrumentedDraweeView image = (InstrumentedDraweeView) holder.findViewById(R.id.topic_img);
					TextView topicName = holder.getTextView(R.id.topic_name);
					TextView topicDes = holder.getTextView(R.id.topic_des);
					TextView joinNum = holder.getTextView(R.id.join_num);

					if(data.icon != null)
					{
						// The icon value is passed to Fresco as an attachment id; rows without one
						// get the default topic picture.
						PFFrescoUtils.loadImageIconWithAttachmentId(data.icon, image, PFTopicSearchActivity.this);
					}
					else
					{
						image.setImageResource(R.drawable.pic_huati_normal);
					}
					topicName.setText(data.name);
					topicDes.setText(data.description);
					joinNum.setText(data.talk_num + "话题");
				}
			}
		};
		
		RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
		mRecyclerView.setAutoLayoutManager(linearLayoutManager)
		.setAutoHasFixedSize(true)
		.setAutoItemAnimator(new DefaultItemAnimator())
		.setAutoAdapter(mAdapter);

		mAdapter.setOnItemClickListener(this);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Re-runs the search for whatever keyword is current, which is "" until the user
				// types.
				search(mKeyWord);
			}
		});
	}

	@Override
	protected void initEvents() {
		// Runs after initViews, so the refresh listener and adapter already exist when the refresh
		// starts.
		swipeRefresh.autoRefresh();
	}

	public void showSearchTip(String newText) {
		// The 500 ms delay debounces typing; the task itself decides whether the text is still
		// current.
		schedule(new SearchTipThread(newText), 500);
	}

	public void noMore() {
		if (this.mAdapter.isShowFooter()) {
			this.mAdapter.hideFooter();
		}
		this.mRecyclerView.notifyAllLoaded();
	}

	public void freshFailed() {
		swipeRefresh.setRefreshing(false);
	}

	@Override
	public void onItemClick(View view, int position) {
		// Uses the same header offset as bindViewType. Only topic cells finish the activity; taps
		// on section titles do nothing.
		TopicSearchBean.TopicSearchData data = mAdapter.getData().get(
				mAdapter.isShowHeader() ? position - 1 : position);
		
		if(data.session_name == null)
		{
			Intent intent = new Intent();
			// For the provisional entry the caller receives id "0" together with the typed name.
			intent.putExtra("TOPIC_ID", data.id);
			intent.putExtra("TOPIC_NAME", data.name);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onItemLongClick(View view, int position) {

	}

	class SearchTipThread implements Runnable {
		String newText;

		public SearchTipThread(String newText) {
			this.newText = newText;
		}

		@Override
		public void run() {// 文本在延时期间未变化时按该文本搜索，否则不搜索
			// Example: "a" typed at 0 ms and "ab" at 200 ms. At 500 ms the "a" task sees mKeyWord
			// "ab" and skips; at 700 ms the "ab" task matches, so only one search is sent.
			if (newText != null && newText.equals(mKeyWord)) {
				// What 1 is the only code MyHandler acts on, and obj carries the keyword.
				handler.sendMessage(handler.obtainMessage(1, newText));
			}
		}
	}

	public ScheduledFuture<?> schedule(Runnable command,long delayTimeMills){
		return scheduledExecutor.schedule(command, delayTimeMills, TimeUnit.MILLISECONDS);
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				final Message msg1 = msg;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Wrapped in runOnUiThread so the request and the later adapter updates
						// start from the UI thread.
						search((String) msg1.obj);
					}
				});
				break;
			}
		}
	};
	private void hideSoftInput() {
		if (inputMethodManager!=null) {
			View v = getCurrentFocus(); 
			if(v!=null){
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// Clearing focus after hiding the keyboard keeps the search field from bringing
				// the keyboard back.
				searchView.clearFocus();
			}
		}

	}
	public void onCancel(View view) {
		onBackPressed();
	}
	
	private void search(String keyWord)
	{
		// The current longitude and latitude are sent with the keyword, so results can depend on
		// location; the response comes back through this activity's RoboSpiceInterface callbacks.
		String lon = BaiduLBSManager.getInstance().getLongitude();
		String lat = BaiduLBSManager.getInstance().getLatitude();
		
		String url = PFInterface.topicSelectUrl(keyWord, lon, lat);
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(null, url, 
				72, "freshRequestTag", 0, this));
	}
	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
		try
		{
			JSONObject jsonObject = new JSONObject(msg);
			// optInt yields 0 when errorCode is missing, so such a response counts as success. A
			// response without "topics" leaves the list and the refresh indicator unchanged.
			int errorCode = jsonObject.optInt("errorCode");
			if (errorCode == 0) {
				Gson gson = new Gson();
				if (!jsonObject.isNull("topics")) {
					ArrayList<TopicSearchBean> topicArray = gson.fromJson(jsonObject.getJSONArray("topics").toString(), new TypeToken<ArrayList<TopicSearchBean>>() {
					}.getType());
					
					// A missing kw_exist also reads as 0, which makes updateList add the
					// provisional entry.
					int exsits = jsonObject.optInt("kw_exist");
					updateList(topicArray, exsits);
				}
			}
		}catch(JSONException e)
		{
			e.printStackTrace();
			onRequestFailed(request, url);
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String url) {
		
	}
	
	private void updateList(ArrayList<TopicSearchBean> topicArray, int exsits)
	{
		ArrayList<TopicSearchBean.TopicSearchData> dataArray = new ArrayList<TopicSearchBean.TopicSearchData>();
		
		// Example: keyword "jazz" with kw_exist 0 gives a first row "jazz"/"新"/id "0", followed by
		// the server sections. With kw_exist non-zero or an empty keyword, that row is left out.
		if(!TextUtils.isEmpty(mKeyWord) && exsits == 0)
		{
			TopicSearchBean.TopicSearchData bean = new TopicSearchBean.TopicSearchData();
			bean.id = "0";;
			bean.name = mKeyWord;
			bean.description = "";
			bean.talk_num = "新";
			dataArray.add(bean);
		}
		
		for(int i = 0; i < topicArray.size(); i++)
		{
			TopicSearchBean bean = topicArray.get(i);
			// Each section's title row is added before its topics, so a title precedes the cells
			// it heads.
			if(bean.header != null)
			{
				TopicSearchBean.TopicSearchData titleData = new TopicSearchBean.TopicSearchData();
				titleData.session_name = bean.header.title;
				dataArray.add(titleData);
			}
			if(bean.datas != null && bean.datas.size()>0)
				dataArray.addAll(bean.datas);
		}
		mAdapter.setData(dataArray);
		mAdapter.notifyDataSetChanged();
		// Each search returns one full result set, so the list is marked as fully loaded and the
		// refresh indicator stops.
		mRecyclerView.notifyAllLoaded();
		swipeRefresh.setRefreshing(false);
	}
}
