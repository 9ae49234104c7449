/* Stand-in for the Sina Weibo Android SDK (com.sina.weibo.sdk): not served by Maven Central.
   Only the members the app calls; written from the app's calls. Sign-in/share: answers as a device
   with the Weibo app whose user approves a request only when a test confirms it (SsoHandler.testConfirm
   names the Weibo account, WeiboShareSDK.testConfirm answers a share); no network. */
package com.sina.weibo.sdk.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The Weibo users API, answered as the Weibo service would, from what it keeps in memory: the
 * accounts whose users approved a sign-in (SsoHandler.testConfirm) and the tokens issued to them.
 */
public class UsersAPI {
    private static final Map<Long, String> users = new HashMap<Long, String>();
    private static final Map<String, Long> tokens = new HashMap<String, Long>();

    private final String appKey;
    private final Oauth2AccessToken accessToken;

    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        this.appKey = appKey;
        this.accessToken = accessToken;
    }

    /** The Weibo service keeps the account (users/show's JSON) and the token it issues to it. */
    public static void issue(String token, String id, String screenName, String gender, String avatar) {
        try {
            users.put(Long.valueOf(id), new JSONObject().put("id", Long.parseLong(id)).put("idstr", id)
                    .put("screen_name", screenName).put("gender", gender).put("avatar_large", avatar).toString());
            tokens.put(token, Long.valueOf(id));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** users/show: the user with that id, for a valid token the service issued. */
    public void show(long uid, RequestListener listener) {
        String user = users.get(uid);
        if (!accessToken.isSessionValid() || !tokens.containsKey(accessToken.getToken())) {
            listener.onWeiboException(new WeiboException("{\"error\":\"invalid_access_token\","
                    + "\"error_code\":\"21332\",\"request\":\"/2/users/show.json\"}"));
        } else if (user == null) {
            listener.onWeiboException(new WeiboException("{\"error\":\"User does not exists!\","
                    + "\"error_code\":\"20003\",\"request\":\"/2/users/show.json\"}"));
        } else {
            listener.onComplete(user);
        }
    }
}
