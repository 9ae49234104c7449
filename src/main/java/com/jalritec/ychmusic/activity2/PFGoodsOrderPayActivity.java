/*
 * Shows the payment screen for a goods order and carries out the payment the user picks. The order
 * arrives either as a full trade item with its pay options in the launching intent, or as a trade
 * id only; with the id only, a pull-to-refresh fetches the order status and options from the
 * server. refreshData adds a header to the pull-to-refresh list once. It then fills that header
 * with the order number, image, title, quantity, total and a list of pay channels. Tapping a
 * channel hands off to an Alipay or WeChat payer, or posts a cash or coin request answered in
 * onRequestSuccess. Successful payments reload the user's properties and move on to the order
 * detail screen through transToOrderDetail.
 */
package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPayer;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

/**
 * The activity is its own callback for several roles: the header buttons, pull-to-refresh, taps on
 * pay channels, payer results, and the cash and coin POST responses.
 */
public class PFGoodsOrderPayActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener,AdapterView.OnItemClickListener,RoboSpiceInterface,PFPayer.PayerListener,PFHeader.PFHeaderListener {

	private static final String TAG = "PFGoodsOrderPayActivity";
	/**
	 * Attached to the cash and coin POSTs; onRequestSuccess shows the purchase dialog only when a
	 * response's request tag equals this, ignoring case.
	 */
	static final String registerRequestTag = "registerRequestTag";
	private static String KEY_TRADE_ID = "trade_id"; // 订单id
	private static String KEY_TRADE_ITEM = "trade_id_item"; // item的详细信息
	private static String KEY_TRADE_OPTION = "trade_id_option"; // 支付选项
	private static String KEY_TRADE_IS_NEW = "trade_is_new"; // 是否是新进入这个页面的
	private PFHeader mHeaderLayout;
	/**
	 * Static, so every instance shares it; onCreate sets it from the intent and loadTradeInfo
	 * reads it to build the status URL.
	 */
	private static String mTradeId = "";// 订单id
	/**
	 * Together with mOptions, comes from the intent or is replaced by the server response; both
	 * must be non-null before refreshData runs.
	 */
	private PFGoodsBuyActivity.ItemTrade mItemTrade;
	private PFGoodsBuyActivity.Options mOptions;
	private TextView mOrderNum = null;
	private ListView mPayTypeList = null;
	private PayTypeAdapter mPayAdapter = null;
	private PullToRefreshListView mListView;
	private OrderDetailAdapter mAdapter;
	/**
	 * Rebuilt on every channel tap and holds only the trade id.
	 */
	private PFInsertCoinActivity.Bean mBean = null;
	private InstrumentedDraweeView pic;
	private TextView itemTitle;
	private TextView itemQuantity;
	private TextView totalPrice;
	private HtmlView payHint;
	private boolean mIsNew = true; // 是否是新进入这个页面的
	/**
	 * True when either parcel is missing from the intent, so the order has to be fetched.
	 */
	private boolean needLoadFromNet = false; // 是否是从指定tradeID进入的

	/**
	 * Puts no item or options in the intent, so onCreate sets needLoadFromNet and the screen loads
	 * the order from the server.
	 */
	public static Intent createIntent(Context context, String item, boolean isNew) {
		Intent intent = new Intent(context, PFGoodsOrderPayActivity.class);
		intent.putExtra(KEY_TRADE_ID, item);
		intent.putExtra(KEY_TRADE_IS_NEW, isNew);
		return intent;
	}

