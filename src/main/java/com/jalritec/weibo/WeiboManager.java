/*
 * Handles Weibo SSO login and fetches the signed-in user's profile into a shared singleton. init
 * must run first: it builds the auth info and SSO handler, loads the saved token and creates the
 * users API. auth starts SSO, and the host activity has to pass its onActivityResult here so the
 * SDK can finish. On success the token is saved and getUserAPIInfo runs; its listener stores
 * nickname, gender, avatar URL and id, then notifies the WeiboInterface given to init.
 */
package com.jalritec.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.jalritec.ychmusic.R;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.ErrorInfo;
import com.sina.weibo.sdk.openapi.models.User;
import com.sina.weibo.sdk.utils.LogUtil;

public class WeiboManager {

    private static final String TAG = "WeiboManager";

    private Context mContext;

    private Activity mActivity;


    private Oauth2AccessToken mAccessToken;

    private UsersAPI mUsersAPI;

    private WeiboInterface mInterface;

    private String weiboNickname = "";
    /**
     * These defaults stay in place until a profile fetch succeeds, so gender reads "f" before
     * then.
     */
    private String weiboGender = "f";
    private String weiboPicUrl = "";
    private String weiboId = "";

	/** 微博 */
    private AuthInfo mAuthInfo;
    private SsoHandler mSsoHandler;

    private String m_AppKey = "";

    private static WeiboManager instance = null;
    /**
     * Created lazily on first call, with no locking.
     */
    public static WeiboManager getInstance() {
        if(instance == null) {
            instance = new WeiboManager();
        }
        return instance;
    }

    public void init(Activity activity, Context context, String APP_KEY, String REDIRECT_URL, String SCOPE, WeiboInterface  weiboInterface) {
        mContext = context;
        mActivity = activity;

        mInterface = weiboInterface;
        m_AppKey = APP_KEY;

        mAuthInfo = new AuthInfo(mContext, APP_KEY, REDIRECT_URL, SCOPE);
        mSsoHandler = new SsoHandler(mActivity, mAuthInfo);

        mAccessToken = AccessTokenKeeper.readAccessToken(mContext);
        mUsersAPI = new UsersAPI(mContext, APP_KEY, mAccessToken);
    }

    /**
     * Returns false without prompting when the Weibo app is missing; true means only that
     * authorization has started, and its result arrives later in AuthListener.
     */
    public boolean auth(){
        boolean ret = false;
        if (mSsoHandler.isWeiboAppInstalled() == false) {
            ret = false;
        } else {
            mSsoHandler.authorize(new AuthListener());
            ret = true;
        }
        return ret;
    }

    public void login(){

    }

    class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            // Only a session-valid token is persisted and used to fetch the profile; otherwise the
            // returned code, if any, is appended to the failure toast.
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            if (mAccessToken.isSessionValid()) {
                AccessTokenKeeper.writeAccessToken(mActivity.getApplicationContext(), mAccessToken);

                Toast.makeText(mActivity.getApplicationContext(),
                        R.string.weibosdk_demo_toast_auth_success, Toast.LENGTH_SHORT).show();
                Log.i(TAG, "Authorization succeeded");

                getUserAPIInfo();
            } else {
                String code = values.getString("code");
                String message = mActivity.getString(R.string.weibosdk_demo_toast_auth_failed);
                if (!TextUtils.isEmpty(code)) {
                    message += "\nObtained the code: " + code;
                }
                Toast.makeText(mActivity.getApplicationContext(), message,
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancel() {
            Toast.makeText(mActivity.getApplicationContext(),
                    R.string.weibosdk_demo_toast_auth_canceled, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(mActivity.getApplicationContext(),
                    "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // SSO 授权回调
        // 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResults
        mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
    }

    /**
     * Clears only the stored token; the in-memory token and profile fields keep their values.
     */
    public void clearWeiboUserData() {
        AccessTokenKeeper.clear(mContext);
    }

    public void getUserAPIInfo(){
        // 获取用户信息接口
        mUsersAPI = new UsersAPI(mContext, m_AppKey, mAccessToken);
        long uid = Long.parseLong(mAccessToken.getUid());
        mUsersAPI.show(uid, mListener);
    }

    /**
     * 微博 OpenAPI 回调接口。
     */
    private RequestListener mListener = new RequestListener() {
        @Override
        public void onComplete(String response) {
            // An empty response and a response that does not parse into a User both end in
            // onUserAPIInfoFailed; only a parsed user sets the fields and returns early with
            // onUserAPIInfoGet.
            if (!TextUtils.isEmpty(response)) {
                LogUtil.i(TAG, response);
                // 调用 User#parse 将JSON串解析成User对象
                User user = User.parse(response);
                if (user != null) {
                    Toast.makeText(mContext,
                            "获取User信息成功，用户昵称：" + user.screen_name,
                            Toast.LENGTH_LONG).show();
                    weiboNickname = user.screen_name;
                    weiboGender = user.gender;

                    weiboPicUrl = user.avatar_large;
                    weiboId = user.id;
                    mInterface.onUserAPIInfoGet();
                    return;
                } else {
                    Toast.makeText(mContext, response, Toast.LENGTH_LONG).show();
                }
            }
            mInterface.onUserAPIInfoFailed();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            LogUtil.e(TAG, e.getMessage());
            // The exception message is parsed as a Weibo error so that it can be shown in the
            // toast before failure is reported.
            ErrorInfo info = ErrorInfo.parse(e.getMessage());
            Toast.makeText(mContext, info.toString(), Toast.LENGTH_LONG).show();
            mInterface.onUserAPIInfoFailed();
        }
    };

    public String getWeiboNickname() {
        return weiboNickname;
    }

    public String getWeiboGender() {
        return weiboGender;
    }

    public String getWeiboPicUrl() {
        return weiboPicUrl;
    }

    public String getWeiboId() {
        return weiboId;
    }
}
