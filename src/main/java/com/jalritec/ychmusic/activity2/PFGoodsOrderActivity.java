/*
 * Shows the signed-in user's goods orders in three swipeable tabs, each a StudentFragment that
 * pages through one order-records endpoint from apis. GoodsAdapter builds one fragment per apis
 * entry, caches it in mStudentFragment, and hands every fragment the optional "attach" query
 * string from the launching intent. Each fragment loads pages over RoboSpice on pull-down or
 * pull-up, parses the itemTrades JSON array with Gson into OrderBean rows, and shows a pay or
 * confirm button by status. The static needRefresh flags, one per tab, are shared by all
 * fragments: an order-changed broadcast or an OK result from the detail or pay screens sets them
 * all, and a fragment reloads when it next resumes or re-runs initEvents.
 */
package com.jalritec.ychmusic.activity2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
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
import com.jalritec.common.PFGoodsOrderStatus;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.common.PFSystemTime;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFGoodsOrderActivity extends BaseActivity implements PFHeader.PFHeaderListener {

    private static final String TAG = "PFGoodsOrderActivity";
	private PFHeader mHeaderLayout;
	
	private static int ORDER_CHANGED = 1;
	private static int ORDER_PAYED = 2;

	
	
	/**
	 * One stale flag per tab, indexed by fragment position, so its length must match apis. It is
	 * static so that the broadcast receiver and any fragment can mark every tab for reload.
	 */
	public static boolean []needRefresh = new boolean[3];
	
	/**
	 * Tab i loads apis[i]. Each path ends in "?" or "&" so loadContacts can append "userId=..."
	 * straight after it.
	 */
	final String[] apis = { "/item_trade/records?",
			"/item_trade/records?status=ORDER&",
			"/item_trade/records?status=FINISHED&", };

	/**
	 * Filled lazily by GoodsAdapter.getItem, with one slot per tab.
	 */
	private StudentFragment []mStudentFragment = new StudentFragment[apis.length];
	private String urlAttach = null;

	/**
	 * Holds the running activity from onCreate until onDestroy, and null otherwise.
	 */
	public static PFGoodsOrderActivity instance = null;
	
	/**
	 * The attach value is a raw query fragment that every tab appends to its list requests after a
	 * "&".
	 */
	public static Intent createIntent(Context context, String attach) {
		Intent intent = new Intent(context, PFGoodsOrderActivity.class);
		intent.putExtra("attach", attach);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_goodsorder);
		// This is read before initViews because the adapter built there takes urlAttach in its
		// constructor.
		urlAttach = getIntent().getStringExtra("attach");
		initViews();
		initEvents();
	}

	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}
	
	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("商品订单", "");
		mHeaderLayout.setListener(this);
		
		FragmentPagerAdapter adapter = new GoodsAdapter(getSupportFragmentManager(), urlAttach);
		ViewPager pager = (ViewPager)findViewById(R.id.pager);
		pager.setAdapter(adapter);

		TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
		indicator.setViewPager(pager);
	}

	@Override
	protected void initEvents() {

	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {

	}
	
	
	class GoodsAdapter extends FragmentPagerAdapter {
		String[] titles;
		private String urlAttach = null;

		public GoodsAdapter(FragmentManager fm, String attach) {
			super(fm);
			urlAttach = attach;
			// getPageTitle indexes this array by tab position, so the resource needs at least
			// apis.length entries.
			titles = PFGoodsOrderActivity.this.getResources().getStringArray(R.array.goodsordertitle);
		}

		@Override
		public Fragment getItem(int position) {
			String url = apis[position];
			// FragmentPagerAdapter calls getItem only when its FragmentManager has no fragment for
			// the position. The cache returns the same instance on any later call.
			if (mStudentFragment[position] == null) {
				mStudentFragment[position] = new StudentFragment(url, position, urlAttach);
			}
			return mStudentFragment[position];
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return apis.length;
		}
	}


	
	/**
	 * Shows one tab's order list. initViews reads the arguments, initEvents wires the adapter and
	 * schedules a load, the refresh callbacks call loadContacts, and onRequestSuccess merges each
	 * page into mPage.
	 */
	public static class StudentFragment extends BaseFragment 
	implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>,RoboSpiceInterface{

		private static final String TAG = "StudentFragment";
		private int position;
		private String apiUrl;
		private PullToRefreshListView mListView;
		private OrderAdapter mAdapter;
		private View mEmpty;
		/**
		 * Per instance: the first initEvents call always schedules a load, and later calls
		 * schedule one only when the tab is flagged in needRefresh.
		 */
		private boolean inited = false;
		
		private PFPage<OrderBean> mPage = new PFPage<OrderBean>();
		private OrderReceiver mOrderReceiver;
		private String urlAttach = null;
		
		/**
		 * Used when the framework re-instantiates the fragment. The state then comes back from the
		 * saved arguments.
		 */
		public StudentFragment(){
		}
		
		// The values go in the arguments, which a re-created fragment keeps; initViews reads them.
		public StudentFragment(String url,int pos, String attach){
			Bundle bundle = new Bundle();
			bundle.putString("apiUrl", url);
			bundle.putInt("position", pos);
			bundle.putString("attach", attach);
			setArguments(bundle);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_pforder,
					container, false);
			return rootView;
		}
		

		@Override
		protected void initViews() {
			apiUrl = getArguments().getString("apiUrl");
			position = getArguments().getInt("position");
			urlAttach = getArguments().getString("attach");
			mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
			// BOTH enables pull-down, which restarts paging, and pull-up, which fetches the next
			// page.
			mListView.setMode(PullToRefreshBase.Mode.BOTH);
			mEmpty = findViewById(R.id.chatlist_emptyview);
		}

		@Override
		protected void initEvents() {
			mAdapter = new OrderAdapter();
			mListView.setAdapter(mAdapter);
			mListView.getRefreshableView().setOnItemClickListener(this);
			mListView.setOnRefreshListener(this);
			mEmpty.setVisibility(mAdapter.getCount() == 0?View.VISIBLE:View.GONE);
			// The refreshing state is posted after AppConstants.LIST_DELAY_LOAD_TIME instead of
			// being set right away.
			if(!inited || needRefresh[position]){
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mListView.setRefreshing();
					}
				}, AppConstants.LIST_DELAY_LOAD_TIME);
				
				if(needRefresh[position]){
					// This branch runs only when the flag is true, so the expression stores false
					// and clears this tab's flag.
					needRefresh[position] = !needRefresh[position]?true:false;
				}
				
				inited = true;
			}
		}
		  @Override 
		    public void onResume() {
		        super.onResume();
		        // The new OrderAdapter built by initEvents still reads mPage.dataArray, so rows
		        // already loaded stay visible until the reload answers.
		        if(needRefresh[position]){
		        	initEvents();
		        }
		       
		    }

		private void loadContacts() {
			String apiName = apiUrl;
			// For example, for tab 1 with mPage.page at 0 this builds base +
			// "/item_trade/records?status=ORDER&userId=<id>&page=1&size=<size>&time=<time>". The
			// server page number is always one above mPage.page.
			String url = String.format("%s%suserId=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL, apiName,
	                AccountInfoManager.sharedManager().loginUserId(),mPage.page + 1, mPage.size, mPage.time);
			if(urlAttach != null) {
				url = String.format("%s&%s", url, urlAttach);
			}
			// onRequestSuccess handles only responses whose tag is "freshRequestTag".
			putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(getActivity(), url, 74,
                    "freshRequestTag", 0, this));
		}

		@Override
		protected void init() {
			mOrderReceiver = new OrderReceiver();
			// The receiver is registered on the host activity here and unregistered from the same
			// activity in onDestroy. The two calls must stay paired.
			getActivity().registerReceiver(mOrderReceiver, new IntentFilter("NOTIFICATION_ORDER_CHANGED"));
		}
		
		@Override
		public void onDestroy() {
			getActivity().unregisterReceiver(mOrderReceiver);
			super.onDestroy();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index,
				long id) {
			// The click index is shifted down by one before indexing dataArray, so index 1 maps to
			// element 0.
			final OrderBean data = mPage.dataArray.get(index - 1);
			// Rows without an item, shown as delisted, open no detail screen.
			if(data.item!= null ) {
				getActivity().startActivityFromFragment(this, PFGoodsOrderDetailActivity.createIntent(getActivity(),
                        data.id),ORDER_CHANGED);
			}

		}
		
		class OrderReceiver extends BroadcastReceiver{

			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver only marks all three tabs stale. Each tab reloads when it next
				// resumes or runs initEvents.
				needRefresh[0] = true;
				needRefresh[1] = true;
				needRefresh[2] = true;
			}
			
		};

		@Override
		public void onPullDownToRefresh(PullToRefreshBase refreshView) {
			// Only a pull-down calls mPage.fresh() before loading. A pull-up therefore continues
			// from the current mPage.page, and onRequestSuccess appends to the list instead of
			// replacing it.
			mPage.fresh();
			loadContacts();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase refreshView) {
			loadContacts();
		}

		@Override
		public void onRequestSuccess(RoboSpiceInstance request, String detailJson,
				String json) {
			try {
				JSONObject object = new JSONObject(detailJson);
				// optInt returns 0 when "errorCode" is absent, so a response without it is treated
				// as a success.
				int error = object.optInt("errorCode");
				if (error == 0) {
					if (request.getTag().equalsIgnoreCase(
							"freshRequestTag")) {
						
						Gson gson = new Gson();
						if(!object.isNull("itemTrades")){
							// Gson fills OrderBean fields whose names match the JSON keys, which
							// is why the fields use snake_case.
							List<OrderBean> itemTrades = gson.fromJson(object.optJSONArray("itemTrades").toString(), new TypeToken<List<OrderBean>>(){}.getType());
							// The cast works because Gson deserializes a List type into an
							// ArrayList.
							ArrayList<OrderBean> orders = (ArrayList<OrderBean>)itemTrades;
							// A pre-cached response returns early. It skips the paging step and
							// the onRefreshComplete call below, and fills the list only if no rows
							// are loaded yet.
							if (request.isPreCache()) {
								// cached data only fills an empty page
								if (mPage.isEmpty()) {
									mPage.dataArray = orders;
									mAdapter.notifyDataSetChanged();
									mEmpty.setVisibility(mAdapter.getCount() == 0?View.VISIBLE:View.GONE);
								}

								return;
							}

							// Page 0 replaces the rows and later pages append. For example, with
							// 10 rows loaded and page 1, a response of 10 orders gives 20 rows.
							if (mPage.page == 0) {
								mPage.dataArray = orders;
							} else {
								mPage.dataArray.addAll(orders);
							}

							// add fresh time
							if (orders.size() > 0) {
								mPage.step(object.optLong("time"));
							}
						}else{
							// A null itemTrades on the first page empties the list. On later pages
							// the loaded rows stay.
							if (mPage.page == 0) {
								mPage.dataArray.clear();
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
			// This runs after success, a non-zero error code, or a JSONException, so the refresh
			// indicator always ends on those paths.
			mListView.onRefreshComplete();
			mEmpty.setVisibility(mAdapter.getCount() == 0?View.VISIBLE:View.GONE);
		}

		@Override
		public void onRequestFailed(RoboSpiceInstance request,String json) {
			mListView.onRefreshComplete();
			if (request.getTag().equalsIgnoreCase(
					"freshRequestTag")) {
				mEmpty.setVisibility(mAdapter.getCount() == 0?View.VISIBLE:View.GONE);
			}
			mEmpty.setVisibility(mAdapter.getCount() == 0?View.VISIBLE:View.GONE);
		}

		private boolean isTeacher() {
			return apiUrl.equalsIgnoreCase("/course_trade/records?teacherId=");
		}
		
		 @Override 
		 public void onActivityResult(int requestCode, int resultCode, Intent data) { 
			 super.onActivityResult(requestCode, resultCode, data); 
			 // A cancelled or failed child screen changes nothing.
			 if(resultCode != Activity.RESULT_OK){
				 return;
			 }
			 // Both request codes flag all three tabs and re-run initEvents. Because this tab's
			 // flag is now true, initEvents schedules a reload here and clears only this tab's
			 // flag.
			 if(requestCode == ORDER_CHANGED){
				 needRefresh[0] = true;
				 needRefresh[1] = true;
				 needRefresh[2] = true;
				 initEvents();
			 }else if(requestCode == ORDER_PAYED){	
				 needRefresh[0] = true;
				 needRefresh[1] = true;
				 needRefresh[2] = true;
				 initEvents();
				 
			 }
		 }
		/**
		 * Reads mPage.dataArray directly, so every change to that list must be followed by
		 * notifyDataSetChanged.
		 */
		private class OrderAdapter extends BaseAdapter {

			LayoutInflater mInflater = LayoutInflater
					.from(getActivity().getApplicationContext());// 得到一个LayoutInfalter对象用来导入布局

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
			public View getView(int position, View convertView,
					ViewGroup parent) {
				OrderItemHolder holder = null;
				// convertView为null的时候初始化convertView
				if (convertView == null || convertView.getTag() == null) {
					convertView = mInflater.inflate(
							R.layout.list_item_goods_order, null);

					holder = new OrderItemHolder();// 构建一个容器
					convertView.setTag(holder);
				} else {
					holder = (OrderItemHolder) convertView.getTag();
				}

				holder.photo = (InstrumentedDraweeView) convertView
						.findViewById(R.id.photo);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.num = (TextView) convertView.findViewById(R.id.num);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.status = (TextView) convertView
						.findViewById(R.id.status);
				holder.button = (Button) convertView.findViewById(R.id.button);

				// The adapter's position has no header offset, unlike the index passed to
				// onItemClick.
				final OrderBean data = mPage.dataArray.get(position);
				if(data.item != null && data.item.title != null) {
					holder.name.setText(data.item.title);
				} else {
					holder.name.setText("商品已下架");
				}
				
				holder.num.setText("购买数量: "  + data.quantity);
				holder.price.setText("总价: "  + data.total_fee);
				holder.status.setText(PFGoodsOrderStatus.ValueOf(data.status).toString());
				
				// ORDER rows show a pay button, SENT rows show a confirm-receipt button, and every
				// other status hides the button.
				if(data.status.equals("ORDER")) {
					holder.button.setVisibility(View.VISIBLE);
					holder.button.setText("付款");
				}else if(data.status.equals("SENT") ) {
					holder.button.setVisibility(View.VISIBLE);
					holder.button.setText("确认收货");
				}else {
					holder.button.setVisibility(View.GONE);
				}
				// An unpaid order whose expire value is below PFSystemTime.sysTimeInterval() shows
				// as expired with the button hidden. An expire value that is not numeric makes
				// Long.valueOf throw a NumberFormatException.
				if(data.status.equals("ORDER")){
					long now = PFSystemTime.sysTimeInterval();
					long expireTime = Long.valueOf(data.expire);
					if(expireTime < now ){
						holder.status.setText("已过期");
						holder.status.setTextColor(getResources().getColor(R.color.black_light));
						holder.button.setVisibility(View.GONE);
					}
				}
				
				// SENT opens the detail screen and anything else opens the pay screen. Both
				// launches use ORDER_CHANGED, so an OK result returns to onActivityResult and
				// flags every tab.
				holder.button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(data.status.equals("SENT")){
							getActivity().startActivityFromFragment(StudentFragment.this, PFGoodsOrderDetailActivity.createIntent(getActivity(),
				                    data.id), ORDER_CHANGED);
						}else{
							getActivity().startActivityFromFragment(StudentFragment.this, PFGoodsOrderPayActivity.createIntent(getActivity(),
				                    data.id, false), ORDER_CHANGED);
						}
						
						
					}
				});
				
				
				
				InstrumentedDraweeView pv = holder.photo;

				int photoW = (int) getResources().getDimension(
						R.dimen.photo_vactor_size_normal);
				if(data.item != null && data.item.icon != null) {
					// The icon string is parsed as an integer attachment id and requested at a
					// square size of photoW by photoW pixels.
					String photo = PFInterface.imageAttachmentUrl(Integer.valueOf(data.item.icon), new PFInterface.Size(
	                        photoW, photoW));
					ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(photo))
	                        .build();

					PipelineDraweeControllerBuilder draweeControllerBuilder = Fresco.newDraweeControllerBuilder();
					draweeControllerBuilder.setImageRequest(imageRequest);
					// Passing the old controller lets Fresco reuse it when a recycled row is bound
					// to a new image.
					draweeControllerBuilder.setOldController(pv.getController());
					draweeControllerBuilder.setControllerListener(pv.getListener());
					draweeControllerBuilder.setAutoPlayAnimations(true);
					DraweeController controller = draweeControllerBuilder.build();

					pv.setController(controller);
				}
				
				
				return convertView;
			}

		}

		private class OrderItemHolder {
			public InstrumentedDraweeView photo;
			public TextView name;
			public TextView num;
			public TextView price;
			public TextView status;
			public Button button;
		}

	}

	
	/**
	 * The nested "item" object of an order. writeToParcel and the Parcel constructor must read and
	 * write title and icon in the same order.
	 */
	public static class Item implements Parcelable {
		String title;
		String icon;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.title);
			dest.writeString(this.icon);
		}

		public Item() {
		}

		protected Item(Parcel in) {
			this.title = in.readString();
			this.icon = in.readString();
		}

		public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
			@Override
			public Item createFromParcel(Parcel source) {
				return new Item(source);
			}

			@Override
			public Item[] newArray(int size) {
				return new Item[size];
			}
		};
	}

	
	/**
	 * One order row, filled by Gson from the itemTrades array. Every field is kept as a String, so
	 * numeric fields such as expire and icon are parsed where they are used.
	 */
	public static class OrderBean implements Parcelable {
		String id;
		String item_id;
		String user_id;
		String status;
		String quantity;
		String total_fee;
		String expire;
		String express_company;
		String express_number;
		String received_date;
		String create_time;

		Item item;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.id);
			dest.writeString(this.item_id);
			dest.writeString(this.user_id);
			dest.writeString(this.status);
			dest.writeString(this.quantity);
			dest.writeString(this.total_fee);
			dest.writeString(this.expire);
			dest.writeString(this.express_company);
			dest.writeString(this.express_number);
			dest.writeString(this.received_date);
			dest.writeString(this.create_time);
			// The item is read back with Item's class loader in the Parcel constructor. It must
			// stay last in both methods so the field order matches.
			dest.writeParcelable(this.item, 0);
		}

		public OrderBean() {
		}

		protected OrderBean(Parcel in) {
			this.id = in.readString();
			this.item_id = in.readString();
			this.user_id = in.readString();
			this.status = in.readString();
			this.quantity = in.readString();
			this.total_fee = in.readString();
			this.expire = in.readString();
			this.express_company = in.readString();
			this.express_number = in.readString();
			this.received_date = in.readString();
			this.create_time = in.readString();
			this.item = in.readParcelable(Item.class.getClassLoader());
		}

		public static final Parcelable.Creator<OrderBean> CREATOR = new Parcelable.Creator<OrderBean>() {
			@Override
			public OrderBean createFromParcel(Parcel source) {
				return new OrderBean(source);
			}

			@Override
			public OrderBean[] newArray(int size) {
				return new OrderBean[size];
			}
		};
	}
}
