/*
 * A phone-number registration screen: it checks the phone, password, nickname and verification
 * code, then registers with a POST and chains a user-info GET. Whether it finishes or opens a
 * follow-up page depends on the loaded profile and the teacher checkbox. Every network reply comes
 * back through onRequestSuccess or onRequestFailed and is routed by its request tag. A static
 * countdown driven by ResendHandler keeps the resend button disabled for about a minute after a
 * code is requested. Phone and nickname text are kept in static fields across page instances.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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

//本页面有注册类型，昵称、登陆手机号、用户密码、验证码输入四个输入框，及注册按钮
public class PFPhoneRegisterActivity extends BaseActivity implements View.OnClickListener,
        PFHeader.PFHeaderListener, RoboSpiceInterface {

    private EditText mPhoneEditText;

    private EditText mPwdEditText;

    private EditText mNicknameEditText;

    private EditText mCheckCodeEditText;

    // 静态保存，页面重新打开时恢复输入
    private static String mPhone;

    /**
     * Holds the password only after validatePwd accepts it; it is reset to null on each attempt.
     */
    private String mPassword;

    private static String mNickname;

    private String mCheckCode;

    private CheckBox teacherCheck;

    private Button mLoginBtn;

    private PFHeader mHeaderLayout;

    /**
     * Passed back to the caller as a result code, not a request code, whenever the page finishes
     * after registering or through the right header button.
     */
    public static final int requestCodeRegister = 100;

    /**
     * Set after the teacher page is opened once, so the next 200 result from a child finishes this
     * page instead of reopening it.
     */
    private boolean mTeacherModified = false;

    private Button mBtnResend;

    /**
     * Static so the countdown survives a new instance of the page. Values from 1 to 59 mean a
     * countdown is running; 60 means idle.
     */
    private static int mReSendTime = 60;

    /**
     * Static so pending ticks posted by an older handler call sendEmptyMessageDelayed on the
     * newest instance, which updates the current page's button.
     */
    static Handler handler;

    static final String registerRequestTag = "registerRequestTag";

    static final String infoRequestTag = "infoRequestTag";

    static final String checkCodeRequestTag = "checkCodeRequestTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_pfphone_register);
        this.initViews();
        this.initEvents();
    }

    @Override
    protected void onDestroy() {
        // Saves the current text so initViews can refill these two fields when the page is opened
        // again.
        mPhone = mPhoneEditText.getText().toString();
        mNickname = mNicknameEditText.getText().toString();
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.registerActivity_header);
        mHeaderLayout.setDefaultTitle("注册", "subtitlebsubtitle");
        mLoginBtn = (Button) findViewById(R.id.button_login_activity_main);
        mBtnResend = (Button) findViewById(R.id.btn_register_resend);
        mPhoneEditText = (EditText) findViewById(R.id.input_email);
        mPwdEditText = (EditText) findViewById(R.id.input_pwd);
        mNicknameEditText = (EditText) findViewById(R.id.input_nickname);
        mCheckCodeEditText = (EditText) findViewById(R.id.input_verify);
        teacherCheck = (CheckBox) findViewById(R.id.has_read);

        if (!TextUtils.isEmpty(mPhone)) {
            mPhoneEditText.setText(mPhone);
        }
        if (!TextUtils.isEmpty(mNickname)) {
            mNicknameEditText.setText(mNickname);
        }

        // Replacing the handler here moves later countdown ticks to this page's button; the first
        // tick still pending on the old handler may touch only a stale or cleared reference.
        handler = new ResendHandler(mBtnResend);
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        mLoginBtn.setOnClickListener(this);
        mBtnResend.setOnClickListener(this);
        // Restores a countdown that was running when an earlier instance closed, e.g. mReSendTime
        // 42 shows the button disabled as "重发(42)".
        if (mReSendTime > 0 && mReSendTime < 60) {
            mBtnResend.setEnabled(false);
            mBtnResend.setText("重发(" + mReSendTime + ")");
        } else {
            mBtnResend.setText("获取验证码");
        }
    }

    // 重发倒计时，每秒更新一次按钮
    static class ResendHandler extends Handler {
        public WeakReference<Button> resendBtn;

        ResendHandler(Button btn) {
            resendBtn = new WeakReference<Button>(btn);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Button mBtnResend = resendBtn.get();
            // Starting from 60, the first tick shows 59 and reposts itself every second. When the
            // tick finds the value at 1, it resets to 60 and re-enables the button, so the button
            // stays disabled for about 59 seconds.
            if (mReSendTime > 1) {
                mReSendTime--;
                if (mBtnResend != null) {
                    mBtnResend.setEnabled(false);
                    mBtnResend.setText("重发(" + mReSendTime + ")");
                }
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

    //验证手机号格式
    private boolean matchPhone(String phone) {
        // Accepts exactly eleven digits, or "+" followed by at least three digits. For example,
        // "12345678901" and "+861" match, but "+86" and "1234567890" do not.
        Pattern pattern = Pattern.compile("(\\d{11})|(\\+\\d{3,})");
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
    }

    //验证输入框是否为空
    private boolean isNull(final EditText editText) {
        String text = editText.getText().toString().trim();
        if (text == null || text.length() <= 0) {
            return true;
        }
        return false;
    }

    //判断输入的手机号是否合法
    private boolean validatePhone() {
        boolean validate = false;
        // Cleared first so a failed check never leaves an older number in mPhone.
        mPhone = null;
        // 先检查手机号为空
        if (isNull(mPhoneEditText)) {
            showCustomToast("请输入手机号码");
            mPhoneEditText.requestFocus();
        } else {
            String phone = mPhoneEditText.getText().toString().trim();
            // 检查手机号是否合法
            if (matchPhone(phone)) {
                mPhone = phone;
                validate = true;
            } else {
                showCustomToast("手机号不正确");
                mPhoneEditText.requestFocus();
            }
        }
        return validate;
    }

    //判断用户昵称是否为空
    private boolean validateNickname() {
        boolean validate = false;
        mNickname = null;
        // 先检查昵称为空
        if (isNull(mNicknameEditText)) {
            showCustomToast("请输入用户昵称");
            mNicknameEditText.requestFocus();
        } else {
            String text = mNicknameEditText.getText().toString().trim();
            mNickname = text;
            validate = true;
        }
        return validate;
    }

    //密码长度不可小于4位、大于16位
    private boolean validatePwd() {
        boolean validate = false;
        mPassword = null;
        String text = mPwdEditText.getText().toString().trim();
        // Length is checked after trimming, so 4 to 16 characters inclusive pass; a 3-character or
        // a 17-character password is rejected with its own toast.
        if (text.length() < 4) {
            showCustomToast("密码不能小于4位");
            mPwdEditText.requestFocus();
        } else if (text.length() > 16) {
            showCustomToast("密码不能大于16位");
            mPwdEditText.requestFocus();
        } else {
            mPassword = text;
            validate = true;
        }
        return validate;
    }

    //验证验证码不可为空
    private boolean validateCheckCode() {
        boolean validate = false;
        mCheckCode = null;
        String text = mCheckCodeEditText.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            showCustomToast("请输入验证码");
            mCheckCodeEditText.requestFocus();
        } else {
            mCheckCode = text;
            validate = true;
        }
        return validate;
    }

    private void register() {
        // The && short-circuits, so validation stops at the first bad field, giving one toast and
        // focus on that field. Only when all four pass are the m* fields filled for the request.
        boolean isValidate = this.validatePhone() && this.validatePwd()
                && this.validateNickname() && this.validateCheckCode();
        if (isValidate) {
            registerWithPhone(mPhone, mNickname, mPassword, mCheckCode);
        }
    }

    private void getCheckCode() {
        boolean isValidate = this.validatePhone();
        if (isValidate) {
            getCheckCodeWithPhone(mPhone);
            // The countdown starts as soon as the request is sent, whatever the server later
            // replies.
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onClick(View arg0) {
        int id = arg0.getId();
        if (id == R.id.button_login_activity_main) {//点击“注册”按钮，进行注册
            this.register();
        } else if (id == R.id.btn_register_resend) {
            getCheckCode();
        }
    }

    @Override
    public void onLeftClicked() {
        this.finish();
    }

    @Override
    public void onRightClicked() {
        // Finishes with requestCodeRegister as the result code, the same code used after a
        // successful registration.
        this.setResult(requestCodeRegister);
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both child pages are started with code 200, so only their result code is checked here. A
        // 200 result first opens the teacher page if the box is ticked and it has not been opened
        // yet; later 200 results, or 500, finish this page.
        if (resultCode == 200) {
            if (this.isTeacherChecked() && !mTeacherModified) {
                // 跳转到教师信息填写页面
                this.toPFTeacherModifyActivity();
                mTeacherModified = true;
            } else {
                this.setResult(requestCodeRegister);
                this.finish();
            }
        } else if (resultCode == 500) {
            this.setResult(requestCodeRegister);
            this.finish();
        }
    }

    public void toCompleteActivity() {
        // 跳转到完善信息
        Intent intent = new Intent(this, PFCompleteInfoActivity.class);
        this.startActivityForResult(intent, 200);
    }


    private boolean isTeacherChecked() {
        return teacherCheck.isChecked();
    }

    public void toPFTeacherModifyActivity() {
        // 跳转到教师信息填写页面
        Intent intent = PFTeacherModifyActivity.createActivity(PFPhoneRegisterActivity.this,
                "REGIST_MODE");
        this.startActivityForResult(intent, 200);
    }

    public void registerWithPhone(String phone, String nickname, String password, String checkcode) {
        this.showLoadingDialog("正在注册,请稍后...");
        try {
            // Any existing login is cleared before the new account is saved by the register reply.
            AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
            String url = PFInterface.registPhoneUrl();
            JSONObject json = new JSONObject();
            json.put("phone", phone);
            json.put("password", password);
            json.put("nickname", nickname);
            json.put("checkCode", checkcode);
            RoboSpiceInstance instance = RoboSpiceManager.getInstance().startPostRequest(this, url,
                    json.toString(), registerRequestTag, this);
            // The response arrives later in onRequestSuccess or onRequestFailed and is matched by
            // registerRequestTag.
            this.putNetworkTask(instance);
        } catch (Exception e) {
        }
    }

    /**
     * Called only after a successful registration, with the id just saved from the register reply.
     * It keeps the same loading text so the two steps appear as one.
     */
    public void loadUserInfoWithLogined(int userId) {
        this.showLoadingDialog("正在注册,请稍后...");
        try {
            String url = PFInterface.userInfoUrl(userId);
            RoboSpiceInstance instance = RoboSpiceManager.getInstance().startGetRequest(this, url,
                    false, infoRequestTag, 0, this);
            this.putNetworkTask(instance);
        } catch (Exception e) {
        }
    }

    private void getCheckCodeWithPhone(String phone) {
        this.showLoadingDialog("加载中");
        String url = PFInterface.checkCodeUrl(phone);
        RoboSpiceInstance instance = RoboSpiceManager.getInstance().startGetRequest(this, url,
                false, checkCodeRequestTag, 0, this);
        this.putNetworkTask(instance);
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String text, String url) {
        // runOnUiThread makes sure the dialog is dismissed on the UI thread.
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                PFPhoneRegisterActivity.this.dismissLoadingDialog();
            }
        });

        try {
            final JSONObject json = new JSONObject(text);
            // optInt gives 0 when errorCode is absent, so a reply without the field takes the
            // success path.
            final int errorCode = json.optInt("errorCode");

            if (errorCode == 0) {
                if (request.getTag().equalsIgnoreCase(registerRequestTag)) {
                    // The id must be saved before loginUserId is read on the next line, which
                    // supplies the id for the info request.
                    AccountInfoManager.sharedManager().saveAccountInfoWithLogin(json);

                    // 请求用户全部信息userinfo
                    final int userId = AccountInfoManager.sharedManager().loginUserId();
                    loadUserInfoWithLogined(userId);

                    Intent intent = new Intent("NOTIFICATION_USER_LOG_IN");
                    sendBroadcast(intent);
                } else if (request.getTag().equalsIgnoreCase(infoRequestTag)) {
                    AccountInfoManager.sharedManager().saveAccountInfoWithLoadedUserInfo(json);
                    AccountInfoManager.sharedManager().reloadUserProperty();
                    // A null or absent teacher object marks the user as a non-teacher. Otherwise
                    // album access starts false and becomes true only when album_enable is "1",
                    // compared without case.
                    if (json.optJSONObject("user").isNull("teacher")) {
                        AccountInfoManager.sharedManager().saveTeacher(false);
                    } else {
                        AccountInfoManager.sharedManager().saveTeacher(true);
                        AccountInfoManager.sharedManager().saveAlbumEnable(false);
                        if (!json.optJSONObject("user").optJSONObject("teacher").isNull("album_enable")) {
                            String has_album = json.optJSONObject("user").optJSONObject("teacher")
                                    .optString("album_enable");
                            if (has_album.equalsIgnoreCase("1")) {
                                AccountInfoManager.sharedManager().saveAlbumEnable(true);
                            }
                        }
                    }

                    int portrait = AccountInfoManager.sharedManager().loginUserPortrait();
                    // A positive portrait value ends registration. Otherwise the user is sent to
                    // complete the profile, whose result returns through onActivityResult.
                    if (portrait > 0) {
                        // 用户头像存在，直接返回
                        PFPhoneRegisterActivity.this.setResult(requestCodeRegister);
                        PFPhoneRegisterActivity.this.finish();
                    } else {
                        PFPhoneRegisterActivity.this.toCompleteActivity();
                    }
                } else if (request.getTag().equalsIgnoreCase(checkCodeRequestTag)) {
                    showCustomToast("验证码已发送");
                }
            } else if (errorCode == 5) {
                // 错误码5不作失败处理
            } else {
                this.onRequestFailed(request, url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON is treated like a failed request, which shows the toast for its tag.
            this.onRequestFailed(request, url);
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String text) {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                PFPhoneRegisterActivity.this.dismissLoadingDialog();
            }
        });

        // Registration and user-info failures show the same message because both belong to one
        // registration attempt.
        if (request.getTag().equalsIgnoreCase(registerRequestTag)) {
            showCustomToast("注册失败，请稍后重试");
        } else if (request.getTag().equalsIgnoreCase(infoRequestTag)) {
            showCustomToast("注册失败，请稍后重试");
        } else if (request.getTag().equalsIgnoreCase(checkCodeRequestTag)) {
            showCustomToast("网络请求失败，请稍后重试");
        }

    }
}
