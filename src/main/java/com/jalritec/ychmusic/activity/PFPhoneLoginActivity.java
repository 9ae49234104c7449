/*
 * Runs a login screen that takes a phone number and password, or a Weibo or Weixin authorization,
 * and can also send the user to the account-login or registration screens. Each login path clears
 * stored account info and posts JSON through RoboSpiceManager with a tag naming the request.
 * onRequestSuccess then sorts the reply by that tag. A successful login saves the account,
 * broadcasts a login notice and fetches the user's info; that second reply records teacher and
 * album flags, then either closes with requestCodeLogin or opens the profile-completion screen.
 * Weixin codes, and nicknames typed for Weibo or Weixin sign-ups, return as broadcasts to two
 * receivers that onCreate registers and onDestroy releases.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFHeader.PFHeaderListener;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.weibo.WeiboInterface;
import com.jalritec.weibo.WeiboManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFResetNicknameActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PFPhoneLoginActivity extends BaseActivity implements OnClickListener, PFHeaderListener, RoboSpiceInterface, WeiboInterface {
    /**
     * Each request carries one of these tags so onRequestSuccess can tell which call a reply
     * answers; most branches compare them case-insensitively.
     */
    static final String loginRequestTag = "loginRequestTag";
    static final String loginSinaRequestTag = "loginSinaRequestTag";
    static final String registerSinaRequestTag = "registerSinaRequestTag";
    static final String loginWeixinRequestTag = "loginWeixinRequestTag";
    static final String infoRequestTag = "infoRequestTag";


    /**
     * Result this screen hands back to its caller when a login finishes, whether it finished here
     * or in a child screen.
     */
    public static final int requestCodeLogin = 10;

    private EditText mEmailEditText;
    private EditText mPwdEditText;
    private Button mLoginBtn;
    private Button mRegistBtn;
    private Button mMailLoginBtn;

    private PFHeader mHeaderLayout;

    /**
     * Only validatePhone and validatePwd fill these, and each resets its field to null first, so
     * after a failed check the field holds null rather than an older value.
     */
    private String mAccount;
    private String mPassword;

    /**
     * Created on the first Weixin login attempt and reused on later ones.
     */
    private IWXAPI mWeixinAPI;

    private WeixinCodeReciever mWeixinCodeReciever;
    private WeiboNameReciever mWeiboNameReciever;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pfphone_login);

        // Weibo setup errors are only printed; the screen still opens and the Weibo button then
        // relies on what auth() reports.
        try {
            WeiboManager.getInstance().init(
                    this,
                    this,
                    "YOUR_WEIBO_APP_KEY",
                    "http://www.redirect.example",
                    "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write",
                    this);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        Button siweiboButton = (Button) findViewById(R.id.weiboLoginBtn);
        siweiboButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                showLoadingDialog("连接中");

                // A false result from auth() closes the loading dialog and offers the Weibo store
                // page. On true the dialog stays up until onUserAPIInfoGet or onUserAPIInfoFailed
                // closes it.
                if (!WeiboManager.getInstance().auth()) {
                    dismissLoadingDialog();
                    showAlertDialog("提示", "在你的设备中没有找到新浪微博，请确认安装", new OnEnsureListener() {
                        @Override
                        public void ensure(boolean ensure) {
                            if (ensure) {
                                Uri uri = Uri.parse("market://details?id=" + "com.sina.weibo");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(Intent.createChooser(intent, "安装应用"));
                            }
                        }
                    });
                }
            }
        });

        Button weixinButton = (Button) findViewById(R.id.weixinLoginBtn);
        weixinButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                loginWithWeixin();
            }
        });

        initViews();
        initEvents();

        // These action names are the same ones the nickname prompts pass to
        // PFResetNicknameActivity, so a nickname entered there comes back to these receivers.
        mWeixinCodeReciever = new WeixinCodeReciever();
        registerAppReceiver(mWeixinCodeReciever, new IntentFilter("NOTIFICATION_FRESH_WEIXIN_CODE"));

        mWeiboNameReciever = new WeiboNameReciever();
        registerAppReceiver(mWeiboNameReciever, new IntentFilter("NOTIFICATION_FRESH_WEIBO_CODE"));
    }

    /**
     * RECEIVER_NOT_EXPORTED exists only from API 33 (TIRAMISU), so newer devices get the flag and
     * limit these receivers to broadcasts sent from within the app, while older ones use the
     * two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases both receivers registered in onCreate. Unregistering one that was never
        // registered throws, so this depends on onCreate having reached those lines.
        unregisterReceiver(mWeixinCodeReciever);
        unregisterReceiver(mWeiboNameReciever);
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.mainActivity_header);
        // The right header button is hidden, which is why onRightClicked has nothing to do.
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("登录", "");

        mHeaderLayout.setBackgroundColor(Color.TRANSPARENT);

        mLoginBtn = (Button) findViewById(R.id.button_login_activity_main);
        mRegistBtn = (Button) findViewById(R.id.button_regist_activity_main);
        mMailLoginBtn = (Button) findViewById(R.id.mailLoginBtn);

        mEmailEditText = (EditText) findViewById(R.id.input_email);
        mPwdEditText = (EditText) findViewById(R.id.input_pwd);

    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);

        mLoginBtn.setOnClickListener(this);
        mRegistBtn.setOnClickListener(this);
        mMailLoginBtn.setOnClickListener(this);
    }

    /**
     * Accepts either exactly eleven digits, or a plus sign followed by at least three digits.
     * matches() needs the whole string to fit, so "13800000000" passes, while ten digits or "+86"
     * (only two digits after the plus) fail.
     */
    private boolean matchPhone(String num) {
        String regex = "(\\d{11})|(\\+\\d{3,})";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(num);
        return matcher.matches();
    }

    /**
     * Because of trim, input that is only whitespace counts as empty.
     */
    private boolean isNull(EditText editText) {
        String text = editText.getText().toString().trim();
        if (text == null || text.length() <= 0)
            return true;
        else
            return false;
    }

    // 验证手机号
    private boolean validatePhone() {
        // Every failure shows a toast and returns focus to the phone field; on success mAccount
        // holds the trimmed number.
        mAccount = null;
        if (isNull(mEmailEditText)) {
            showCustomToast("请输入手机号码");
            mEmailEditText.requestFocus();
            return false;
        } else {
            String phone = mEmailEditText.getText().toString().trim();
            if (matchPhone(phone)) {
                if (phone.length() < 3) {
                    showCustomToast("手机格式不正确");
                    mEmailEditText.requestFocus();
                    return false;
                } else {
                    String regex = "(\\d{3,})|(\\+\\d{3,})";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(phone);
                    boolean isMatch = matcher.matches();
                    if (isMatch) {
                        mAccount = phone;
                        return true;
                    } else {
                        showCustomToast("手机格式不正确");
                        mEmailEditText.requestFocus();
                        return false;
                    }
                }
            } else {
                showCustomToast("手机格式不正确");
                mEmailEditText.requestFocus();
                return false;
            }
        }
    }

    /**
     * A blank password fails silently, with no toast, unlike the phone check.
     */
    private boolean validatePwd() {
        mPassword = null;
        String password = mPwdEditText.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            return false;
        } else {
            mPassword = password;
            return true;
        }
    }

    private void login() {

        if (!validatePhone())
            return;

        if (!validatePwd())
            return;

        // Only logs whether the request manager has started; the login goes ahead either way.
        if (!RoboSpiceManager.spiceManager.isStarted()) {
            Log.i("RoboSpicePost", "Not Started");
        } else {
            Log.i("RoboSpicePost", "Started");
        }

        loginWithPhone(mAccount, mPassword);
    }

    private void regist() {
        // With phone_force set to true, registration opens PFPhoneRegisterActivity with request
        // code 100.
        boolean phone_force = true;

        if (!phone_force) {
            Intent toIntent = new Intent(getApplicationContext(), PFRegisterActivity.class);
            startActivityForResult(toIntent, 100);
        } else {
            Intent toIntent = new Intent(getApplicationContext(), PFPhoneRegisterActivity.class);
            startActivityForResult(toIntent, 100);
        }

    }

    /**
     * If the account-login screen returns result code 10, onActivityResult counts that as a
     * finished login and closes this screen.
     */
    private void loginWithAccount() {
        Intent toIntent = new Intent(getApplicationContext(), PFLoginActivity.class);
        startActivityForResult(toIntent, 10);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_login_activity_main) {
            login();

        } else if (id == R.id.button_regist_activity_main) {
            regist();
        } else if (id == R.id.mailLoginBtn) {
            loginWithAccount();
        }
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {
    }

    @Override
    public void onBackPressed() {

        // Leaving without logging in clears any stored account and broadcasts a cancel notice
        // before the normal back handling closes the screen.
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();

        Intent intent = new Intent("NOTIFICATION_USER_LOG_IN_CANCEL");
        sendBroadcast(intent);

        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result codes 100, 200 and 10 all mean a child screen completed login, so each one closes
        // this screen with requestCodeLogin. Any other result goes to WeiboManager, whose
        // auth flow returns here.
        if (resultCode == 100) {
            setResult(requestCodeLogin);
            finish();
        } else if (resultCode == 200) {
            setResult(requestCodeLogin);
            finish();
        } else if (resultCode == 10) {
            setResult(requestCodeLogin);
            finish();
        } else {
            if (WeiboManager.getInstance() != null)
                WeiboManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * If this screen finishes with result code 200, onActivityResult closes the login screen as
     * well.
     */
    public void toCompleteActivity() {
        Intent toIntent = new Intent(this, PFCompleteInfoActivity.class);
        startActivityForResult(toIntent, 200);
    }

    /**
     * Sends the id held by WeiboManager as sinaToken. A non-zero reply other than 12 or 120 makes
     * onRequestSuccess fall back to registerWithSinaUserId.
     */
    public void loginWithSinaUserId(String code) {
        this.showLoadingDialog("正在登录");
        try {

            // Stored account info is cleared before the request, so until a reply is saved no user
            // is recorded.
            AccountInfoManager.sharedManager().clearAccountInfoWithLogout();

            String url = PFInterface.loginSinaUrl();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sinaToken", code);

            RoboSpiceInstance instance = RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), loginSinaRequestTag,
                    this);
            this.putNetworkTask(instance);
        } catch (Exception exception) {

        }
    }

    /**
     * If the reply has errorCode 5, the nickname prompt opens with the server's errorDetail. The
     * nickname entered there comes back through WeiboNameReciever, which calls this method again.
     */
    public void registerWithSinaUserId(String code, String nickname) {
        this.showLoadingDialog("正在登录");
        try {

            AccountInfoManager.sharedManager().clearAccountInfoWithLogout();

            String url = PFInterface.registSinaUrl();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sinaToken", code);
            jsonObject.put("nickname", nickname);

            RoboSpiceInstance instance = RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(),
                    registerSinaRequestTag, this);
            this.putNetworkTask(instance);
        } catch (Exception exception) {

        }
    }

    /**
     * Makes no server call itself: sendReq hands a SendAuth request with scope snsapi_userinfo to
     * the Weixin app. The code that comes back is picked up by WeixinCodeReciever, which listens
     * for NOTIFICATION_FRESH_WEIXIN_CODE.
     */
    private void loginWithWeixin() {
        if (mWeixinAPI == null) {
            mWeixinAPI = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
        }

        if (!mWeixinAPI.isWXAppInstalled()) {

            dismissLoadingDialog();
            showAlertDialog("提示", "在你的设备中没有找到微信，请确认安装", new OnEnsureListener() {
                @Override
                public void ensure(boolean ensure) {
                    if (ensure) {
                        Uri uri = Uri.parse("market://details?id=" + "com.tencent.mm");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(intent, "安装应用"));
                    }
                }
            });

        } else {

            mWeixinAPI.registerApp("YOUR_WEIXIN_APP_ID");
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "WEIXIN_STATE";
            // If sendReq returns false, the request never reached Weixin, so only a toast appears
            // and no loading dialog is left open.
            if (mWeixinAPI.sendReq(req)) {
                showLoadingDialog("加载中");
            } else {
                showCustomToast("登录异常");
            }
        }
    }

    /**
     * The nickname is sent only when non-null. On the reply, errorCode 14 opens the Weixin
     * nickname prompt and 13 shows errorDetail as a toast.
     */
    public void loginWithWeixinCode(String code, String nickname) {
        this.showLoadingDialog("正在登录");
        try {
            AccountInfoManager.sharedManager().clearAccountInfoWithLogout();

            String url = PFInterface.registWeixinUrl();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", code);
            jsonObject.put("appId", "YOUR_WEIXIN_APP_ID");
            if (nickname != null)
                jsonObject.put("nickname", nickname);

            RoboSpiceInstance instance = RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(),
                    loginWeixinRequestTag, this);
            this.putNetworkTask(instance);
        } catch (Exception exception) {

        }
    }


    /**
     * The phone number and password go out as a JSON body, and the reply is tagged
     * loginRequestTag.
     */
    public void loginWithPhone(String account, String pwd) {

        this.showLoadingDialog("正在登录");
        try {
            AccountInfoManager.sharedManager().clearAccountInfoWithLogout();

            String url = PFInterface.loginPhoneUrl();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("phone", account);
            jsonObject.put("password", pwd);

            RoboSpiceInstance instance = RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), loginRequestTag,
                    this);
            this.putNetworkTask(instance);
        } catch (Exception exception) {

        }

    }

    /**
     * Account info is not cleared here, because the login reply has just saved it. The request is
     * a GET tagged infoRequestTag.
     */
    public void loadUserInfoWithLogined(int userId) {

        this.showLoadingDialog("正在登录");
        try {
            String url = PFInterface.userInfoUrl(userId);
            RoboSpiceInstance instance = RoboSpiceManager.getInstance().startGetRequest(this, url, false, infoRequestTag, 0, this);
            this.putNetworkTask(instance);
        } catch (Exception exception) {

        }
    }

    /**
     * The fields keep the last code and name received. A later broadcast carrying only a name
     * therefore reuses the stored code, which is how the nickname prompt resends the Weixin
     * sign-up.
     */
    public class WeixinCodeReciever extends BroadcastReceiver {

        public String weixinCode;
        public String weixinName;

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("code")) {
                weixinCode = intent.getStringExtra("code");
            }
            if (intent.hasExtra("name")) {
                weixinName = intent.getStringExtra("name");
            }

            loginWithWeixinCode(weixinCode, weixinName);
        }
    }

    /**
     * Broadcasts without a name extra are ignored. With a name, sign-up is retried using the Weibo
     * id held by WeiboManager.
     */
    public class WeiboNameReciever extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("name")) {
                String nickname = intent.getStringExtra("name");
                registerWithSinaUserId(WeiboManager.getInstance().getWeiboId(), nickname);
            }
        }
    }

    /**
     * Both prompts open the same screen; only the broadcast action differs, and it decides which
     * receiver gets the nickname.
     */
    public void showSinaNicknameInputAlert(String alert) {
        String notification = "NOTIFICATION_FRESH_WEIBO_CODE";
        Intent intent = PFResetNicknameActivity.createActivity(this, alert, notification);
        startActivity(intent);
    }

    public void showWeixinNicknameInputAlert(String alert) {
        String notification = "NOTIFICATION_FRESH_WEIXIN_CODE";
        Intent intent = PFResetNicknameActivity.createActivity(this, alert, notification);
        startActivity(intent);
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String msg, String url) {

        // The dialog is closed through runOnUiThread, as in onRequestFailed, because dialogs must
        // be touched on the UI thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
            }
        });

        try {

            JSONObject jsonObject = new JSONObject(msg);
            // optInt returns 0 when the key is absent, so a reply without errorCode counts as
            // success.
            int errorCode = jsonObject.optInt("errorCode");
            if (errorCode == 0) {
                // All four login and sign-up replies take this path: save the account, read its
                // userId, start the info request, then broadcast the login.
                if (instance.getTag().equalsIgnoreCase(loginRequestTag) || instance.getTag().equalsIgnoreCase(loginSinaRequestTag)
                        || instance.getTag().equalsIgnoreCase(registerSinaRequestTag) || instance.getTag().equalsIgnoreCase(loginWeixinRequestTag)) {
                    AccountInfoManager.sharedManager().saveAccountInfoWithLogin(jsonObject);

                    int userId = AccountInfoManager.sharedManager().loginUserId();
                    loadUserInfoWithLogined(userId);

                    Intent intent = new Intent("NOTIFICATION_USER_LOG_IN");
                    sendBroadcast(intent);

                }

                else if (instance.getTag().equalsIgnoreCase(infoRequestTag)) {
                    AccountInfoManager.sharedManager().saveAccountInfoWithLoadedUserInfo(jsonObject);

                    AccountInfoManager.sharedManager().reloadUserProperty();

                    // A non-null teacher entry under user marks the account as a teacher. Album
                    // access starts as false and turns on only when teacher.album_enable is the
                    // string "1".
                    if (!jsonObject.optJSONObject("user").isNull("teacher")) {
                        AccountInfoManager.sharedManager().saveTeacher(true);

                        AccountInfoManager.sharedManager().saveAlbumEnable(false);
                        if (!jsonObject.optJSONObject("user").optJSONObject("teacher").isNull("album_enable")) {
                            String albumEnable = jsonObject.optJSONObject("user").optJSONObject("teacher").optString("album_enable");
                            if (albumEnable.equalsIgnoreCase("1")) {
                                AccountInfoManager.sharedManager().saveAlbumEnable(true);
                            }
                        }

                    } else {
                        AccountInfoManager.sharedManager().saveTeacher(false);
                    }

                    // 延迟150ms发送用户属性通知
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent("NOTIFICATION_PROPERTY_SUC");
                            sendBroadcast(intent);
                        }
                    }, 150);

                    // A portrait value above zero closes the screen with requestCodeLogin. Zero or
                    // less opens PFCompleteInfoActivity, and its later result of 200 closes this
                    // screen.
                    int portrait = AccountInfoManager.sharedManager().loginUserPortrait();
                    if (portrait > 0) {
                        setResult(requestCodeLogin);
                        finish();
                    } else
                        toCompleteActivity();
                }

            } else if (errorCode == 5) {
                // Error 5 is acted on only for the Weibo sign-up reply, by prompting for a
                // nickname with errorDetail as the message.
                if (instance.getTag().equalsIgnoreCase(registerSinaRequestTag)) {
                    String errorDetail = jsonObject.optString("errorDetail");
                    showSinaNicknameInputAlert(errorDetail);
                }
            } else if (errorCode != 12 && errorCode != 120) {
                if (instance.getTag().equals(loginSinaRequestTag)) {
                    registerWithSinaUserId(WeiboManager.getInstance().getWeiboId(), WeiboManager.getInstance().getWeiboNickname());
                } else if (instance.getTag().equalsIgnoreCase(loginWeixinRequestTag)) {
                    if (errorCode == 14) {
                        String errorDetail = jsonObject.optString("errorDetail");
                        showWeixinNicknameInputAlert(errorDetail);
                    } else if (errorCode == 13) {
                        String errorDetail = jsonObject.optString("errorDetail");
                        showCustomToast(errorDetail);
                    }
                } else {
                    onRequestFailed(instance, url);
                }
            }

            else {
                onRequestFailed(instance, url);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(instance, url);
        }

    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String fullUrl) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                showCustomToast("网络请求失败，请稍后重试");
            }
        });
    }

    @Override
    public void onUserAPIInfoGet() {
        dismissLoadingDialog();

        String nickname = WeiboManager.getInstance().getWeiboNickname();
        String gender = WeiboManager.getInstance().getWeiboGender();
        String headImageUrl = WeiboManager.getInstance().getWeiboPicUrl();
        String token = WeiboManager.getInstance().getWeiboId();

        Log.i("WeiboManager", "name = " + nickname + ", gender = " + gender + ", picUrl = " + headImageUrl);

        loginWithSinaUserId(token);
    }

    @Override
    public void onUserAPIInfoFailed() {
        dismissLoadingDialog();

        Log.i("WeiboManager", "failed");
    }

    /**
     * Takes a View so it can act as a click handler. Opens the forgotten-password page from
     * PFInterface in WebViewActivity with the menu turned off.
     */
    public void onForgetpwd(View v) {
        WebViewActivity.PFWebOption option = new WebViewActivity.PFWebOption();
        option.setMenuAble(false);
        Intent i = WebViewActivity.createActivity(this, PFInterface.accountForgetpwd(), option);
        startActivity(i);
    }



}
