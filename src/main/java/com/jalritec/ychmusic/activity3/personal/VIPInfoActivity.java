/*
 * Shows the signed-in user's membership screen: a status line, HTML tips and purchasable plans in
 * a header, a two-column grid of member services, and a footer link. initViews builds the header
 * and footer, registers a broadcast receiver and wires the grid adapter, then initEvents attaches
 * listeners. Each refresh calls reqVIPData, which fills the two shared lists in place, stores the
 * returned user property and re-renders the status line through handleVIPInfo. Tapping a plan
 * either opens login or offers payment choices, and a successful payment schedules another status
 * update.
 */
package com.jalritec.ychmusic.activity3.personal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPayer;
import com.jalritec.model.VIPInfoEntity;
import com.jalritec.model.VIPPrerogativeEntity;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DateUtils;
import com.jalritec.view.ListViewCanNotScroll;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity2.PFLexuqinMarketActivity;
import com.jalritec.ychmusic.adapter.VIPInfoAdapter;
import com.jalritec.ychmusic.adapter.VIPPrerogativeAdapter;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

public class VIPInfoActivity extends BaseActivity implements View.OnClickListener {
	
	private PFHeader pfhContent;
	private AutoSwipeRefreshLayout srlContent;
	private AutoLoadMoreRecyclerView rvContent;
	
	private View headerVIPInfo;//header
	private TextView tvDetail;
	private HtmlView hvTips;
	private ListViewCanNotScroll lvVIPInfo;
	
	private View footerVIPInfo;//footer
	private TextView tvAPPDownload;
	
	/**
	 * Filled in place by the response handler rather than replaced, because this same instance is
	 * handed to vipInfoAdapter.
	 */
	private List<VIPInfoEntity> vipInfoEntities;
	private VIPInfoAdapter vipInfoAdapter;
	/**
	 * Created in initVIPPrerogativeList and, like vipInfoEntities, refilled in place so its
	 * adapter keeps the same list.
	 */
	private List<VIPPrerogativeEntity> vipPrerogativeEntities;
	private VIPPrerogativeAdapter vipPrerogativeAdapter;
	
