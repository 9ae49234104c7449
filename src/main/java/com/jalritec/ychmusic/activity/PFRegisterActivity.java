/*
 * Registers a new account from an email, password and nickname, then loads the new user's profile
 * before leaving the screen. A button click validates the three fields in turn and posts them as
 * JSON. The register response and a later profile GET both arrive in onRequestSuccess, which tells
 * them apart by their request tags. A successful registration stores the account, broadcasts a
 * login notice and starts the profile request, whose result stores teacher flags and then either
 * closes the screen with a result or opens the complete-info screen. That screen's result code 200
 * comes back through onActivityResult and closes this one too.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.os.Bundle;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PFRegisterActivity extends BaseActivity implements View.OnClickListener,
		PFHeader.PFHeaderListener, RoboSpiceInterface {

	/**
	 * Passed to setResult as the result code, not used as a request code, whenever this screen
	 * closes after registering or through the header's right button.
	 */
	public static final int requestCodeRegister = 100;

	/**
	 * These tags let onRequestSuccess tell the register response from the profile response, since
	 * both requests use this activity as their callback.
	 */
	final static String registerRequestTag = "registerRequestTag";
	final static String infoRequestTag = "infoRequestTag";

	private PFHeader mHeaderLayout;

	private Button mLoginBtn;
	private EditText mEmailEditText;
	private EditText mPwdEditText;
	private EditText mNicknameEditText;

	private String mEmail;
	private String mPassword;
	private String mNickname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.registerActivity_header);
		mHeaderLayout.setDefaultTitle("注册", "subtitlebsubtitle");

		mLoginBtn = (Button) findViewById(R.id.button_login_activity_main);
		mEmailEditText = (EditText) findViewById(R.id.input_email);
		mPwdEditText = (EditText) findViewById(R.id.input_pwd);
		mNicknameEditText = (EditText) findViewById(R.id.input_nickname);
	}

	@Override
	protected void initEvents() {
		mHeaderLayout.setListener(this);
		mLoginBtn.setOnClickListener(this);
	}

	/**
	 * 匹配邮箱
	 */
	private boolean matchEmail(String emailStr) {
		Pattern pattern = Pattern.compile("\\w[\\w.-]*@[\\w.-]+\\.\\w+");
		Matcher matcher = pattern.matcher(emailStr);
		return matcher.matches();
	}

	private boolean isNull(EditText editText) {
		String str = editText.getText().toString().trim();
		return (null == str || str.length() <= 0);
	}

	/**
	 * Clears mEmail first so a failed check never leaves an earlier value behind; on failure it
	 * shows a toast and moves focus to the field.
	 */
	private boolean validateEmail() {
		mEmail = null;
		if (isNull(mEmailEditText)) {
			showCustomToast("请输入邮箱");
			mEmailEditText.requestFocus();
			return false;
		} else {
			String email = mEmailEditText.getText().toString().trim();
			if (matchEmail(email)) {
				mEmail = email;
				return true;
			} else {
				showCustomToast("邮箱格式不正确");
				mEmailEditText.requestFocus();
				return false;
			}
		}
	}
	
	private boolean validateNickname() {
		mNickname = null;
		if (isNull(mNicknameEditText)) {
			showCustomToast("请输入用户昵称");
			mNicknameEditText.requestFocus();
			return false;
		} else {
			String nickname = mNicknameEditText.getText().toString().trim();
			mNickname = nickname;
			return true;
		}
	}

	/**
	 * Length is taken after trimming and must be 4 to 16 inclusive: "abc" is rejected, while
	 * "abcd" and any 16-character password pass.
	 */
	private boolean validatePwd() {
		mPassword = null;
		String password = mPwdEditText.getText().toString().trim();
		if (password.length() < 4) {
			showCustomToast("密码不能小于4位");
			mPwdEditText.requestFocus();
			return false;
		} else if (password.length() > 16) {
			showCustomToast("密码不能大于16位");
			mPwdEditText.requestFocus();
			return false;
		} else {
			mPassword = password;
			return true;
		}
	}

	private void register() {
		// The && stops at the first failing check, so only one toast shows, and the request goes
		// out only after all three fields have set their stored values.
		if (validateEmail() && validatePwd() && validateNickname()) {
			registerWithEmail(mEmail, mNickname, mPassword);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.button_login_activity_main:
			register();
			break;
		default:
			break;
		}
	}

	@Override
	public void onLeftClicked() {
		this.finish();
	}

	@Override
	public void onRightClicked() {
		setResult(requestCodeRegister);
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Switches on the result code, not the request code: 200 from the complete-info screen
		// closes this screen with the same result as a direct finish after registering.
		switch (resultCode) {
		case 200:
			setResult(requestCodeRegister);
			this.finish();
			break;
		}
	}

	public void toCompleteActivity() {
		Intent intent = new Intent(this, PFCompleteInfoActivity.class);
		startActivityForResult(intent, 200);
	}

	public void registerWithEmail(final String email, final String nickname,
			final String pwd) {
		showLoadingDialog("正在注册,请稍后...");
		try {
			AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
			String url = PFInterface.registAccountUrl();
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("email", email);
			jsonObj.put("password", pwd);
			jsonObj.put("nickname", nickname);
			String jsonContent = jsonObj.toString();
			RoboSpiceInstance task = RoboSpiceManager.getInstance()
					.startPostRequest(this, url, jsonContent,
							registerRequestTag, this);
			putNetworkTask(task);

		} catch (Exception e) {
		}
	}

	public void loadUserInfoWithLogined(int userId) {
		// Second step after registration. The loading dialog is shown again because the register
		// response already dismissed it, and infoRequestTag routes the reply to the profile
		// branch.
		showLoadingDialog("正在注册,请稍后...");
		try {
			String url = PFInterface.userInfoUrl(userId);
			RoboSpiceInstance task = RoboSpiceManager.getInstance()
					.startGetRequest(this, url, false, infoRequestTag, 0, this);
			putNetworkTask(task);
		} catch (Exception e) {
		}
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String result,
			String requestURL) {
		PFRegisterActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PFRegisterActivity.this.dismissLoadingDialog();
			}
		});

		try {
			JSONObject jsonObj = new JSONObject(result);
			// optInt yields 0 when errorCode is absent, so a JSON body without that key takes the
			// success branch.
			int error = jsonObj.optInt("errorCode");
			switch (error) {
			case 0:
				if (request.getTag().equalsIgnoreCase(registerRequestTag)) {
					AccountInfoManager.sharedManager().saveAccountInfoWithLogin(
							jsonObj);

					int userId = AccountInfoManager.sharedManager()
							.loginUserId();
					// The profile request starts before the login broadcast, and its result
					// decides whether the screen closes.
					loadUserInfoWithLogined(userId);
					Intent intent = new Intent("NOTIFICATION_USER_LOG_IN");
					sendBroadcast(intent);
					
				} else if (request.getTag().equalsIgnoreCase(infoRequestTag)) {
					AccountInfoManager.sharedManager().saveAccountInfoWithLoadedUserInfo(
							jsonObj);
					
					AccountInfoManager.sharedManager().reloadUserProperty();
					
					// A user object whose teacher field is not null marks the account as a
					// teacher. Album access then defaults to off and turns on only when
					// album_enable is "1", compared ignoring case.
					if(!jsonObj.optJSONObject("user").isNull("teacher")) {
						AccountInfoManager.sharedManager().saveTeacher(true);
						
						AccountInfoManager.sharedManager().saveAlbumEnable(false);
						if(!jsonObj.optJSONObject("user").optJSONObject("teacher").isNull("album_enable") && jsonObj.optJSONObject("user").optJSONObject("teacher").optString("album_enable").equalsIgnoreCase("1")) {
							AccountInfoManager.sharedManager().saveAlbumEnable(true);
						}
					}
					else
						AccountInfoManager.sharedManager().saveTeacher(false);

					int portrait = AccountInfoManager.sharedManager()
							.loginUserPortrait();
					// A stored portrait id above 0 ends registration here; 0 or less sends the
					// user to fill in profile details first.
					if (portrait > 0) {
						setResult(requestCodeRegister);
						this.finish();
					} else {
						toCompleteActivity();
					}
				}
				break;
			// Code 5 is ignored: the dialog is already dismissed and no toast is shown.
			case 5:
				break;
			default:
				// Any other code is handled like a network failure, with the generic retry toast.
				onRequestFailed(request, requestURL);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onRequestFailed(request, requestURL);
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String requestURL) {
		PFRegisterActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PFRegisterActivity.this.dismissLoadingDialog();
				PFRegisterActivity.this.showCustomToast("网络请求失败，请稍后重试");
			}
		});
	}
}
