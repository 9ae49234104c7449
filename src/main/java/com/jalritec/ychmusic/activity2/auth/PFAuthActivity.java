/*
 * Handles an authorization request from another app. Each time the screen resumes, it asks the
 * server to verify the calling package's signature, then makes sure the user is logged in and has
 * a portrait, then forwards the request's query string to a web authorization page. Failed
 * verification reopens the calling package. Missing parameters or a cancelled login send an
 * errorCode back through a URI built from the "pkg" and "host" extras. The cached launching intent
 * is shared by every step, and three broadcast receivers carry the flow on after login,
 * cancellation or completion.
 */
package com.jalritec.ychmusic.activity2.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFPackageUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFCompleteInfoActivity;
import com.jalritec.ychmusic.activity.PFLoadingActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PFAuthActivity extends BaseActivity {

    private final static String TAG = "PFAuthActivity";

    /**
     * These values are sent back to the caller as the errorCode query parameter. 10001 means pid
     * or appId is missing, and 11001 means the user cancelled.
     */
    public static int YCHMusicErrorCodeUnknown = -1;
    public static int YCHMusicErrorCodeSuccess = 0;
    public static int YCHMusicErrorCodeParamError = 10001;
    public static int YCHMusicErrorCodeUserCancel = 11001;

    private LoginReceiver mLoginReveiver;
    private AuthCancelReceiver mLoginCancelReceiver;
    private AuthCompleteReceiver authCompleteReceiver;

    /**
     * Filled lazily from getIntent by verifyApp or handleIntent; every later step reads extras and
     * data from it.
     */
    private Intent intent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfauth);
        initViews();
        initEvents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Verification runs on every resume, so coming back from the login or profile screens runs
        // the whole check and handleIntent again.
        verifyApp();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void handleIntent() {

        if (intent == null) {
            intent = getIntent();
        }

        boolean isLogin = AccountInfoManager.sharedManager().isUserLogined();
        // A portrait id above zero counts as having completed the profile.
        boolean hasUserInfo = AccountInfoManager.sharedManager().loginUserPortrait() > 0 ? true : false;

        if (!isLogin) {
            Intent intent = new Intent(getApplicationContext(), PFPhoneLoginActivity.class);
            // This class defines no onActivityResult. The flow continues when onResume runs
            // verifyApp again or when a login broadcast arrives.
            startActivityForResult(intent, 10);
        } else if (!hasUserInfo) {
            Intent intent = new Intent(this, PFCompleteInfoActivity.class);
            startActivityForResult(intent, 200);
        } else {
            openWebAuth();
        }
    }

    private String getSign(String pkg) {
        // In debug mode the literal "sign" is sent instead of the MD5 of the package's signature.
        return AppConstants.IS_DEBUG_MODE ? "sign" : PFPackageUtils.getPackageSignMD5(this, pkg);
    }

    private void verifyApp() {

        if (intent == null) {
            intent = getIntent();
        }

        PFPackageUtils.isExsitActivity(this, MainActivity.class);

        String pid = intent.getStringExtra("pkg");

        // With no "pkg" extra, the screen treats this as a normal launch: it opens the loading
        // screen in a new task and closes itself.
        if (TextUtils.isEmpty(pid)) {
            Intent resetIntent = new Intent(this, PFLoadingActivity.class);
            resetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(resetIntent);
            finish();
        } else {

            String sign = getSign(pid);
            String url = PFInterface.appVerifySignUrl(pid, sign);

            RoboSpiceInterface httpRoboSpiceInterface = new RoboSpiceInterface() {
                @Override
                public void onRequestSuccess(final RoboSpiceInstance request, final String msg, final String url) {

                    // The callback result is handled on the UI thread because every branch starts
                    // or finishes activities.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            try {
                                JSONObject jsonObject = new JSONObject(msg);
                                int errorCode = jsonObject.optInt("errorCode");

                                // Only errorCode 0 continues. A 201, any other code, or an
                                // unparsable body all end in backToSystem, because onRequestFailed
                                // also calls it.
                                if (errorCode == 0) {
                                    handleIntent();
                                } else if (errorCode == 201) {
                                    backToSystem();
                                } else {
                                    onRequestFailed(request, url);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                onRequestFailed(request, url);
                            }

                        }
                    });

                }

                @Override
                public void onRequestFailed(RoboSpiceInstance request, String url) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            backToSystem();
                        }
                    });
                }
            };

            RoboSpiceManager.getInstance().startGetRequest(PFAuthActivity.this, url, false, "", 0,
                    httpRoboSpiceInterface);
        }
    }

    private void openWebAuth() {

        String param;
        boolean hasPidAndAppId;
        // The data URI must be present. Its whole query string is forwarded unchanged, for example
        // "pid=a&appId=b", which passes the check below.
        param = intent.getData().getQuery();
        hasPidAndAppId = intent.getData().getQueryParameterNames().contains("pid")
                && intent.getData().getQueryParameterNames().contains("appId");

        if (hasPidAndAppId) {
            Intent i = PFAuthWebViewActivity.createActivity(this, PFInterface.openAuthUrl(param));

            // The original extras are carried along so that PFAuthWebViewActivity can read "pkg"
            // and "host" to report a cancel.
            i.putExtra("intent", intent.getExtras());

            // 设置该Flag不保存Activity到堆栈中
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            startActivity(i);
            finish();
        } else {
            backToApp(YCHMusicErrorCodeParamError);
        }

    }

    private void backToSystem() {
        finish();
        // Reopens the calling package named by the "pkg" extra.
        PFPackageUtils.openPackage(PFAuthActivity.this, intent.getStringExtra("pkg"));
    }

    private void backToApp(int errorCode) {
        String pkg = intent.getStringExtra("pkg");
        String host = intent.getStringExtra("host");
        PFPackageUtils.transToApp(PFAuthActivity.this, Uri.parse(pkg + "://" + host + "?errorCode=" + errorCode));
        finish();
    }

    @Override
    protected void initViews() {
        int pid = android.os.Process.myPid();
        Log.d(TAG, "pid = " + pid);
    }

    @Override
    protected void initEvents() {
        // All three receivers stay registered until onDestroy.
        mLoginReveiver = new LoginReceiver();
        registerReceiver(mLoginReveiver, new IntentFilter("NOTIFICATION_USER_LOG_IN"));
        mLoginCancelReceiver = new AuthCancelReceiver();
        registerReceiver(mLoginCancelReceiver, new IntentFilter("NOTIFICATION_USER_LOG_IN_CANCEL"));
        authCompleteReceiver = new AuthCompleteReceiver();
        registerReceiver(authCompleteReceiver, new IntentFilter("NOTIFICATION_USER_LOG_IN_COMPLETE"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mLoginReveiver);
        unregisterReceiver(mLoginCancelReceiver);
        unregisterReceiver(authCompleteReceiver);
        super.onDestroy();
    }

    class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // After a login broadcast, the flow goes straight to the web page without checking for
            // a portrait.
            openWebAuth();
        }

    }

    class AuthCancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            backToApp(YCHMusicErrorCodeUserCancel);
        }

    }

    class AuthCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // On completion the screen just closes and sends no errorCode back to the caller.
            finish();
        }

    }
}
