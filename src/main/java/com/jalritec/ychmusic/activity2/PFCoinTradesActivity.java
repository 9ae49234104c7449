/*
 * Shows the signed-in user's coin transaction history as a pull-to-refresh list, loaded page by
 * page from the server. Pulling down, or the delayed automatic refresh, calls mPage.fresh() and
 * then loadContacts(); pulling up calls only loadContacts(). Both send a GET tagged
 * "freshRequestTag" for page mPage.page + 1. The success callback parses the "coinTrades" array
 * into Bean rows in mPage. It then replaces the list when mPage.page is 0 and appends otherwise,
 * and steps the page with the server's "time" only when rows came back. HistoryAdapter reads mPage
 * directly, so every change to mPage.dataArray must be followed by notifyDataSetChanged.
 */
package com.jalritec.ychmusic.activity2;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFCoinTradesActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, PFHeader.PFHeaderListener,
        PullToRefreshBase.OnRefreshListener2, RoboSpiceInterface{
	
    private static final String TAG = "PFChashTradesActivity";
	
	private PFHeader mHeaderLayout;
	private PullToRefreshListView mListView;
	private HistoryAdapter mAdapter;

	/**
	 * Shared paging state: the adapter reads dataArray, and the request code reads page, size and
	 * time.
	 */
	private PFPage<Bean> mPage;

	private View mEmpty;
	
	/**
	 * One trade row, filled by Gson from the objects of the "coinTrades" array, matching JSON keys
	 * to these field names.
	 */
	static class Bean{
		String id;
		/**
		 * Signed amount as text; a leading "-" picks the expense colour in getView.
		 */
		String coin;
		String create_time;
		String user_id;
		String title;
		String detail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pfchash_trades);

		mPage = new PFPage<Bean>();
		
		initViews();
		initEvents();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinds the rows on return to the screen, since the adapter holds no copy of the data.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("约豆账单", "");
		mHeaderLayout.setListener(this);
		
		mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
		// BOTH lets a pull from the top reload the list and a pull from the bottom fetch the next
		// page.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);

		mEmpty = findViewById(R.id.chatlist_emptyview);
	}

	@Override
	protected void initEvents() {
		mAdapter = new HistoryAdapter();
		mListView.setAdapter(mAdapter);
		mListView.getRefreshableView().setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);
		// Shows the refresh state after LIST_DELAY_LOAD_TIME; the library then reports the refresh
		// to this listener, which starts the first load.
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

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	}
	
	class HistoryAdapter extends BaseAdapter {

		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());

		public HistoryAdapter() {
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

			SettingItemHolder itemHolder = null;

			// Taken before the view check so the row's data is ready whichever branch runs.
			Bean msg = mPage.dataArray.get(position);

			// A recycled view without a holder tag is inflated again rather than cast.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.list_item_trade, null);
				itemHolder = new SettingItemHolder();
				convertView.setTag(itemHolder);

				itemHolder.title = (TextView) convertView.findViewById(R.id.title);

				itemHolder.time = (TextView) convertView.findViewById(R.id.apply_time);
				
				itemHolder.content = (TextView) convertView.findViewById(R.id.content);
				itemHolder.tips = (TextView) convertView.findViewById(R.id.tips);
				itemHolder.nickname = (TextView) convertView.findViewById(R.id.nickname);
			} else {
				itemHolder = (SettingItemHolder) convertView.getTag();
			}

			itemHolder.title.setText(msg.title);

			String coin = msg.coin;
			itemHolder.content.setText(coin);
			itemHolder.content.getPaint().setFakeBoldText(true);
			// For example "-20" is drawn in black_deep and "15" in the price colour.
			if(msg.coin.startsWith("-")){
				itemHolder.content.setTextColor(getResources().getColor(R.color.black_deep));
			}else {
				itemHolder.content.setTextColor(getResources().getColor(R.color.price));
			}

			itemHolder.tips.setText(msg.create_time);
			// An empty detail is cleared to "" so a recycled row does not keep the previous row's
			// text.
			if(!TextUtils.isEmpty(msg.detail)){
				itemHolder.nickname.setText(msg.detail);
			}else{
				itemHolder.nickname.setText("");
			}
			
			return convertView;
		}

		/**
		 * Keeps the first 6 and last 2 characters: "13812345678" (length 11, end 9) becomes
		 * "138123***78". Values of length 8 or less leave end - start at 0 or below and come back
		 * unchanged; null or empty returns "".
		 */
		public String getHideAccount(String alipayAccount){
			if(TextUtils.isEmpty(alipayAccount)){
				alipayAccount = "";
			}else{
				int start = 6;
				int end = alipayAccount.length() - 2;
				if(end - start > 0){
					alipayAccount = String.format("%s***%s", alipayAccount.substring(0, start), alipayAccount.substring(end, alipayAccount.length()));
				}
			}
			return alipayAccount;
		}
		
		/**
		 * Turns null or empty input into "" and returns any other value unchanged.
		 */
		public String getCompleteAccount(String alipayAccount){
			if(TextUtils.isEmpty(alipayAccount)){
				alipayAccount = "";
			}
			return alipayAccount;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Called before loading so the pull-down request and the page == 0 check in
		// onRequestSuccess work from the state fresh() leaves.
		mPage.fresh();
		loadContacts();
	}
	
	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		loadContacts();
	}

	private void loadContacts() {

		// Requests the page after the last one loaded, passing the time value saved by the last
		// mPage.step().
		String basePanafengBaseUrl = PFInterface.coinTradeUrl(
				AccountInfoManager.sharedManager().loginUserId(),
				mPage.page + 1,
				mPage.size,mPage.time);

		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(
				this, basePanafengBaseUrl,
				74,
				"freshRequestTag", 0, this));
	}

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request, final String msg,
			final String url) {
		// The callback's parsing and view updates all run on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "size = " + url);
				Log.i(TAG, "size = " + msg);
				try {
					JSONObject obj = new JSONObject(msg);
					int errorCode = obj.optInt("errorCode");
					if (errorCode == 0) {
						if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
							ArrayList<Bean> temp = new ArrayList<Bean>();
							Gson gson = new Gson();
							if(!obj.isNull("coinTrades")){
								JSONArray jsonArray = obj.optJSONArray("coinTrades");
								String modelJson = jsonArray.toString();
								temp = gson.fromJson(modelJson,
										new TypeToken<List<Bean>>() {
										}.getType());
								
								// A pre-cached reply only fills an empty list and then returns,
								// before the onRefreshComplete call below.
								if(request.isPreCache()){
									if(mPage.isEmpty()){
										mPage.dataArray = temp;
										mAdapter.notifyDataSetChanged();
										mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
									}
									return;
								}
								
								// Page 0 replaces the rows; later pages append to them.
								if (mPage.page == 0) {
									mPage.dataArray = temp;
								} else {
                                    mPage.dataArray.addAll(temp);
								}

								// An empty batch leaves page and time as they were, so the next
								// pull-up asks for the same page again.
								if (temp.size() > 0) {
									mPage.step(obj.optLong("time"));
								}
							}
							mAdapter.notifyDataSetChanged();
						}

					} else {
						Log.i(TAG, "errorDetail");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Runs after a JSON error or a non-zero errorCode too, so the refresh indicator is
				// always stopped on these paths.
				mListView.onRefreshComplete();
				mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onRequestFailed(final RoboSpiceInstance request, final String errorDetail) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mListView.onRefreshComplete();
				Log.i(TAG, "errorDetail");
				if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
					mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
				}
				mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			}
		});
	}
	
	/**
	 * Holds the row's views, found once at inflate time and reused through the view tag.
	 */
	class SettingItemHolder {
		TextView title;
		TextView time;
		TextView content;
		TextView tips;
		TextView nickname;
	}
}
