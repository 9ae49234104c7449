/*
 * Handles an incoming link on behalf of another app. It finds the caller's package, asks the
 * server to verify that package and its signature, then passes the URI's link parameter to
 * DefaultRequestHandler.webViewUrlPressed. onResume drives the flow, and the static
 * PFPackageUtils.fromIntent marks a return: openLink sets it once a link is accepted, and the next
 * onResume clears it and sends a success code back. Each exit finishes this activity and reopens
 * the package named by the URI's bid parameter, except when no package can be found, which opens
 * PFLoadingActivity instead.
 */
package com.jalritec.ychmusic.activity2.link;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.jalritec.api.PFInterface;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFPackageUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFLoadingActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.DefaultRequestHandler;

public class PFLinkActivity extends BaseActivity{

    private static final String TAG = "PFLinkActivity";

    /**
     * Result codes for backToApp; this class passes only Success (after an accepted link returns)
     * and ParamError (missing parameters or a rejected link).
     */
    public static int YCHMusicErrorCodeUnknown = -1;   /**< 未知错误 */
    public static int YCHMusicErrorCodeSuccess = 0;    /**< 成功  */
    public static int YCHMusicErrorCodeParamError = 10001; /**< 请求参数非法*/
    public static int YCHMusicErrorCodeUserCancel = 11001; /**< 用户中止操作*/
    /**
     * The launching Intent, fetched lazily on first use and then reused by every later step so
     * they all read the same data URI.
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
        // A non-null marker means openLink already accepted a link and the user has come back, so
        // verification is skipped; clearing it first keeps the next resume from being taken as
        // another return.
        if (null != PFPackageUtils.fromIntent) {
            PFPackageUtils.fromIntent = null;
            backToApp(YCHMusicErrorCodeSuccess);
        } else {
            verifyApp();
        }
    }

    @Override
    protected void initViews() {
        Log.d(TAG, "pid = " + android.os.Process.myPid());
    }

    @Override
    protected void initEvents() {
    }

    private void handleIntent() {
        if (null == intent) {
            intent = getIntent();
        }
        handlePath();
    }

    private String getSign(String pkg) {
        // Debug builds send the literal "sign" instead of the value from
        // PFPackageUtils.getPackageSignMD5.
        String sign = AppConstants.IS_DEBUG_MODE ? "sign" : PFPackageUtils.getPackageSignMD5(this, pkg);
        return sign;
    }

    private void verifyApp() {
        if (null == intent) {
            intent = getIntent();
        }
        PFPackageUtils.isExsitActivity(this, MainActivity.class);

        // The pkg extra wins and the URI's bid parameter is the fallback, e.g. no extra and a URI
        // with bid=x gives packageName x.
        String packageName = intent.getStringExtra("pkg");
        if (TextUtils.isEmpty(packageName) && intent.getData().getQueryParameterNames().contains("bid")) {
            packageName = intent.getData().getQueryParameter("bid");
        }
        if (TextUtils.isEmpty(packageName)) {
            Intent intent = new Intent(this, PFLoadingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            String sign = getSign(packageName);
            String getUrl = PFInterface.appVerifySignUrl(packageName, sign);
            // Both callbacks post their work with runOnUiThread before they finish this activity
            // or start another.
            RoboSpiceManager.getInstance().startGetRequest(this, getUrl, false, "", 0, new RoboSpiceInterface() {
                @Override
                public void onRequestSuccess(final RoboSpiceInstance request, final String json, final String url) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                JSONObject result = new JSONObject(json);
                                // optInt gives 0 when errorCode is missing or not a number, so
                                // such a response counts as verified; 201 goes straight to
                                // backToSystem, and any other code or a parse error reaches it
                                // through onRequestFailed.
                                int errorCode = result.optInt("errorCode");
                                if (errorCode == 0) {
                                    handleIntent();
                                }  else if (errorCode == 201) {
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
                public void onRequestFailed(RoboSpiceInstance request, String error) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            backToSystem();
                        }
                    });
                }
            });
        }
    }

    private void handlePath() {
        openLink();
    }

   private void openLink() {
        // bid, appId and link must all be present as query parameters; a missing one, or a link
        // that webViewUrlPressed rejects, returns ParamError.
        boolean paramOK = intent.getData().getQueryParameterNames().contains("bid") && intent.getData().getQueryParameterNames().contains("appId") && intent.getData().getQueryParameterNames().contains("link");
        if (paramOK) {
            String link = intent.getData().getQueryParameter("link");
            if (DefaultRequestHandler.webViewUrlPressed(link, this)) {
                PFPackageUtils .fromIntent = intent;
            } else {
                backToApp(YCHMusicErrorCodeParamError);
            }
        } else {
            backToApp(YCHMusicErrorCodeParamError);
        }
    }

    private void backToSystem() {
        // finish only schedules destruction, so the activity can still serve as the Context for
        // opening the bid package afterwards.
        finish();
        PFPackageUtils.openPackage(this, intent.getData().getQueryParameter("bid"));
    }

    /**
     * Reads path, state and the message for errorCode from the stored intent, then leaves the same
     * way as backToSystem.
     */
    private void backToApp(int errorCode) {
        String path = intent.getData().getPath();
        String state = intent.getData().getQueryParameter("state");
        String errmsg = getErrMsg(errorCode);
        finish();
        PFPackageUtils.openPackage(this, intent.getData().getQueryParameter("bid"));
    }

    private String getErrMsg(int errorCode) {
        return "";
    }
}
