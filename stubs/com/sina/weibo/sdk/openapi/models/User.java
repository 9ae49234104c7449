/* Stand-in for the Sina Weibo Android SDK (com.sina.weibo.sdk): not served by Maven Central.
   Only the members the app calls; written from the app's calls. Sign-in/share: answers as a device
   with the Weibo app whose user approves a request only when a test confirms it (SsoHandler.testConfirm
   names the Weibo account, WeiboShareSDK.testConfirm answers a share); no network. */
package com.sina.weibo.sdk.openapi.models;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** A Weibo user, parsed from the users/show JSON. */
public class User {
    public String id;
    public String screen_name;
    public String gender;
    public String avatar_large;

    /** Returns null when the text is empty or not a JSON object. */
    public static User parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            User u = new User();
            u.id = o.optString("idstr", o.optString("id", ""));
            u.screen_name = o.optString("screen_name", "");
            u.gender = o.optString("gender", "");
            u.avatar_large = o.optString("avatar_large", "");
            return u;
        } catch (JSONException e) {
            return null;
        }
    }
}
