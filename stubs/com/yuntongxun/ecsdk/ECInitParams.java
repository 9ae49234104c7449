/* Stand-in for the yuntongxun ECSDK (IM/VoIP cloud SDK, not served): only the members the app calls.
   What ECDevice.login signs in with: the IM account (userid), the application's key and token, and the
   listeners that hear the connection state and the messages. */
package com.yuntongxun.ecsdk;

public class ECInitParams {

    public enum LoginAuthType {
        /** The application vouches for the account with its appKey and token. */
        NORMAL_AUTH
    }

    public enum LoginMode {
        /** A new login takes the account over from any other device, which is told it was kicked off. */
        FORCE_LOGIN
    }

    String userid;
    String appKey;
    String token;
    LoginAuthType authType;
    LoginMode mode;
    ECDevice.OnECDeviceConnectListener connectListener;
    OnChatReceiveListener chatReceiveListener;

    public static ECInitParams createParams() {
        return new ECInitParams();
    }

    private ECInitParams() {
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAuthType(LoginAuthType authType) {
        this.authType = authType;
    }

    public void setMode(LoginMode mode) {
        this.mode = mode;
    }

    public void setOnDeviceConnectListener(ECDevice.OnECDeviceConnectListener listener) {
        this.connectListener = listener;
    }

    public void setOnChatReceiveListener(OnChatReceiveListener listener) {
        this.chatReceiveListener = listener;
    }

    /** An account, the application's credentials (the relay checks their values), a mode and a listener. */
    public boolean validate() {
        return userid != null && userid.trim().length() > 0 && appKey != null && token != null
                && authType != null && mode != null && connectListener != null;
    }
}
