/*
 * Receives WeChat payment results and reconciles them with the server. onCreate and onNewIntent
 * pass the Intent to handleIntent, which calls onResp, and onResp reads the trade data from the
 * response's extData JSON. A success checks the trade status on the server, offering a retry
 * through a confirmation dialog when the request fails. Other results broadcast "wechat_pay_fail",
 * ask the server to cancel the item's trade and show the result in a dialog that closes the
 * screen.
 */
package com.zennerel.app.Zither.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.menu.DialogCreator;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;
import com.zennerel.app.Zither.R;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler{
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	private IWXAPI api;
	/**
	 * Set in onCreate and used as the context of the cancel request.
	 */
	private WXPayEntryActivity instance;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		instance=this;
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void initViews() {
		
	}

	@Override
	protected void initEvents() {
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	/**
	 * Requests from WeChat are ignored.
	 */
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
		if (resp.getType()==ConstantsAPI.COMMAND_PAY_BY_WX) {
			String msg="支付失败";
			PayResp rsp = (PayResp)resp;
			JSONObject obj;

			try {
				// extData is expected to be JSON carrying tradeId or itemId. If it is not, the
				// catch skips the server calls and the dialog shows the default failure message.
				obj = new JSONObject(rsp.extData);
				switch (resp.errCode) {
				case BaseResp.ErrCode.ERR_OK:
					msg="支付成功";
					AccountInfoManager.sharedManager().reloadUserProperty();
					try {
						String tradeId=obj.optString("tradeId");
						checkTradeStatusWithId(tradeId);
						// Success returns here, so the result dialog below is not shown;
						// checkTradeStatusWithId shows its own.
						return;
					} catch (Exception e) {
					}
					break;
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					msg="取消支付";
					String itemId =obj.optString("itemId");
					cancelTradeWithItemId(itemId);
					break;
				case BaseResp.ErrCode.ERR_AUTH_DENIED:
				// Denied and unknown codes cancel like a user cancel but keep the failure message.
				default:
					itemId =obj.optString("itemId");
					cancelTradeWithItemId(itemId);
					break;
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}   
			showSingleButtonDialog("支付结果", msg, new CustomDialogInterface() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
	
	/**
	 * Shows a loading dialog and queries the trade status on the UI thread. Success shows a
	 * confirmation that broadcasts "wechat_pay_success" and closes. Failure broadcasts
	 * "wechat_pay_fail" and shows a dialog whose confirmation calls this method again, building a
	 * fresh dialog for each attempt.
	 */
	public void checkTradeStatusWithId(final String id){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// retry the status check when the user confirms
				OnEnsureListener li=new OnEnsureListener() {
					@Override
					public void ensure(boolean sure) {
						if (sure) {
							checkTradeStatusWithId(id);
						}
					}
				};
				final DialogCreator dialog = new DialogCreator(WXPayEntryActivity.this, "提示", 
						WXPayEntryActivity.this.getResources().getString(R.string.payMsg));
				dialog.setOnEnsureListener(li);
				showLoadingDialog("请稍后");
				String url=PFInterface.payTradeStatus(id);
				putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(WXPayEntryActivity.this, url, false, "", 0, new RoboSpiceInterface() {
					@Override
					public void onRequestSuccess(RoboSpiceInstance request,
							String result, String url) {
						dismissLoadingDialog();
						if (dialog!=null) {
							dialog.dismissDialog();
						}
						showSingleButtonDialog("支付完成","支付成功", new CustomDialogInterface() {
							@Override
							public void onClick(View v) {
								Intent intent=new Intent();  
					            intent.setAction("wechat_pay_success"); 
					            sendBroadcast(intent);
								finish();
							}
						});
					}
					
					@Override
					public void onRequestFailed(RoboSpiceInstance request, String url) {
						Intent intent=new Intent();  
			            intent.setAction("wechat_pay_fail"); 
			            sendBroadcast(intent);
						dismissLoadingDialog();
						dialog.showDialog();
					}
				}));
			}
		});
	}
	
	public void cancelTradeWithItemId(String id){
		Intent intent=new Intent();  
        intent.setAction("wechat_pay_fail"); 
        sendBroadcast(intent);
        // The fail broadcast goes out even when no item id is available. An empty id, null or the
        // literal "null" skips the server cancel.
        if (TextUtils.isEmpty(id) || id==null || id.equals("null")) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showLoadingDialog("请稍后");
				String url=PFInterface.payCancel();
				JSONObject param = new JSONObject();
				try { 
					param.put("userId", AccountInfoManager.sharedManager().loginUserId());
					// The id must be numeric text, since Integer.valueOf parses it into the
					// request body.
					param.put("itemId", Integer.valueOf(id)); 
					param.put("payChannel", "wxpay"); 
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String jsonString = param.toString();
				putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(instance, url, jsonString, "",
						new RoboSpiceInterface(){
					@Override
					public void onRequestSuccess(RoboSpiceInstance request,
							String result, String url) {
						try {
							dismissLoadingDialog();
							JSONObject obj=new JSONObject(result);
							int errorCode=obj.optInt("errorCode");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onRequestFailed(RoboSpiceInstance request, String url) {
						dismissLoadingDialog();
					}
				}));
			}
		});
	}
}
