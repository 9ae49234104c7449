/*
 * Binds a phone number to the logged-in account using an SMS check code. On create it asks
 * AccountInfoManager to reload user properties and waits for the "NOTIFICATION_PROPERTY_SUC"
 * broadcast; if a phone number is already stored, it switches to PFUnbindPhoneActivity. The resend
 * button validates the number, requests a code and starts a 60-second countdown driven by
 * ResendHandler. The bind button validates both fields and posts the phone, code and user id.
 * RoboSpice callbacks tell the two requests apart by tag, and the static mPhone and mReSendTime
 * carry the typed number and the remaining count over to later instances of this activity.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PFBindPhoneActivity extends BaseActivity implements View.OnClickListener, PFHeader.PFHeaderListener, RoboSpiceInterface{

	private PFHeader mHeaderLayout;
	
	private Button mLoginBtn;
	private Button mBtnResend;
	private EditText mPhoneEditText;
	private EditText mCheckCodeEditText;
	/**
	 * onDestroy saves the field's text here and initViews restores it. validatePhone also
	 * overwrites it and leaves it null when validation fails.
	 */
	private static String mPhone;		// 电话号码
	private String mCheckCode;
	/**
	 * Passed to setResult when the right header button is pressed.
	 */
	public static final int requestCodeRegister = 100;

	/**
	 * These tags identify which request a RoboSpice callback belongs to; they are compared
	 * ignoring case.
	 */
	static final String registerRequestTag = "registerRequestTag";
	static final String checkCodeRequestTag = "checkCodeRequestTag";
	static final String infoRequestTag = "infoRequestTag";
	public PropertyReveiver mReveiver;
	
	/**
	 * Seconds left before a resend is allowed. A value of 60 means no countdown is running, and
	 * values from 1 to 59 mean one is in progress.
	 */
	private static int mReSendTime = 60; // 短信重发剩余时间
	/**
	 * Each tick reposts through this static field, so after initViews replaces it, the countdown
	 * continues on the newest handler.
	 */
	static Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_pfbind_phone);
		
		initViews();
		initEvents();
		// Stays visible until the property broadcast arrives or a request callback dismisses it.
		showLoadingDialog("加载中...");
		mReveiver = new PropertyReveiver();
		// Registered before reloadUserProperty so the resulting broadcast cannot be missed.
		registerReceiver(mReveiver, new IntentFilter(
				"NOTIFICATION_PROPERTY_SUC"));
		AccountInfoManager.sharedManager().reloadUserProperty();
		
	}
	@Override
	protected void onDestroy() {
		mPhone = mPhoneEditText.getText().toString();
		/** 注销广播 */
		unregisterReceiver(mReveiver);
		super.onDestroy();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.registerActivity_header);
		mHeaderLayout.setDefaultTitle("手机绑定", "");
		
		mLoginBtn = (Button) findViewById(R.id.button_login_activity_main);
		mBtnResend = (Button) findViewById(R.id.btn_register_resend);
		mPhoneEditText = (EditText) findViewById(R.id.input_email);
		mCheckCodeEditText = (EditText) findViewById(R.id.input_verify);
		if (!TextUtils.isEmpty(mPhone)) {
			mPhoneEditText.setText(mPhone);
		}
		
		handler = new ResendHandler(mBtnResend);
	}

	@Override
	protected void initEvents() {
		mHeaderLayout.setListener(this);
		
		mLoginBtn.setOnClickListener(this);
		mBtnResend.setOnClickListener(this);
		
		// Clears pending ticks on the new handler, then restores the button from mReSendTime; for
		// example, 42 shows "重发(42)" and leaves the button disabled.
		handler.removeMessages(0);
		if (mReSendTime > 0 && mReSendTime < 60) {
			mBtnResend.setEnabled(false);
			mBtnResend.setText("重发(" + mReSendTime + ")");
		} else {
			mBtnResend.setText("获取验证码");
		}
	}

	
	private boolean matchPhone(String phone) {
		// Accepts exactly 11 digits, or "+" followed by at least three digits. matches() requires
		// the whole string, so "13800000000" passes and "+12" fails.
		Pattern pattern = Pattern.compile("(\\d{11})|(\\+\\d{3,})");
		Matcher matcher = pattern.matcher(phone);
		return matcher.matches();
	}

	private boolean isNull(EditText ev) {
		String str = ev.getText().toString().trim();
		// The text is trimmed first, so input made only of whitespace counts as empty.
		if (str == null || str.length() <= 0)
			return true;
		else
			return false;
	}
	
	private boolean validatePhone() {
		boolean ret = false;
		// Cleared first, so a failed validation leaves mPhone null rather than holding an earlier
		// number.
		mPhone = null;

		if (isNull(mPhoneEditText)) {
			showCustomToast("请输入手机号码");
			mPhoneEditText.requestFocus();
		} else {
			// 验证手机号码
			String text = mPhoneEditText.getText().toString().trim();
			
			boolean isPhone = matchPhone(text);
			if (isPhone) {
				mPhone = text;
				ret = true;
			} else {
				showCustomToast("手机号不正确");
				mPhoneEditText.requestFocus();
			}
		}
		
		return ret;
	}
	
	private boolean validateCheckCode() {
		boolean ret = false;
		// Cleared first for the same reason as mPhone, so only a non-empty trimmed code survives.
		mCheckCode = null;
		
		String checkCode = mCheckCodeEditText.getText().toString().trim();
		if (TextUtils.isEmpty(checkCode)) {
			showCustomToast("请输入验证码");
			mCheckCodeEditText.requestFocus();
		} else {
			mCheckCode = checkCode;
			ret = true;
		}
		
		return ret;
	}

	private void bind() {
		// 先验证输入的手机号码是否合法
		boolean ret = validatePhone();
		// Short-circuits: the check code is validated, and its toast shown, only when the phone
		// number passes.
		ret = ret && validateCheckCode();
		
		if (ret) {
			bindWithPhone(mPhone, mCheckCode);
		}
	}
	
	private void getCheckCode() {
		boolean ret = validatePhone();
		if (ret) {
			getCheckCodeWithPhone(mPhone);
			// The first message is handled at once, dropping the count from 60 to 59 and
			// scheduling one tick per second after that.
			handler.sendEmptyMessage(0);
		}
			
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.button_login_activity_main) {
			bind();
		} else if (id == R.id.btn_register_resend) {
			getCheckCode();
		}
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
		setResult(requestCodeRegister);
		finish();
	}
	

	
	/**
	 * 手机绑定
	 * @param phone
	 * @param checkcode
	 */
	public void bindWithPhone(String phone, String checkcode) {
		showLoadingDialog("绑定中,请稍后...");
		
		try {
			String url = PFInterface.bindingPhoneUrl();
			
			JSONObject jObject = new JSONObject();
			jObject.put("phone", phone);
			jObject.put("checkCode", checkcode);
			// The user id comes from the logged-in account, so the number is bound to whoever is
			// signed in.
			jObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
			
			putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, jObject.toString(), registerRequestTag, this));
		}catch(Exception exception){
			
		}
		
	
	}
	
	/**
	 * 获取短信验证码
	 * 
	 * @param phoneNumber
	 */
	private void getCheckCodeWithPhone(String phoneNumber) {
		showLoadingDialog("加载中");
		String url = PFInterface.checkCodeUrl(phoneNumber);
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, false, checkCodeRequestTag, 0, this));
	}

	
	@Override
	public void onRequestSuccess(final RoboSpiceInstance request, String action, String type) {
		
		// The dialog is dismissed on the UI thread because this callback may run on another
		// thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				dismissLoadingDialog();
			}
		});
		
		try {
			// optInt yields 0 when "errorCode" is absent, so a response without it counts as
			// success.
			int errorCode = new JSONObject(action).optInt("errorCode");
			
			if (errorCode == 0) {
				
				if(request.getTag() .equalsIgnoreCase( registerRequestTag ) ) {
					// On a successful bind, the validated number is stored locally and the unbind
					// screen replaces this one.
					AccountInfoManager.sharedManager().saveLoginUserPhoneNum(mPhone);
					startActivity(PFUnbindPhoneActivity.class);
					finish();
				} else if (request.getTag().equalsIgnoreCase(checkCodeRequestTag)) {
					showCustomToast("验证码已发送");
				}
			} else {
				// Error code 5 is not routed to onRequestFailed, so it ends with the dialog
				// dismissed and no toast.
				if ((errorCode != 5))
					onRequestFailed(request, type);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			// A response that is not valid JSON is reported as a failure for its request tag.
			onRequestFailed(request, type);
		}

	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String action) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				dismissLoadingDialog();
			}
		});
		// The toast is chosen by tag; a request with any other tag only has its dialog dismissed.
		if(request.getTag() .equalsIgnoreCase( registerRequestTag ) ) {
			showCustomToast("绑定失败，请稍后重试");
		} else if (request.getTag().equalsIgnoreCase(checkCodeRequestTag)) {
			showCustomToast("网络请求失败，请稍后重试");
		}
	}
	
	
	/**
	 * Static and holding the button through a WeakReference, so it keeps no reference to the
	 * activity. It counts down the shared mReSendTime.
	 */
	static class ResendHandler extends Handler {
		public WeakReference<Button> resendBtn;

		ResendHandler(Button btn) {
			resendBtn = new WeakReference<Button>(btn);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Button mBtnResend = resendBtn.get();
			// Example: at 2 it drops to 1, shows "重发(1)" and schedules another tick. On the next
			// tick 1 is not greater than 1, so the count resets to 60 and the button is enabled
			// again.
			if (mReSendTime > 1) {
				mReSendTime--;
				if (mBtnResend != null) {
					mBtnResend.setEnabled(false);
					mBtnResend.setText("重发(" + mReSendTime + ")");
				}
				// Reposts through the static field rather than this instance, so a replaced
				// handler hands the countdown to the new one.
				handler.sendEmptyMessageDelayed(0, 1000);
			} else {
				mReSendTime = 60;
				if (mBtnResend != null) {
					mBtnResend.setEnabled(true);
					mBtnResend.setText("重    发");
				}
			}
		}
	}
	
	/** 属性更新 */
	class PropertyReveiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// Dismisses the loading dialog shown in onCreate.
			dismissLoadingDialog();
			String UnbindPhoneNum ;
			UnbindPhoneNum = AccountInfoManager.sharedManager().loginUserPhoneNum();
			// A non-empty stored number means the account is already bound, so this screen gives
			// way to the unbind screen.
			if(!TextUtils.isEmpty(UnbindPhoneNum)){
				startActivity(PFUnbindPhoneActivity.class);
				finish();
			}
		}

	}

}
