/*
 * Saves and restores a Weibo OAuth token in one private SharedPreferences file. writeAccessToken
 * stores the uid, access token, refresh token and expiry time under fixed keys, readAccessToken
 * rebuilds a token from the same keys with empty or zero defaults, and clear removes every entry.
 * All three reach the file through prefs, so they share one store.
 */
package com.jalritec.weibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo token in SharedPreferences so a later start can reuse it without signing in
 * again.
 */
public class AccessTokenKeeper {
    /**
     * Shared by write, read and clear; renaming it would leave tokens saved earlier unread.
     */
    private static final String PREFERENCES_NAME = "com_weibo_sdk_android";
    private static final String KEY_UID = "uid";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRES_TIME = "expires_time";

    /** A null context or token is ignored. */
    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        if (context == null || token == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putString(KEY_UID, token.getUid());
        editor.putString(KEY_ACCESS_TOKEN, token.getToken());
        editor.putString(KEY_REFRESH_TOKEN, token.getRefreshToken());
        editor.putLong(KEY_EXPIRES_TIME, token.getExpiresTime());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after this sees the new values.
        editor.apply();
    }

    /** Returns an empty (invalid) token when nothing is stored. */
    public static Oauth2AccessToken readAccessToken(Context context) {
        Oauth2AccessToken token = new Oauth2AccessToken();
        if (context == null) {
            return token;
        }
        SharedPreferences sp = prefs(context);
        token.setUid(sp.getString(KEY_UID, ""));
        token.setToken(sp.getString(KEY_ACCESS_TOKEN, ""));
        token.setRefreshToken(sp.getString(KEY_REFRESH_TOKEN, ""));
        // A missing expiry reads as 0, a time already in the past.
        token.setExpiresTime(sp.getLong(KEY_EXPIRES_TIME, 0));
        return token;
    }

    public static void clear(Context context) {
        if (context == null) {
            return;
        }
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
