/*
 * Runs the cash withdrawal form, where the user enters an Alipay name, account and a whole-number
 * amount and submits a withdrawal request. On start it shows a loading dialog and registers a
 * receiver that refreshes the balance hint. It then asks AccountInfoManager to reload the user's
 * property and sends a GET tagged "freshRequestTag" whose "tips" HTML is shown in mInfoView. The
 * submit button only becomes enabled once all three fields are filled. Pressing it runs
 * validateName, validateID and validateCash in that order, then POSTs the values tagged
 * registerRequestTag. Both requests report back through onRequestSuccess and onRequestFailed,
 * which branch on the tag.
 */
package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.jalritec.ychmusic.dialog.CustomDialogInterface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

public class PFEnchashmentActivity extends BaseActivity implements
		View.OnClickListener, PFHeader.PFHeaderListener, RoboSpiceInterface, TextWatcher {

	/**
	 * Passed by onRightClicked as the result code.
	 */
	public static final int requestCodeRegister = 100;
	private PFHeader mHeaderLayout;
	/**
	 * Marks the withdrawal POST so the callbacks can tell it from the "freshRequestTag" tips
	 * request.
	 */
	static final String registerRequestTag = "registerRequestTag";
	private EditText mNameEditText;
	private EditText mAccountEditText;
	private EditText mRmbEditText;
	private Button mLoginBtn;
    private HtmlView mInfoView;

	private String mName;
	private String mAccount;
	/**
	 * Amount in whole units as parsed by validateCash; 0 also passes the checks.
	 */
	private int mRmb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pfenchashment);

		initViews();
		initEvents();

		showLoadingDialog("加载中,请稍后");

        mReveiver = new PropertyReveiver();
        // Registered here and unregistered in onDestroy; a "NOTIFICATION_PROPERTY_SUC" broadcast
        // rewrites the balance hint with the reloaded value.
        registerReceiver(mReveiver, new IntentFilter("NOTIFICATION_PROPERTY_SUC"));

        AccountInfoManager.sharedManager().reloadUserProperty();

        loadContacts();
	}

    public PropertyReveiver mReveiver;
    @Override
    protected void onDestroy() {
        unregisterReceiver(mReveiver);
        super.onDestroy();
    }

    @Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.registerActivity_header);
		mHeaderLayout.setDefaultTitle("提现", "");
		mLoginBtn = (Button) findViewById(R.id.button_login_activity_main);
		mNameEditText = (EditText) findViewById(R.id.input_name);
		mAccountEditText = (EditText) findViewById(R.id.input_email);
		mInfoView = (HtmlView) findViewById(R.id.tipsView);

        // 余额
        mRmbEditText = (EditText) findViewById(R.id.input_verify);
        // Two decimals, so a balance of 12.5 shows as "当前余额12.50元".
        mRmbEditText.setHint(String.format("当前余额%.2f元",
                AccountInfoManager.sharedManager().userPropertyRMB()));

	}

	@Override
	protected void initEvents() {
		mHeaderLayout.setListener(this);
		mLoginBtn.setOnClickListener(this);
		mNameEditText.addTextChangedListener(this);
		mAccountEditText.addTextChangedListener(this);
		mRmbEditText.addTextChangedListener(this);
	}

	@Override
	public void onClick(View v) {

		int res = v.getId();
		if (res == R.id.button_login_activity_main) {
			encash();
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

	public void encashWithRmb(final String alipayName,
			final String alipayAccount, final int rmb) {
		showLoadingDialog("提交中,请稍后...");

		try {

			// Body keys are alipayName, alipayAccount, userId and rmb, with rmb sent as a JSON
			// number.
			String loginUrl = PFInterface.cashApplyUrl();
			JSONObject jsonSendMSG = new JSONObject();
			jsonSendMSG.put("alipayName", alipayName);
			jsonSendMSG.put("alipayAccount", alipayAccount);
			jsonSendMSG
					.put("userId", AccountInfoManager.sharedManager().loginUserId());
			jsonSendMSG.put("rmb", rmb);

			putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(
					this, loginUrl, jsonSendMSG.toString(), registerRequestTag,
					this));

		} catch (final Exception e) {

		}

	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request,
			final String jsonResponse, final String userAgent) {

		// Only the dialog dismissal is posted to the UI thread; the parsing below runs directly in
		// the callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
			}
		});

		try {
			JSONObject obj = new JSONObject(jsonResponse);
			int errorCode = obj.optInt("errorCode");
			if (errorCode == 0) {
				if (request.getTag().equalsIgnoreCase(registerRequestTag)) {

					// 提现成功
                    showSingleButtonDialog("提示", "申请提现成功", new CustomDialogInterface() {
                        @Override
                        public void onClick(View v) {
                            startActivity(PFEnchashmentHistoryActivity.class);
                            finish();
                        }
                    });
				}else if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    // The tips arrive HTML-escaped and are unescaped before display, so
                    // "&lt;b&gt;" becomes "<b>".
                    if(obj.has("tips")){
                        String html = StringEscapeUtils.unescapeHtml4(obj.optString("tips"));
                        mInfoView.loadHtml(html);
                    }
                }
            } else if (errorCode == 5) {

				// Error code 5 ends here with no toast; only the dialog dismissal above has been
				// done.
				return;
			} else {
				// Any other non-zero code goes through the failure path, which shows a toast only
				// for the withdrawal request.
				onRequestFailed(request, userAgent);

			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onRequestFailed(RoboSpiceInstance mRoboSpiceInstance,
			String errorDetail) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				dismissLoadingDialog();
			}
		});

		// A failed tips request closes the loading dialog without telling the user.
		if (mRoboSpiceInstance.getTag().equalsIgnoreCase(registerRequestTag)) {
			showCustomToast("请求失败，请稍后重试");
		}
	}

    /**
     * Matches the whole string as one or more digits: "250" and "0" pass, while "12.5", "-3" and
     * "1 0" fail.
     */
    private boolean matchMoney(String phone){
        String p = "(\\d{1,})";
        Pattern pattern = Pattern.compile(p);
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
    }

    private boolean isNull(EditText codeEditText){

        String code = codeEditText.getText().toString().trim();
        // Input that is empty after trimming counts as empty, so a field holding only spaces
        // counts as empty.
        if (code == null || code.length() <= 0) {
            return true;
        }

        return false;
    }

    private boolean validateCash(){
        // Reset first so a failed check never leaves an earlier amount in mRmb.
        mRmb = 0;
        if (isNull(mRmbEditText)) {
            showAlertDialog("提示", "请输入金额");
            mRmbEditText.requestFocus();
            return false;
        }

        String rmb = mRmbEditText.getText().toString().trim();
        if(!matchMoney(rmb)){
            showAlertDialog("提示", "金额不正确");
            mRmbEditText.requestFocus();
            return false;
        }

        // Leading zeros are dropped ("007" gives 7). Digit strings above 2147483647 pass the
        // pattern but make valueOf throw NumberFormatException, which is reported as a bad amount.
        try {
            mRmb = Integer.valueOf(rmb);
        } catch (NumberFormatException e) {
            showAlertDialog("提示", "金额不正确");
            mRmbEditText.requestFocus();
            return false;
        }
        return true;
    }


    private boolean validateID(){
        // Cleared before checking so encash never sends a stale account.
        mAccount = null;
        String code = mAccountEditText.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            showAlertDialog("提示", "请输入支付宝账号");
            mAccountEditText.requestFocus();
            return false;
        }

        mAccount = code;
        return true;
    }

    private boolean validateName(){

        mName = null;
        String code = mNameEditText.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            showAlertDialog("提示", "请输入支付宝用户名");
            mNameEditText.requestFocus();
            return false;
        }

        mName = code;
        return true;
    }

    /**
     * Stops at the first failing check, which shows its own alert and focuses its field; mName,
     * mAccount and mRmb are all set only when every check passes.
     */
    private void encash(){
        if(!validateName()){
            return;
        }
        if(!validateID()){
            return;
        }
        if(!validateCash()){
            return;
        }

        encashWithRmb(mName, mAccount, mRmb);

    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

		// Bold once an amount is typed, plain while the field is blank.
		mRmbEditText.setTypeface(isNull(mRmbEditText) ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);

		// All three fields are checked on every edit because this one watcher serves all of them;
		// a field holding only spaces keeps the button disabled.
		mLoginBtn.setEnabled(!TextUtils.isEmpty(s.toString().trim())
                && !isNull(mNameEditText)
                && !isNull(mAccountEditText)
                && !isNull(mRmbEditText));
	}

    private void loadContacts() {

        // The reply to this request is handled in the "freshRequestTag" branch of
        // onRequestSuccess, which loads its "tips" into mInfoView.
        String basePanafengBaseUrl = PFInterface.cashInfoUrl(AccountInfoManager.sharedManager().loginUserId());

        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, basePanafengBaseUrl,
                74, "freshRequestTag",
                0, this));
    }

    class PropertyReveiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 余额
            mRmbEditText.setHint(String.format("当前余额%.2f元",
                    AccountInfoManager.sharedManager().userPropertyRMB()));

        }
    }
}
