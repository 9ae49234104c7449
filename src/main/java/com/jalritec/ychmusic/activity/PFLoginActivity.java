/*
 * Signs a user in with an account and password, or starts Weibo authorization, and then loads that
 * user's profile before closing. The login button runs the local checks and posts the credentials
 * under loginRequestTag. A successful reply stores the session and starts a profile request under
 * infoRequestTag. Both replies arrive in onRequestSuccess, which tells them apart by tag. The
 * profile reply either ends the screen with result requestCodeLogin or opens the complete-info
 * screen, whose result closes this screen too.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.weibo.WeiboInterface;
import com.jalritec.weibo.WeiboManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PFLoginActivity extends BaseActivity implements View.OnClickListener,
		PFHeader.PFHeaderListener, RoboSpiceInterface, WeiboInterface {

	private PFHeader mHeaderLayout;

	private Button mLoginBtn;// 登录
	private EditText mEmailEditText;// 账号
	private EditText mPwdEditText;// 密码

	public static final int requestCodeLogin = 10;
	static final String loginRequestTag = "loginRequestTag";
	static final String infoRequestTag = "infoRequestTag";
	private String mAccount;
	private String mPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);
		
		// Weibo sign-in only starts authorization here; its outcome comes back through
		// onActivityResult, which forwards to WeiboManager, and through the WeiboInterface
		// callbacks.
		Button weiboBtn = (Button)this.findViewById(R.id.weiboLoginBtn);
		weiboBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WeiboManager.getInstance().auth();
				
			}
			
		});

		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {

		mHeaderLayout = (PFHeader) findViewById(R.id.mainActivity_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("昵称邮箱登录", "subtitlebsubtitle");

		mLoginBtn = (Button) findViewById(R.id.button_login_activity_main);

		mEmailEditText = (EditText) findViewById(R.id.input_email);
		mPwdEditText = (EditText) findViewById(R.id.input_pwd);
	}

	@Override
	protected void initEvents() {

		mHeaderLayout.setListener(this);
		mLoginBtn.setOnClickListener(this);

	}
	
	private boolean matchEmail(String string){
		Pattern emailPat = Pattern.compile("\\w[\\w.-]*@[\\w.-]+\\.\\w+");
		return emailPat.matcher(string).matches();
	}
	
	/**
	 * Accepts exactly 11 digits, or '+' followed by at least 3 digits; "12345" fits neither and is
	 * later treated as a nickname.
	 */
	private boolean matchPhone(String string){
		Pattern phonePat = Pattern.compile("(\\d{11})|(\\+\\d{3,})");
		return phonePat.matcher(string).matches();
	}
	
	/**
	 * Trims first, so input of only spaces counts as empty.
	 */
	private boolean isNull(EditText editText) {
		String userName = editText.getText().toString().trim();
		if (userName == null || userName.length() <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Clears mAccount, then sets it only when the input is accepted. Input that is neither an
	 * email nor a phone number is still accepted as a nickname, so only empty input and some
	 * phone-shaped input are rejected.
	 */
	private boolean validateAccount() {
		mAccount = null;
		if (isNull(mEmailEditText)) {
			showCustomToast("请输入用户名或登录邮箱");
			mEmailEditText.requestFocus();
			return false;
		}
		String account = mEmailEditText.getText().toString().trim();
		if (matchEmail(account)) {
			mAccount = account;
			return true;
		}
		if (matchPhone(account)) {
			if (account.length() < 3) {
				showCustomToast("账号格式不正确");
				mEmailEditText.requestFocus();
				return false;
			}
			Pattern phonePat = Pattern.compile("(\\d{3,})|(\\+\\d{3,})");
			if (phonePat.matcher(account).matches()) {
				mAccount = account;
				return true;
			}
			showCustomToast("账号格式不正确");
			mEmailEditText.requestFocus();
			return false;
		}
		mAccount = account;
		return true;
	}

	/**
	 * The password is stored trimmed and is never rejected, so an empty password is still sent to
	 * the server.
	 */
	private boolean validatePwd() {
		mPassword = null;
		String pwd = mPwdEditText.getText().toString().trim();
		mPassword = pwd;
		return true;
	}

	/**
	 * Stops before any network call if the account check fails; the started or not-started state
	 * of the request manager is only logged and does not block the request.
	 */
	private void login() {
		if (!validateAccount() || !validatePwd()) {
			return;
		}
		if (!RoboSpiceManager.spiceManager.isStarted()) {
			Log.i("RoboSpicePost", "Not Started");
		} else {
			Log.i("RoboSpicePost", "Started");
		}
		loginWithAccount(mAccount, mPassword);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 登录
		case R.id.button_login_activity_main:
			login();
			break;

		default:
			break;
		}
	}

	// 点击返回按钮
	@Override
	public void onLeftClicked() {
		// Leaving the login screen drops any stored account, so the user ends up logged out.
		AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
		finish();
	}

	// 点击注册按钮， 注册页面
	@Override
	public void onRightClicked() {
		// Request code 100 is sent here, but onActivityResult checks result codes, not request
		// codes.
		Intent registerIntent = new Intent(getApplicationContext(),
				PFRegisterActivity.class);
		startActivityForResult(registerIntent, 100);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 100 comes back from registration and 200 from the complete-info screen;
		// either one means the user is now signed in, so this screen closes with requestCodeLogin.
		if (resultCode == 100) {
			setResult(requestCodeLogin);
			finish();
		}else if (resultCode == 200) {
			setResult(requestCodeLogin);
			finish();
		}
		if (WeiboManager.getInstance()!=null) {
			WeiboManager.getInstance().onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void toCompleteActivity() {
		Intent completeIntent = new Intent(PFLoginActivity.this,
				PFCompleteInfoActivity.class);
		startActivityForResult(completeIntent, 200);
	}

	public void loginWithAccount(String account, String pwd) {
		showLoadingDialog("正在登录");
		try {
			// Any earlier session is cleared before the new credentials are posted, so a failed
			// attempt leaves no old account in place.
			AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
			String urlStr = PFInterface.loginAccountUrl();
			JSONObject parameter = new JSONObject();
			parameter.put("account", account);
			parameter.put("password", pwd);

			putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(
					this, urlStr, parameter.toString(), loginRequestTag, this));
		} catch (Exception e) {
		}
	}
	
	public void loadUserInfoWithLogined(int userId){
		
		showLoadingDialog("正在登录");
		try {
			String urlStr = PFInterface.userInfoUrl(userId);
	
			putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(
					this, urlStr, false, infoRequestTag, 0, this));
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onRequestSuccess(RoboSpiceInstance request, final String msg,
			String url) {
		// The loading dialog is dismissed on the UI thread as soon as any reply arrives, before
		// the reply is parsed.
		runOnUiThread(
				new Runnable(){
					@Override
					public void run() {
						dismissLoadingDialog();									
					}
			
		});
		
		try {
			JSONObject object = new JSONObject(msg);
			// optInt gives 0 when "errorCode" is absent, so a reply without that field is handled
			// as a success.
			int errorCode = object.optInt("errorCode");
			if (errorCode == 0) {
				if (request.getTag().equalsIgnoreCase(loginRequestTag)) {
					AccountInfoManager.sharedManager()
					.saveAccountInfoWithLogin(object);
					final int userId = AccountInfoManager.sharedManager()
							.loginUserId();
					// The user id read back from the saved login reply drives the second request,
					// the profile load.
					loadUserInfoWithLogined(userId);
					Intent intent = new Intent(
							"NOTIFICATION_USER_LOG_IN");
					sendBroadcast(intent);

				} else if (request.getTag().equalsIgnoreCase(infoRequestTag)) {
					AccountInfoManager.sharedManager()
							.saveAccountInfoWithLoadedUserInfo(object);

					AccountInfoManager.sharedManager().reloadUserProperty();
					// The user is marked a teacher when "user.teacher" is present. Album access
					// then defaults to off and is turned on only when teacher.album_enable equals
					// "1", ignoring case.
					if(!object.optJSONObject("user").isNull("teacher")){
						AccountInfoManager.sharedManager().saveTeacher(true);
						AccountInfoManager.sharedManager().saveAlbumEnable(false);
						if(!object.optJSONObject("user").optJSONObject("teacher").isNull("album_enable")){
							if(
									object.optJSONObject("user").optJSONObject("teacher").optString("album_enable").equalsIgnoreCase("1")
							){
								AccountInfoManager.sharedManager().saveAlbumEnable(true);
							}
						}
					}else{
						AccountInfoManager.sharedManager().saveTeacher(false);
					}
					// The property broadcast is sent 150 ms after the profile is saved, not at
					// once.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							Intent intent = new Intent(
									"NOTIFICATION_PROPERTY_SUC");
							sendBroadcast(intent);
						}

					}, 150);
					int portrait = AccountInfoManager.sharedManager().loginUserPortrait();
					// A positive portrait value ends the login with requestCodeLogin. Otherwise
					// the user is sent to complete their profile, and that screen's result code
					// 200 closes this one.
					if (portrait>0) {
						setResult(requestCodeLogin);
						finish();
					}else {
						toCompleteActivity();
					}
										

				}
			}  else if (errorCode == 5) {
			
			} else {

				onRequestFailed(request, url);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onRequestFailed(request, url);
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String url) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissLoadingDialog();
				showCustomToast("网络请求失败，请稍后重试");
			}

		});
	}

	@Override
	public void onUserAPIInfoGet() {		
		String name = WeiboManager.getInstance().getWeiboNickname();
		String gender = WeiboManager.getInstance().getWeiboGender();
		String pic = WeiboManager.getInstance().getWeiboPicUrl();
		
		Log.i("WeiboManager", "name = " + name + ", gender = " + gender + ", picUrl = " + pic);
	}

	@Override
	public void onUserAPIInfoFailed() {
	
	}
}
