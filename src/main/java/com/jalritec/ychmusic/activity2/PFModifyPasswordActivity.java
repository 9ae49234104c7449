/*
 * Lets a logged-in user change their password. Tapping the button checks that the new and confirm
 * fields are not empty, then posts a JSON body to the modify-password URL through
 * RoboSpiceManager. The server's reply arrives in onRequestSuccess or onRequestFailed, and both
 * dismiss the loading dialog shown before sending. Error code 0 closes the screen with a toast,
 * code 5 is ignored, and any other code or an unparseable body goes to the failure handler.
 * initViews must run before initEvents, because initEvents attaches listeners to the views it
 * looks up.
 */
package com.jalritec.ychmusic.activity2;

import android.os.Bundle;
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

import org.json.JSONException;
import org.json.JSONObject;

public class PFModifyPasswordActivity extends BaseActivity implements View.OnClickListener, PFHeader.PFHeaderListener, RoboSpiceInterface {
    /**
     * Tag attached to the request; onRequestSuccess compares it case-insensitively before treating
     * a reply as this screen's success.
     */
    static final String loginRequestTag = "loginRequestTag";

    private Button mLoginBtn;

    private EditText mEmailEditText;
    private EditText mPwdEditText;
    private EditText mPwdEditTextAgain;


    private PFHeader mHeaderLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfmodify_password);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.mainActivity_header);
        // The right header button is hidden, which matches the empty onRightClicked.
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("修改/设置密码", "");
        mLoginBtn = (Button) findViewById(R.id.button_login_activity_main);
        mEmailEditText = (EditText) findViewById(R.id.input_email);
        mPwdEditText = (EditText) findViewById(R.id.input_pwd);
        mPwdEditTextAgain = (EditText) findViewById(R.id.input_pwd_again);
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        mLoginBtn.setOnClickListener(this);
    }
    
    private boolean validatePwd(String pwd) {
        if (TextUtils.isEmpty(pwd)) return false;
        return true;
    }

    /**
     * Shows an alert and returns false when the text is null or empty; whitespace-only text passes
     * because the untrimmed value is checked.
     */
    private boolean validateNewPwd(String pwd) {
        if (TextUtils.isEmpty(pwd)) {
            showAlertDialog("提示", "请输入新密码");
            return false;
        }
        return true;
    }

    private boolean validateRePwd(String pwd) {
        if (TextUtils.isEmpty(pwd)) {
            showAlertDialog("提示", "请确认新密码");
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_login_activity_main:
                // The confirm field is checked only after the new one passes, so at most one alert
                // appears. New and confirm values are not compared here; both go to the server.
                if (validateNewPwd(mPwdEditText.getText().toString())) {
                    if (validateRePwd(mPwdEditTextAgain.getText().toString())) {
                        // The first argument, sent as oldPwd, is the text of the field bound to
                        // input_email.
                        modifyPassword(mEmailEditText.getText().toString().trim(),
                                mPwdEditText.getText().toString().trim(),
                                mPwdEditTextAgain.getText().toString().trim());
                    }
                }

                break;
        }
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    /**
     * Builds a JSON body with the keys userId, oldPwd, newPwd and rePwd. userId is taken from
     * AccountInfoManager's logged-in user.
     */
    public void modifyPassword(String oldpwd, String newpwd, String repwd) {
        showLoadingDialog("正在登录");
        try {
            String url = PFInterface.userModifyPasswordUrl();
            JSONObject data = new JSONObject();
            data.put("userId", AccountInfoManager.sharedManager().loginUserId());
            data.put("oldPwd", oldpwd);
            data.put("newPwd", newpwd);
            data.put("rePwd", repwd);
            RoboSpiceInstance request = RoboSpiceManager.getInstance().startPostRequest(this, url, data.toString(), loginRequestTag, this);
            putNetworkTask(request);
        } catch (Exception e) {

        }
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        // Posted through runOnUiThread so the dismissal runs on the UI thread whichever thread
        // delivers the callback; parsing below continues on the calling thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
            }
        });
        try {
            JSONObject result = new JSONObject(msg);
            // optInt yields 0 when the key is missing or not numeric, so a body of {} takes the
            // success path.
            int errorCode = result.optInt("errorCode");
            switch (errorCode) {
                case 0:
                    if (request.getTag().equalsIgnoreCase(loginRequestTag)) {
                        onBackPressed();
                        showCustomToast("设置成功");
                    }
                    break;
                // Code 5 leaves the screen open with no message; the dialog has already been
                // dismissed above.
                case 5:
                    break;
                default:
                    onRequestFailed(request, url);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A body that is not JSON, such as plain text, gets the same handling as a network
            // failure.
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
}