	/**
	 * Stores item.id as the trade id, so a later pull-to-refresh asks for the same order.
	 */
	public static Intent createIntent(Context context, PFGoodsBuyActivity.ItemTrade item, PFGoodsBuyActivity.Options options, boolean isNew) {
		Intent intent = new Intent(context, PFGoodsOrderPayActivity.class);
		intent.putExtra(KEY_TRADE_ID, item.id);
		intent.putExtra(KEY_TRADE_ITEM, item);
        intent.putExtra(KEY_TRADE_OPTION, options);
		intent.putExtra(KEY_TRADE_IS_NEW, isNew);
		return intent;
	}
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private WechatReceiver wechatReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pfgoods_order_pay);
		Intent intent = getIntent();
		mTradeId = intent.getStringExtra(KEY_TRADE_ID);
		mItemTrade = intent.getParcelableExtra(KEY_TRADE_ITEM);
		mOptions = intent.getParcelableExtra(KEY_TRADE_OPTION);
		// Defaults to true when the extra is absent, so the leave-confirmation dialog is shown.
		mIsNew = intent.getBooleanExtra(KEY_TRADE_IS_NEW, true);
        wechatReceiver = new WechatReceiver();
        // Lets a "wechat_pay_success" broadcast reach this screen while it is alive.
        registerReceiver(wechatReceiver, new IntentFilter("wechat_pay_success"));
		if(mItemTrade == null || mOptions == null){
			needLoadFromNet = true;
		}
		initViews();
		initEvents();
	}


    /**
     * When the WeChat success broadcast arrives, moves on to order detail with mItemTrade.id,
     * reloads user properties and broadcasts that orders changed; it therefore needs mItemTrade to
     * be set by then.
     */
    class WechatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            Log.i(TAG, "onActivityResult onReceive");
            transToOrderDetail(mItemTrade.id);
    		AccountInfoManager.sharedManager().reloadUserProperty();
    		Intent notificationIntent = new Intent("NOTIFICATION_ORDER_CHANGED");
    		sendBroadcast(notificationIntent);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it Android reports the receiver as
        // leaked when the activity is destroyed.
        unregisterReceiver(wechatReceiver);
        super.onDestroy();
    }
    @Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("订单支付", "");
		mHeaderLayout.setListener(this);
		mListView = (PullToRefreshListView) findViewById(R.id.order_info_listview);
		// Only a pull from the top triggers onRefresh, which calls loadTradeInfo.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	}

	@Override
	protected void initEvents() {
		mAdapter = new OrderDetailAdapter();
		// OrderDetailAdapter has no rows, so everything visible in this list comes from the header
		// that refreshData adds.
		mListView.setAdapter(mAdapter);
		mHeaderLayout.setListener(this);
		mListView.setOnRefreshListener(this);
		// With both parcels present the header is filled at once; otherwise, after a delay,
		// setRefreshing starts the refresh, and the library then calls onRefresh, which loads the
		// order.
		if(!needLoadFromNet){
			refreshData();
		}else{
			new Handler().postDelayed(new Runnable(){
				public void run() {
					mListView.setRefreshing();
				}
			}, AppConstants.LIST_DELAY_LOAD_TIME);
		}
	}

	@Override
	public void onLeftClicked() {
		// On a fresh entry, a dialog says to continue payment from "my orders" and closes only on
		// confirm; otherwise the screen closes at once. onBackPressed also comes here.
		if(mIsNew){
			showSingleButtonDialog("提示", "继续支付，请到我的订单", new CustomDialogInterface(){
	            public void onClick(View view) {
	            	PFGoodsOrderPayActivity.this.finish();
	          }});
		}else{
			finish();
		}
	}

	@Override
	public void onRightClicked() {
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.i(TAG, "onItemClick -> " + position);
		PFGoodsBuyActivity.PayOptions payOptions = mOptions.payOptions.get(position);
		// The tapped position indexes mOptions.payOptions directly, because the pay list has no
		// header rows of its own.
		mBean = new PFInsertCoinActivity.Bean();
		// 付款内容
		mBean.id = mItemTrade.id;
		PFGoodsBuyActivity.PayOptions option = mOptions.payOptions.get(position);
		// Channel names are compared exactly and case-sensitively; an unmatched channel does
		// nothing.
		if (option.pay_channel.equals("alipay")) {
			String url = PFInterface.alipayItemTradePayUrl();
			PFPayer mPlayer = new PFPayer.PFPayerTradeAlipay(this,mBean, url);
			// The payer reports back through onPayFailed or onPaySeccuss.
			mPlayer.setListener(this);
			mPlayer.startPay();
		} else if (option.pay_channel.equals("wxpay")) {
			String  url = PFInterface.weixinPayItemTradeUrl();
			PFPayer mPlayer = new PFPayer.PFPayerTradeWeichat(this,mBean, url);
			mPlayer.setListener(this);
			mPlayer.startPay();
		}else if (option.pay_channel.equals("CASH_RMB")) {
			// Cash and coin go through a server POST whose answer arrives in onRequestSuccess.
			payWithCash();
		}else if (option.pay_channel.equals("COIN")) {
			payWithCoin();
		}
	}

	@Override
	public void onPayFailed(PFPayer payer, Error error) {
		// Shown when the payer gives no error object.
		String message = "失败！";
		if (error != null) {
			message = error.getMessage();
		}
		showAlertDialog("支付结果", message);
	}

	@Override
	public void onPaySeccuss(PFPayer payer) {
				// Only the move to order detail waits for the dialog click; the reload and the
				// broadcast below run immediately.
				showSingleButtonDialog("提示", "支付成功", new CustomDialogInterface(){
	            public void onClick(View view) {
	            	transToOrderDetail(mItemTrade.id);
	          }});
				AccountInfoManager.sharedManager().reloadUserProperty();
				//刷新订单列表
				Intent notificationIntent = new Intent("NOTIFICATION_ORDER_CHANGED");
				sendBroadcast(notificationIntent);
	}
	/**
	 * If an order detail screen exists, returns -1 (Activity.RESULT_OK) and finishes back to it,
	 * leaving tradeId unused. Otherwise it closes any live buy and goods detail screens, opens
	 * order detail for tradeId and finishes.
	 */
	private void transToOrderDetail(String tradeId){
		if(PFGoodsOrderDetailActivity.instance != null){
			this.setResult(-1);
			finish();
		}else{
			if(PFGoodsBuyActivity.instance != null){
				PFGoodsBuyActivity.instance.finish();
			}
			if(PFGoodsDetailActivity.instance != null){
				PFGoodsDetailActivity.instance.finish();
			}
			this.setResult(-1);
			Intent intent = PFGoodsOrderDetailActivity.createIntent(PFGoodsOrderPayActivity.this, tradeId);
			startActivity(intent);
			finish();
		}
	}
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		loadTradeInfo();
	}
	@Override
	public void onBackPressed() {
		onLeftClicked();
	}
	/**
	 * GETs the order status; on errorCode 0 it replaces the item and options present in the reply
	 * and redraws, and in every parse outcome the refresh indicator is completed.
	 */
	private void loadTradeInfo() {
		String url = PFInterface.tradeOrderStatusUrl(mTradeId);
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, false, "", 0,
				new RoboSpiceInterface() {

					@Override
					public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
						Log.i(TAG, "url = " + url);
						Log.i(TAG, "msg = " + msg);
						try {
							JSONObject json = new JSONObject(msg);
							// optInt returns 0 when the key is missing, so a reply without
							// errorCode counts as success.
							int errorCode = json.optInt("errorCode");
							if (errorCode == 0) {
								Gson gson = new Gson();
								// isNull is also true for an absent key, so only non-null objects
								// replace the current values; others keep what was loaded earlier.
								if (!json.isNull("itemTrade")) {
									mItemTrade = gson.fromJson(json.optJSONObject("itemTrade").toString(), PFGoodsBuyActivity.ItemTrade.class);
								}
								if (!json.isNull("options")) {
									mOptions = gson.fromJson(json.optJSONObject("options").toString(), PFGoodsBuyActivity.Options.class);
								}
								refreshData();
							} else {
								Log.i(TAG, "errorDetail");
								// This calls the anonymous onRequestFailed, which only ends the
								// refresh.
								onRequestFailed(request, url);
							}
						} catch (JSONException e) {
							// Malformed JSON is only logged; the refresh is still ended below.
							e.printStackTrace();
						}
						mListView.onRefreshComplete();
					}

					@Override
					public void onRequestFailed(RoboSpiceInstance request, String url) {
						mListView.onRefreshComplete();
					}
				}));
	}

	private void refreshData() {
		mListView.getRefreshableView().getHeaderViewsCount();
		// A count of at most one is taken to mean the order header is not there yet, so repeated
		// refreshes reuse one header and its view references.
		if(mListView.getRefreshableView().getHeaderViewsCount() <= 1){
			View head = getLayoutInflater().inflate(R.layout.header_order_pay, null);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			head.setLayoutParams(lp);
			// Passing false as isSelectable keeps taps on the header from reaching onItemClick.
			mListView.getRefreshableView().addHeaderView(head, null, false);
			pic = (InstrumentedDraweeView)head.findViewById(R.id.photo);
			itemTitle = (TextView)head.findViewById(R.id.name);
			itemQuantity = (TextView)head.findViewById(R.id.num);
			totalPrice = (TextView)head.findViewById(R.id.price);
			mPayTypeList = (ListView)head.findViewById(R.id.pay_type_list);
			mOrderNum = (TextView)head.findViewById(R.id.order_num);
			payHint = (HtmlView)head.findViewById(R.id.content);
		}
		mOrderNum.setText(mItemTrade.trade_id);	
		int imageWidth = pic.getWidth();
		// The image is requested as a square the width of the view when measured; icon is a string
		// parsed to an int, and a non-numeric value throws NumberFormatException.
		String imageUrl = PFInterface.imageAttachmentUrl(Integer.valueOf(mItemTrade.item.icon).intValue(), new PFInterface.Size(imageWidth, imageWidth));
	    ImageRequest request = ImageRequestBuilder
        .newBuilderWithSource(Uri.parse(imageUrl))
        .build();
	    // Passing the old controller lets Fresco reuse it, and the view's own listener stays
	    // attached.
	    DraweeController controller = Fresco.newDraweeControllerBuilder()
	        .setImageRequest(request)
	        .setOldController(pic.getController())
	        .setControllerListener(pic.getListener())
	        .setAutoPlayAnimations(true)
	        .build();
	        pic.setController(controller);
	    
		itemTitle.setText(mItemTrade.item.title);
		itemQuantity.setText("购买数量: " + mItemTrade.quantity);
		// The total is wrapped in a font tag with the price colour resource; %s prints total_fee
		// through its toString.
		totalPrice.setText(Html.fromHtml("订单总价: <font color='"+getResources().getColor(R.color.price)+"'>" + String.format("%s", mItemTrade.total_fee) + "元</font>"));
		
		// Rebuilt on each refresh so the rows follow the current mOptions; because this list sits
		// inside a header of another list, its height is then fixed so every channel shows.
		mPayAdapter = new PayTypeAdapter();
		mPayTypeList.setAdapter(mPayAdapter);
		mPayTypeList.setOnItemClickListener(this);
		setListViewHeightBasedOnChildren(mPayTypeList);
		if(mOptions != null && mOptions.payTips != null){
			// Unescaping first turns entity-encoded markup such as &lt;b&gt; into real tags before
			// HtmlView renders it.
			String tips = StringEscapeUtils.unescapeHtml4(mOptions.payTips).toString();
			payHint.loadHtml("<div>" + tips + "</div>");
		}

	}	
	
	/**
	 * Sums the rows' natural heights plus the dividers between them; for example, 3 rows of 120px
	 * with 2px dividers give 360 + 2*2 = 364.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) {// listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// Both specs are 0, meaning UNSPECIFIED, so each row measures at its natural size.
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}
	
	/**
	 * Shows a loading dialog and POSTs {"id": trade id} with registerRequestTag, with this
	 * activity as the callback; any exception is only logged.
	 */
	public void payWithCash(){
		showLoadingDialog("提交中,请稍后...");
		try {
			String url = PFInterface.tradePayCashUrl();
			JSONObject json = new JSONObject();
			json.put("id", mItemTrade.id);
			putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, json.toString(), registerRequestTag, this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same as payWithCash except for the coin endpoint.
	 */
	public void payWithCoin(){
		showLoadingDialog("提交中,请稍后...");
		try {
			String url = PFInterface.tradePayCoinUrl();
			JSONObject json = new JSONObject();
			json.put("id", mItemTrade.id);
			putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, json.toString(), registerRequestTag, this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
		// Posted to the UI thread so the dialog can be dismissed whichever thread delivers the
		// callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
			}
		});
		try {
			JSONObject json = new JSONObject(msg);
			int errorCode = json.optInt("errorCode");
			// Code 0 with our tag means the purchase succeeded. Code 5 is ignored here, and other
			// codes go to onRequestFailed, which shows nothing.
			if (errorCode == 0) {
				if (request.getTag().equalsIgnoreCase(registerRequestTag)) {
					AccountInfoManager.sharedManager().reloadUserProperty();
					showSingleButtonDialog("提示", "购买成功", new CustomDialogInterface() {
						public void onClick(View view) {
							transToOrderDetail(mItemTrade.id);
							PFGoodsOrderPayActivity.this.finish();
						}
					});
				}
			} else if (errorCode != 5){
				onRequestFailed(request, url);
			}
		} catch (JSONException e) {
			// A reply that is not JSON shows a failure alert.
			e.printStackTrace();
			showAlertDialog("支付结果", "失败！");
		}

	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String url) {
	}
	/**
	 * Shows one row per mOptions.payOptions entry; getItem and getItemId carry no data, so
	 * onItemClick works from the position alone.
	 */
	class PayTypeAdapter extends BaseAdapter {
		private LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());

		@Override
		public int getCount() {
			return mOptions.payOptions.size();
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
			PayTypeHolder holder = null;
			// A recycled view is reused only when it carries a holder tag.
			if (convertView == null || convertView.getTag() == null) {
				holder = new PayTypeHolder();
				convertView = mInflater.inflate(R.layout.view_pay_type_layout, null);
				holder.pic = (InstrumentedDraweeView) convertView.findViewById(R.id.pay_type_pic);
				holder.title = (TextView) convertView.findViewById(R.id.pay_title);
				holder.intro = (TextView) convertView.findViewById(R.id.pay_intro);
				convertView.setTag(holder);
			} else {
				holder = (PayTypeHolder) convertView.getTag();
			}
			PFGoodsBuyActivity.PayOptions option = mOptions.payOptions.get(position);
	
			// The channel icon is requested the same way as the order image, as a square of the
			// view's current width.
			int imageWidth = holder.pic.getWidth();
			String imageUrl = PFInterface.imageAttachmentUrl(Integer.valueOf(option.icon).intValue(), new PFInterface.Size(imageWidth, imageWidth));
		    ImageRequest request = ImageRequestBuilder
	        .newBuilderWithSource(Uri.parse(imageUrl))
	        .build();
		    
		    DraweeController controller = Fresco.newDraweeControllerBuilder()
		        .setImageRequest(request)
		        .setOldController(holder.pic.getController())
		        .setControllerListener(holder.pic.getListener())
		        .setAutoPlayAnimations(true)
		        .build();
		        holder.pic.setController(controller);
			holder.title.setText(option.title);
			holder.intro.setText(option.details);
			return convertView;
		}
	}
	
	class PayTypeHolder {
		InstrumentedDraweeView pic;
		TextView title;
		TextView intro;
	}

	/**
	 * Reports zero rows, so getView is never called; it only gives the pull-to-refresh list an
	 * adapter under which the header is shown.
	 */
	class OrderDetailAdapter extends BaseAdapter {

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
}
