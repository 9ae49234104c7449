/*
 * Shows the user's RMB balance, a row of recharge options loaded from the server and an optional
 * free-amount field. Each option can be paid through a payer chosen in a dialog, and the header
 * button either binds WeChat or opens a transfer intro page. initEvents schedules setRefreshing,
 * which fires onRefresh; that starts a teacher-summary request, which has its own callback, and an
 * item-list request. This activity answers the item-list request and the WeChat binding POST in
 * one onRequestSuccess, telling them apart by request tag. Broadcast receivers feed in balance
 * changes, red-dot changes and the WeChat auth code, which drives the binding POST.
 */
package com.jalritec.ychmusic.activity2;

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
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.common.PFPayer;
import com.jalritec.config.AppConstants;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.message.MessageNotificationManager;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.niceapp.lib.tagview.widget.Tag;
import com.niceapp.lib.tagview.widget.TagListView;
import com.niceapp.lib.tagview.widget.TagView;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.readystatesoftware.viewbadger.BadgeView;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as header listener, pull-refresh listener, request callback for both the
 * item list and WeChat binding, click listener for the withdraw button, tag click listener and
 * payer listener.
 */
public class PFMoneyActivity extends BaseActivity implements PFHeader.PFHeaderListener,
		 PullToRefreshBase.OnRefreshListener ,RoboSpiceInterface,
 View.OnClickListener,TagListView.OnTagClickListener,PFPayer.PayerListener{

	private static final String TAG = "PFMoneyActivity";
	
	/**
	 * The attach extra is read back in onCreate and appended to the item-list URL as a query
	 * string, so "a=1" turns the URL into "<itemRmbUrl>?a=1".
	 */
	public static Intent createIntent(Context context,String attach){
		Intent i = new Intent(context,PFMoneyActivity.class);
		i.putExtra("attach", attach);
		return i;
	}
	private PFHeader mHeaderLayout;
	private PullToRefreshListView mListView;
	private MoneyDetailAdapter mAdapter;
	/**
	 * dataArray holds the recharge beans in server order; onTagClick uses a tag's id as an index
	 * into it.
	 */
	private PFPage<PFInsertCoinActivity.Bean> mPage; 
	private IWXAPI mWeixinAPI;
	/**
	 * Shared by the binding POST in authWithWeixinCode and the branches in
	 * onRequestSuccess/onRequestFailed that separate the binding response from item-list
	 * responses.
	 */
	static final String authWeixinRequestTag="authWeixinRequestTag";
	private WeixinCodeReciever mWeixinCodeReciever;
	private PropertyReveiver mReveiver;
	private BadgeView moneyBadge;
	private Button encash;
	private RelativeLayout tailLayout;
	private View layout_tag;
	private View layout_tag_title;
	private TagListView tagListView;
	private TextView banance;
	private View money_input_layout ;
	private EditText moneyInput = null;
	private Button moneyButton = null;
	/**
	 * Stays null until an item-list response carries "rmbUnit"; onMoneyButton writes the typed
	 * amount into its quantity and pays with it.
	 */
	private PFInsertCoinActivity.Bean rmbUnit = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pfmoney);
		
		// Read before any refresh can run, so loadContacts always sees the final value.
		this.urlAttach = this.getIntent().getStringExtra("attach");
		
		mPage = new PFPage<PFInsertCoinActivity.Bean>();
		// initViews must run first: initEvents attaches listeners and the adapter to views that
		// initViews looks up.
		initViews();
		initEvents();
		this.mReveiver = new PropertyReveiver();
		// The receivers registered here are unregistered in onDestroy, so each registration must
		// stay paired with its unregister call.
		registerReceiver(mReveiver,new IntentFilter("NOTIFICATION_PROPERTY_SUC"));
		this.mWeixinCodeReciever = new WeixinCodeReciever();
		// the code WeChat hands back (WXEntryActivity's broadcast) reaches authWithWeixinCode here
		registerReceiver(mWeixinCodeReciever,new IntentFilter("NOTIFICATION_FRESH_WEIXIN_CODE"));
		mRedDotReceiver = new RedDotReceiver();
		registerReceiver(mRedDotReceiver,new IntentFilter("NOTIFICATION_REDDOT"));
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mReveiver);
		unregisterReceiver(mRedDotReceiver);
		unregisterReceiver(mWeixinCodeReciever);
		super.onDestroy();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		mHeaderLayout.setDefaultTitle("余额", "");
		mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
		
		// Inflated with no parent, so XML layout params are dropped; the explicit AbsListView
		// params make the header span the list width.
		View head = getLayoutInflater().inflate(R.layout.common_banance_datail_head, null);
		AbsListView.LayoutParams layoutParams =new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT);
		head.setLayoutParams(layoutParams);
		mListView.getRefreshableView().addHeaderView(head);
		// Its label ("提现" or "绑定微信") is set in onResume; its clicks go to onClick.
		encash = (Button) head.findViewById(R.id.price_tail);
		this.tailLayout = (RelativeLayout) head.findViewById(R.id.price_tail_layout);
		this.layout_tag = head.findViewById(R.id.layout_tag);
		this.layout_tag_title = head.findViewById(R.id.layout_tag_title);
		this.banance = (TextView) head.findViewById(R.id.price_content);
		this.tagListView = ((TagListView)head.findViewById(R.id.flowView));
		tagListView.setTagViewLayoutRes(R.layout.common_recharge_item_layout);
		tagListView.setTagViewBackgroundRes(R.drawable.selector_comment_button_recharge);
		// Shows the cached balance at once, before any network request finishes.
		freshData();
		
		
		this.money_input_layout = (View) head.findViewById(R.id.money_input);
		this.moneyInput = (EditText) this.findViewById(R.id.money_edit);
		// Number-only input keeps Integer.valueOf in onMoneyButton to digit strings, though a
		// digit string longer than int range still fails to parse there.
		moneyInput.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
		this.moneyButton = (Button)this.findViewById(R.id.money_confirm_button);
		this.moneyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PFMoneyActivity.this.onMoneyButton();
			}
		});
	}
	
	private void freshData(){
		// Groups thousands and keeps 0 to 2 decimals; with the minimum of 2, 1234.5 becomes
		// "1,234.50" and 12 becomes "12.00". A leading space is prepended below.
		DecimalFormat mDecimalFormat = new DecimalFormat("#,###,###,###,##0.##");
		mDecimalFormat.setMinimumFractionDigits(2);
		String banance = " "+mDecimalFormat.format(AccountInfoManager.sharedManager().userPropertyRMB());
		
		this.banance.setText(banance);
	}

	@Override
	protected void initEvents() {
		// Used only by hideKeyboard.
		manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mAdapter = new MoneyDetailAdapter();
		mListView.setAdapter(mAdapter);
		mHeaderLayout.setListener(this);
		
		mListView.setOnRefreshListener(this);
		this.encash.setOnClickListener(this);
		this.tagListView.setOnTagClickListener(this);
		final Handler handler = new Handler();
		// setRefreshing fires the refresh listener registered above, so both loads start after
		// LIST_DELAY_LOAD_TIME ms rather than directly in onCreate.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				PFMoneyActivity.this.mListView.setRefreshing();
			}
		}, AppConstants.LIST_DELAY_LOAD_TIME.intValue());
	}
	
	/**
	 * Uses its own anonymous callback, so this response never reaches the activity's
	 * onRequestSuccess. Failures are ignored, and ending the refresh state is left to the
	 * item-list request.
	 */
	private void loadTeahSumary(){
		int userId = AccountInfoManager.sharedManager().loginUserId();
		String url = PFInterface.teacherSummary(userId);
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this
				, url, 74
				, "loadRequestTag", 0,new RoboSpiceInterface() {

					@Override
					public void onRequestSuccess(RoboSpiceInstance request,
							String responseString, String attatchment) {
						try {
							JSONObject json = new JSONObject(responseString);
							int code = json.optInt("errorCode");
							if(code==0){
								// The right button must be visible before updateRedDot runs,
								// because updateRedDot shows a badge only on a visible button.
								PFMoneyActivity.this.mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);
								PFMoneyActivity.this.mHeaderLayout.getmRightBtn().setText("余额账单");
								updateRedDot();
								// The withdraw row appears only when the response has a non-null
								// "teacher" field.
								if(!json.isNull("teacher")){
									PFMoneyActivity.this.tailLayout.setVisibility(View.VISIBLE);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onRequestFailed(RoboSpiceInstance request,
							String attatchment) {
					}
		}));
	}

	/**
	 * Its response is routed to this activity's onRequestSuccess under "freshRequestTag".
	 */
	private void loadContacts(){
		String url = PFInterface.itemRmbUrl();
		if(this.urlAttach!=null)
			url = String.format("%s?%s", url,this.urlAttach);
		
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this
				, url, 74
				, "freshRequestTag", 0,this));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
			Button tail = (Button) this.findViewById(R.id.price_tail);
			AccountInfoManager.sharedManager().getUserWxId();
			// A bound account is one whose stored id is non-empty and not the literal text "null";
			// onClick applies the same test.
			if(AccountInfoManager.sharedManager().getUserWxId().length()>0 
					&& !AccountInfoManager.sharedManager().getUserWxId().equalsIgnoreCase("null") ){
				tail.setText("提现");
			}else{
				tail.setText("绑定微信");
			}
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request,
			String responseString, String attatchment) {
		try {
			JSONObject json = new JSONObject(responseString);
			int code = json.optInt("errorCode");
			if(code == 0){
				// errorCode 0 alone does not say which request answered, so the tag picks the
				// branch.
				if(request.getTag().equalsIgnoreCase("freshRequestTag"))
				{
					Log.i(TAG, "size = "+responseString);
					if(!json.isNull("rmbs") )
					{
						this.layout_tag.setVisibility(View.VISIBLE);
						this.layout_tag_title.setVisibility(View.VISIBLE);
						
						Gson gson = new Gson();
						// The parsed list replaces dataArray wholesale, so tag indexes always
						// refer to the latest response.
						final java.util.ArrayList<PFInsertCoinActivity.Bean> list = (ArrayList<PFInsertCoinActivity.Bean>) gson.fromJson(json.optJSONArray("rmbs").toString(),
							    new TypeToken<List<PFInsertCoinActivity.Bean>>(){}.getType());

						this.mPage.dataArray = list;
						mPage.step(0);
						this.mAdapter.notifyDataSetChanged();
						// Build the tag text off the UI thread, then apply it on the UI thread
						new Thread(new Runnable(){

							@Override
							public void run() {
								StringBuilder sb = new StringBuilder("");
								for(int i =0;i<list.size();++i){
									sb.append(list.get(i).title).append(" ");
								}
								// Titles are joined with single spaces and setString is given " "
								// as separator, so tags follow list order, which the index lookup
								// in onTagClick depends on.
								final String content = sb.toString().trim();
								PFMoneyActivity.this.runOnUiThread(new Runnable(){

									@Override
									public void run() {
										PFMoneyActivity.this.tagListView.setString(content," ");
									}
									
								});
							}
							
						}).start();
					}
					
					if(!json.isNull("rmbUnit"))
					{
						Gson gson = new Gson();
						 // optString returns the JSON text of the object, which Gson then parses
						 // into a Bean.
						 rmbUnit = (PFInsertCoinActivity.Bean) gson.fromJson(json.optString("rmbUnit").toString(),
							    new TypeToken<PFInsertCoinActivity.Bean>(){}.getType());
						 // The free-amount row appears only when the unit's rmb value is 1. For
						 // example "1" or "1.0" shows it and "10" hides it.
						 if(Float.valueOf(rmbUnit.rmb)==1){
							 money_input_layout.setVisibility(View.VISIBLE);
						 }else{
							 money_input_layout.setVisibility(View.GONE);
						 }
					}
					// The refresh state is ended only for responses not flagged as pre-cache.
					if(!request.isPreCache()){
						mListView.onRefreshComplete();
					}
					
					
				}else if(request.getTag().equalsIgnoreCase(authWeixinRequestTag)){
					dismissLoadingDialog();
					// turn() runs after any successful bind response, whether or not it carries
					// wx_unionid.
					if(json.has("wx_unionid")){
						String wx_unionids = json.optString("wx_unionid");
						AccountInfoManager.sharedManager().saveUserWxId(wx_unionids);
					}
					turn();
				}
			}else{
				Log.i(TAG, "errorDetail");
				// A rejected bind only closes the refresh state and the loading dialog, with no
				// toast, unlike a network failure in onRequestFailed.
				if(request.getTag().equalsIgnoreCase(authWeixinRequestTag)){
					mListView.onRefreshComplete();
					dismissLoadingDialog();
					this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							PFMoneyActivity.this.dismissLoadingDialog();
							
						}
					});
				}else{
					// Item-list errors end the refresh through onRequestFailed.
					this.onRequestFailed(request, attatchment);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed JSON is treated as a failure for either tag, so a broken bind response
			// shows the failure toast.
			this.onRequestFailed(request, attatchment);
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String attatchment) {
		// Bind failures close the loading dialog and show a toast on the UI thread. Every other
		// failure only ends the pull-refresh state.
		if(request.getTag().equalsIgnoreCase(authWeixinRequestTag)){
			this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					PFMoneyActivity.this.dismissLoadingDialog();
					
					PFMoneyActivity.this.showCustomToast("网络请求失败，请稍后重试");
					
				}
			});
		}else{
			mListView.onRefreshComplete();
		}	
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// Each pull reloads both the teacher summary and the recharge options.
		loadTeahSumary();
		loadContacts();
	}

	@Override
	public void onLeftClicked() {
		this.finish();
	}
	
	@Override
	public void onRightClicked() {
		// This broadcast also reaches this activity's own RedDotReceiver, so updateRedDot runs
		// again after the message is saved as read. The trades screen opens whether or not a badge
		// was shown.
		if(moneyBadge!=null && moneyBadge.isShown()){
			MessageNotificationManager.getInstance().saveReadMessage("cash_trade");
			Intent intent = new Intent("NOTIFICATION_REDDOT");
			PFMoneyActivity.this.sendBroadcast(intent);
			MainActivity.onBadgeRead("cash_trade");
		}
		
		 startActivity(PFChashTradesActivity.class);
	}
	
	/**
	 * weixinCode persists across broadcasts, so a broadcast without "code" resends the previous
	 * value, or null if none has arrived.
	 */
	public class WeixinCodeReciever extends BroadcastReceiver{
		public String weixinCode;
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.hasExtra("code")){
				this.weixinCode = intent.getStringExtra("code");
			}
			authWithWeixinCode(this.weixinCode);
		}
	}
	
	private class MoneyDetailAdapter extends BaseAdapter{
		int TYPE_PRICE= 0;
		int TYPE_CONTENT= 1;
		int TYPE_COUNT= 2;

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
	
	/**
	 * Re-reads the balance from AccountInfoManager whenever NOTIFICATION_PROPERTY_SUC is
	 * broadcast.
	 */
	class PropertyReveiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			mAdapter.notifyDataSetChanged();
			freshData();
		}

	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		// For an unbound user, authWithWeixin starts this chain: the code broadcast, then
		// authWithWeixinCode, then the POST, then onRequestSuccess, which finally calls turn().
		case R.id.price_tail:
			if(AccountInfoManager.sharedManager().getUserWxId().length()>0 
					&& !AccountInfoManager.sharedManager().getUserWxId().equalsIgnoreCase("null") ){
				turn();
			}else{
				authWithWeixin();
			}
			break;
		}
		
	}
	public void turn()
	{
		// Opens the transfer intro page of the music web server inside WebViewActivity.
		String url = AppConstants.PLATFORM_MUSIC_WEB_SERVER+"/transfer/intro";
		Intent intent = new Intent(WebViewActivity.createActivity(this, url));
		startActivity(intent);
	}
	private String urlAttach = null;
	@Override
	public void onTagClick(TagView view, Tag tag) {
		// Only the first payment option is offered unless pay mode is 10, which adds the second.
		// Dialog position 0 maps to the Alipay payer and position 1 to the WeChat payer, in title
		// order.
		int[] icons=new int[]{R.drawable.ico_pay_alipay_hd};
		String[] titles=new String[]{"支付宝"};
		if(AccountInfoManager.sharedManager().getPayMode()==10){
			icons=new int[]{R.drawable.ico_pay_alipay_hd,R.drawable.ico_pay_wechat_hd};
			titles=new String[]{"支付宝","微信"};}
		showDialog(icons,titles,2,DialogPlus.Gravity.CENTER,R.layout.header_pay,0,
				new OnItemClickListener() {
           
           @Override
           public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
   			PFPayer mPlayer = null;
       			switch (position) {
				case 0:
	   			    mPlayer = new PFPayer.PFPlayerAlipay(PFMoneyActivity.this, mPage.dataArray.get(tag.getId()));
					break;
				case 1:
	   			    mPlayer = new PFPayer.PFPayerWeichat(PFMoneyActivity.this, mPage.dataArray.get(tag.getId()));
					break;
				}	
       			dialog.dismiss();
				mPlayer.setListener(PFMoneyActivity.this);
				mPlayer.startPay();
			}
		});
	}

	@Override
	public void onPayFailed(PFPayer payer, Error error) {
		// Falls back to a generic failure text when no Error object is supplied.
		showAlertDialog("充值结果", error!=null?error.getMessage():"失败！");
	}

	@Override
	public void onPaySeccuss(PFPayer payer) {
		showAlertDialog("充值结果", "成功！");
		// The balance label changes only when freshData runs, for example from PropertyReveiver.
		AccountInfoManager.sharedManager().reloadUserProperty();
	}
	
	private InputMethodManager manager;
	private RedDotReceiver mRedDotReceiver;
	
	private void onMoneyButton()
	{
		// An empty field returns before hideKeyboard, so the keyboard stays open in that case.
		if(TextUtils.isEmpty(this.moneyInput.getText().toString()))
			return;
		int amount;
		try {
			// "50" gives 50, while an out-of-range string such as "99999999999" throws, becomes 0
			// and leads to the alert below.
			amount = Integer.valueOf(this.moneyInput.getText().toString());
		} catch (NumberFormatException e) {
			amount = 0;
		}
		if(amount>0)
		{
			// The raw text is stored, so "050" is sent as "050" even though it parses as 50.
			rmbUnit.quantity = this.moneyInput.getText().toString();
			int[] icons=new int[]{R.drawable.ico_pay_alipay_hd};
			String[] titles=new String[]{"支付宝"};
			if(AccountInfoManager.sharedManager().getPayMode()==10){
				icons=new int[]{R.drawable.ico_pay_alipay_hd,R.drawable.ico_pay_wechat_hd};
				titles=new String[]{"支付宝","微信"};}
			showDialog(icons,titles,2,DialogPlus.Gravity.CENTER,R.layout.header_pay,0,
					new OnItemClickListener() {
	           
	           @Override
	           public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
	   			PFPayer mPlayer = null;
	       			switch (position) {
					case 0:
		   			    mPlayer = new PFPayer.PFPlayerAlipay(PFMoneyActivity.this, rmbUnit);
						break;
					case 1:
		   			    mPlayer = new PFPayer.PFPayerWeichat(PFMoneyActivity.this, rmbUnit);
						break;
					}	
	       			dialog.dismiss();
					mPlayer.setListener(PFMoneyActivity.this);
					mPlayer.startPay();
				}
			});
		}else
		{
			showAlertDialog("提示", "请输入正确的金额");
		}
		hideKeyboard();
	}
	
	private boolean hideKeyboard() {
		// Returns false when the window's soft input state is hidden or nothing has focus.
		// Otherwise it asks the input manager to hide, which HIDE_NOT_ALWAYS skips for a keyboard
		// that was shown forcibly.
		if ((this.getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
				|| this.getCurrentFocus() == null) {
			return false;
		}
		return this.manager.hideSoftInputFromWindow(this
				.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void authWithWeixin(){
		if(this.mWeixinAPI == null)
		{
			// Created lazily once and reused on later bind attempts.
			this.mWeixinAPI = WXAPIFactory.createWXAPI(this,"YOUR_WEIXIN_APP_ID", false);
		}
		if (!this.mWeixinAPI.isWXAppInstalled()) {
			this.dismissLoadingDialog();
			// weixin not installed
			String title = "提示";
			String content = "在你的设备中没有找到微信，请确认安装";
			showAlertDialog(title,content, new OnEnsureListener() {
				
				@Override
				public void ensure(boolean isEnsure) {
					if(isEnsure) {
						// Opens the WeChat package's store page through a chooser; NEW_TASK lets
						// the store app start in its own task.
						Uri uri = Uri.parse("market://details?id=com.tencent.mm");
						Intent intent = new 	Intent(Intent.ACTION_VIEW,uri); 
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
						startActivity(Intent.createChooser(intent, "安装应用")); 
					}
					
				}
			});
		}else{
			// The app is registered before sendReq. On success the loading dialog stays up until
			// the bind response or a failure dismisses it.
			mWeixinAPI.registerApp("YOUR_WEIXIN_APP_ID");
			SendAuth.Req req = new SendAuth.Req();
			// weixin request
			req.scope = "snsapi_userinfo";
			req.state = "WEIXIN_STATE";
			boolean result = mWeixinAPI.sendReq(req);
			if(result){
				showLoadingDialog("加载中");
			}else{
				this.showCustomToast("登录异常");
			}
		}
	}
	
	/**
	 * Posts userId, the auth code and the app id as a JSON body. The reply is handled in
	 * onRequestSuccess or onRequestFailed under authWeixinRequestTag.
	 */
	public void authWithWeixinCode(String weixinCode){
		showLoadingDialog("正在登录");
		try {
			String url = PFInterface.bindingWXUrl();
			JSONObject body = new JSONObject();

			body.put("userId", AccountInfoManager.sharedManager().loginUserId());
			body.put("code", weixinCode);
			body.put("appId","YOUR_WEIXIN_APP_ID");
			putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, body.toString(), authWeixinRequestTag, this));	
		} catch (Exception e) {
		}
	}
	class RedDotReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			updateRedDot();
		}
		
	}
	/**
	 * A count above -1 on a visible right button shows the badge, so 3 shows "3". The badge is
	 * created once through MainActivity.getBadgeV and reused afterwards, and a dp_16 right padding
	 * makes room for it. In every other case the padding is cleared and any existing badge is
	 * hidden.
	 */
	private void updateRedDot(){
		int type = MessageNotificationManager.getInstance().getTypeOrNumberOfPosition("cash_trade");
		if(type > -1 && mHeaderLayout.getmRightBtn().getVisibility()==View.VISIBLE){
			if(moneyBadge!=null)
			{
                moneyBadge.setText(String.valueOf(type));
                this.mHeaderLayout.getmRightBtn().setPadding(0, 0, (int)this.getResources().getDimension(R.dimen.dp_16), 0);
                this.moneyBadge.setBadgeMargin(0, 0);
                this.moneyBadge.show();
			}else
			{
                this.moneyBadge = MainActivity.getBadgeV(this.mHeaderLayout.getmRightBtn(), String.valueOf(type), this);
                this.mHeaderLayout.getmRightBtn().setPadding(0, 0, (int)this.getResources().getDimension(R.dimen.dp_16), 0);
                this.moneyBadge.setBadgeMargin(0, 0);
                this.moneyBadge.show();
			}
		}else{
			if(moneyBadge!=null)
			{
				this.mHeaderLayout.getmRightBtn().setPadding(0,0,0, 0);
				this.moneyBadge.hide();
			}
		}
	}
}