	private LoginReceiver loginReceiver;
	private AccountInfoManager accountInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_simple_list);
		
		initViews();
		
		initEvents();
	}

	@Override
	protected void initViews() {
		pfhContent = (PFHeader) findViewById(R.id.pfh_content);
		srlContent = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);
		rvContent = (AutoLoadMoreRecyclerView) findViewById(R.id.rv_content);
		
		//header view
		headerVIPInfo = LayoutInflater.from(context).inflate(R.layout.header_vip_info, null);
		tvDetail = (TextView) headerVIPInfo.findViewById(R.id.tv_detail);
		hvTips = (HtmlView) headerVIPInfo.findViewById(R.id.hv_tips);
		lvVIPInfo = (ListViewCanNotScroll) headerVIPInfo.findViewById(R.id.lv_vip_info);
		
		//footer view
		footerVIPInfo = LayoutInflater.from(context).inflate(R.layout.footer_vip_info, null);
		tvAPPDownload = (TextView) footerVIPInfo.findViewById(R.id.tv_app_download);
		
		loginReceiver = new LoginReceiver();
		// Registered here and unregistered in onDestroy; any broadcast with this action re-renders
		// the status line from the stored account property.
		registerReceiver(loginReceiver, new IntentFilter("NOTIFICATION_PROPERTY_SUC"));
		
		// The grid stays hidden until a response brings at least one plan or service.
		rvContent.setVisibility(View.GONE);
		pfhContent.getmRightBtn().setVisibility(View.GONE);
		pfhContent.setDefaultTitle("我的会员", "");
		
		accountInfo = AccountInfoManager.sharedManager();
		// Only needs tvDetail, which is already looked up above, so it can run before the lists
		// exist.
		handleVIPInfo();
		
		vipInfoEntities = new ArrayList<>();
		vipInfoAdapter = new VIPInfoAdapter(context, vipInfoEntities);
		lvVIPInfo.setAdapter(vipInfoAdapter);
		
		initVIPPrerogativeList();
		
		// Must come after both lists are created, since the refresh path clears and fills them.
		srlContent.autoRefresh();
	}

	@Override
	protected void initEvents() {
		tvAPPDownload.setOnClickListener(this);
		
		pfhContent.setListener(new PFHeader.PFHeaderListener() {
			
			@Override
			public void onRightClicked() {
				
			}
			
			@Override
			public void onLeftClicked() {
				onBackPressed();
			}
		});
		
		srlContent.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				reqVIPData();
			}
		});		
		
		lvVIPInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Ignores any position outside the plan list before it is used to index
				// vipInfoEntities.
				if (position < 0 || position >= vipInfoEntities.size()) {
					return ;
				}
				
				// Without a login the user is sent to the login screen and no payment dialog
				// opens.
				if(! accountInfo.isUserLogined()){
					startActivity(new Intent(VIPInfoActivity.this, PFPhoneLoginActivity.class));
		        }else{
		        	int[] icons = {R.drawable.ico_pay_alipay_hd};
					String[] titles = {"支付宝"};
					// Pay mode 10 adds a second option, so dialog index 1 can only be chosen then;
					// otherwise the single option always yields index 0.
					if(accountInfo.getPayMode()==10){
						icons =  new int[]{R.drawable.ico_pay_alipay_hd,R.drawable.ico_pay_wechat_hd};
						titles = new String[]{"支付宝", "微信"};
					}
					
					showDialog(
						icons,
						titles,
						2,
						DialogPlus.Gravity.CENTER,
						R.layout.header_pay,
						0, 
						new OnItemClickListener() {

							@Override
							public void onItemClick(DialogPlus dialog, Object item,
									View view, int which) {
								// Uses the plan position captured from the outer click, read when
								// the payment option is chosen.
								VIPInfoEntity data = vipInfoEntities.get(position);
								PFInsertCoinActivity.Bean params = new PFInsertCoinActivity.Bean();
								params.id = String.format("%s", data.getId());
								params.details = data.getDetails();
								params.icon = data.getIcon();
								params.title = data.getTitle();
								params.rmb = data.getRmb();
								PFPayer payer = null;
								// Index 0 builds PFPlayerAlipay and index 1 PFPayerWeichat; any
								// other index leaves payer null, so nothing starts but the dialog
								// still closes.
								switch (which) {
								case 0:
									payer = new PFPayer.PFPlayerAlipay(VIPInfoActivity.this, params);
									break;
								case 1:
									payer = new PFPayer.PFPayerWeichat(VIPInfoActivity.this, params);
									break;
								default:
									break;
								}
								if (payer != null) {
									payer.setListener(new PFPayer.PayerListener() {
										
										@Override
										public void onPayFailed(PFPayer payer, Error e) {
											showAlertDialog("支付结果", e != null ? e.getMessage() : "失败！");
										}
										
										@Override
										public void onPaySeccuss(PFPayer payer) {
											showAlertDialog("支付结果", "成功！");
											accountInfo.reloadUserProperty();
											new Handler().postDelayed(new Runnable() {
												
												@Override
												public void run() {
													handleVIPInfo();
												}
											}, 5000);
										}
									});
									payer.startPay();
								}
								dialog.dismiss();
							}
						});
		        }				
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the registration in initViews.
		unregisterReceiver(loginReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		
		if (viewId == R.id.tv_app_download) {
			startActivity(new Intent(context, PFLexuqinMarketActivity.class));
		}
	}
	
	private class LoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			handleVIPInfo();
		}
	}
	
	private void handleVIPInfo(){
		// The stored expiry is multiplied by 1000 to get milliseconds, so a stored 2.0 becomes
		// 2000 ms, compared with currentTimeMillis.
		long vipExpireTime = (long) (accountInfo.userPropertyVipExpire() * 1000.0f);
		long curTime = System.currentTimeMillis();
		long offset = vipExpireTime - curTime;
		String vipTips;
		// Super status wins over any expiry. Otherwise a non-positive expiry means no membership,
		// a past one means expired, and a future one shows its date. For example, a stored 0 gives
		// 0 ms and the "not a member" text.
		if(accountInfo.userPropertySuperVip()==1){
			vipTips = "您已是尊享会员";
		}else{
			if (vipExpireTime <= 0) {
				vipTips = "您还不是会员";
			}else{
				if(offset<0){
					vipTips = "会员已过期";
				}else{
					vipTips = String.format("会员到期时间：%s", DateUtils.FORMAT_YMD.format(vipExpireTime));
				}
			}
		}
		tvDetail.setText(vipTips);
	}
	
	private void reqVIPData(){
		String url = PFInterface.personalVIPUrl(String.format("%s", accountInfo.loginUserId()));
		
		// The tag passed here is the one matched by the switch in onRequestSuccess.
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 72, "personalVIPTag", 0, new RoboSpiceInterface() {
			
			@Override
			public void onRequestSuccess(RoboSpiceInstance request, String httpResult,String url) {
				try {
					JSONObject jsonObject = new JSONObject(httpResult);
					// A missing errorCode defaults to -1, so it is treated as a failure.
					int errorCode = jsonObject.optInt("errorCode", -1);
					if (errorCode == 0) {
						switch (request.getTag()) {
						case "personalVIPTag":
							String s = jsonObject.optString("tips", "");
							hvTips.loadHtml("<div>" + s + "</div>");
							
							Gson gson = new Gson();
							// optString gives "" when the key is absent, and Gson returns null for
							// empty input; null or empty results leave the previous plans
							// untouched.
							List<VIPInfoEntity> l = gson.fromJson(jsonObject.optString("vips", ""), new TypeToken<List<VIPInfoEntity>>() {}.getType());
							if (l != null && l.size() > 0) {
								vipInfoEntities.clear();
								vipInfoEntities.addAll(l);
								vipInfoAdapter.notifyDataSetChanged();
							}
							
							List<VIPPrerogativeEntity> l2 = gson.fromJson(jsonObject.optString("services", ""), new TypeToken<List<VIPPrerogativeEntity>>() {}.getType());
							if (l2 != null && l2.size() > 0) {
								vipPrerogativeEntities.clear();
								vipPrerogativeEntities.addAll(l2);
								vipPrerogativeAdapter.notifyDataSetChanged();
							}
							
							// Saving the property before handleVIPInfo lets the status line
							// reflect the server's latest membership data.
							JSONObject property = jsonObject.optJSONObject("property");
							if (property != null) {
								accountInfo.saveDicyWithUserProperty(property);
								handleVIPInfo();
							}
							break;

						default:
							break;
						}		
						
						// Success ends here only when some data is present. A non-zero errorCode,
						// a JSON error or two empty lists all fall through to onRequestFailed
						// below.
						if (vipInfoEntities.size() != 0 || vipPrerogativeEntities.size() != 0) {
							rvContent.notifyAllLoaded();
							rvContent.setVisibility(View.VISIBLE);
							
							srlContent.setRefreshing(false);
							return ;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				onRequestFailed(request, url);
			}
			
			@Override
			public void onRequestFailed(RoboSpiceInstance request, String url) {
				showCustomToast("请求失败，请稍后再试");
				srlContent.setRefreshing(false);
				
				// Leaves the screen only when nothing has ever loaded, so a failed re-refresh
				// keeps earlier content visible.
				if (vipInfoEntities.size() == 0 && vipPrerogativeEntities.size() == 0) {
					onBackPressed();
				}
			}
		}));
	}
	
	private void initVIPPrerogativeList(){
		vipPrerogativeEntities = new ArrayList<VIPPrerogativeEntity>();//集合
		vipPrerogativeAdapter = new VIPPrerogativeAdapter(context, vipPrerogativeEntities);
		// The header carries the status line, tips and plan list; the footer carries the download
		// link.
		vipPrerogativeAdapter.showHeader(headerVIPInfo);
		vipPrerogativeAdapter.showFooter(footerVIPInfo);
		
		final GridLayoutManager glManager = new GridLayoutManager(context, 2, LinearLayoutManager.VERTICAL, false);
		// header and footer span the full row
		glManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			
			@Override
			public int getSpanSize(int position) {
				// The first and last adapter positions take the full row and the rest take one
				// column each. For example, with 6 items, positions 0 and 5 span 2 while 1–4 sit
				// two per row.
				return (position == 0 || position == vipPrerogativeAdapter.getItemCount() - 1) ? glManager.getSpanCount() : 1;
			}
		});
		rvContent.setLayoutManager(glManager);
		rvContent.setHasFixedSize(true);
		rvContent.setAdapter(vipPrerogativeAdapter);
	}
}
