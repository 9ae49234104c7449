/*
 * Builds upload tokens for Qiniu cloud storage. The put policy is a JSON object that names the
 * bucket, a deadline one hour ahead and the callback settings from AccountInfoManager. The policy
 * is then URL-safe Base64 encoded, and that string is signed with HMAC-SHA1 under SECRET_KEY.
 * Image tokens carry only a callback; video tokens also ask for persistent processing, with its
 * notify URL and pipeline. The result has the form ACCESS_KEY:signature:encodedPolicy.
 */
package com.jalritec.qiniu;

import com.jalritec.api.AccountInfoManager;
import com.qiniu.android.utils.UrlSafeBase64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 七牛上传凭证: a put policy made from the upload settings AccountInfoManager keeps, signed
 * with the access and secret keys (the system properties "zither.qiniu.ak" and "zither.qiniu.sk").
 */
public class Conf {

    public static final String ACCESS_KEY = System.getProperty("zither.qiniu.ak", "zither");
    public static final String SECRET_KEY = System.getProperty("zither.qiniu.sk", "zither");
    private static final long EXPIRES = 3600;

    public static String getImgToken() {
        AccountInfoManager account = AccountInfoManager.sharedManager();
        return token(account.getQiniuCallbackBody_Img(), null);
    }

    public static String getVideoToken() {
        AccountInfoManager account = AccountInfoManager.sharedManager();
        return token(account.getQiniuCallbackBody_Video(), account.getQiniuPersistentOps_Video());
    }

    private static String token(String callbackBody, String persistentOps) {
        AccountInfoManager account = AccountInfoManager.sharedManager();
        try {
            JSONObject policy = new JSONObject();
            policy.put("scope", account.getQiniuBucket());
            // The deadline is in whole seconds. For example, at 1,000,000,000,500 ms it is
            // 1,000,000,000 + 3600 = 1,000,003,600.
            policy.put("deadline", System.currentTimeMillis() / 1000 + EXPIRES);
            policy.put("callbackUrl", account.getQiniuCallbackUrl());
            policy.put("callbackBody", callbackBody);
            policy.put("callbackBodyType", account.getQiniuCallbackBodyType());
            // A null persistentOps leaves all three persistent fields out of the policy.
            if (persistentOps != null) {
                policy.put("persistentOps", persistentOps);
                policy.put("persistentNotifyUrl", account.getQiniuPersistentNotifyUrl());
                policy.put("persistentPipeline", account.getQiniuPersistentPipeline());
            }
            String encodedPolicy = UrlSafeBase64.encodeToString(policy.toString());
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET_KEY.getBytes("UTF-8"), "HmacSHA1"));
            // The signature is taken over the Base64 policy string, not the raw JSON, and that
            // same string goes into the token.
            String sign = UrlSafeBase64.encodeToString(mac.doFinal(encodedPolicy.getBytes("UTF-8")));
            return ACCESS_KEY + ":" + sign + ":" + encodedPolicy;
        } catch (JSONException e) {
            // Each checked failure is rethrown unchecked, so callers get either a token or an
            // exception, never null.
            throw new IllegalStateException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
