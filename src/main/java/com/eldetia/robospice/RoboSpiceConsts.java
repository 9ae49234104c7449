/*
 * Shared static state and signing helpers for the request classes. A map holds Last-Modified
 * values that GET requests read and store per URL. getApiToken builds a small JSON description of
 * a request, URL-safe base64-encodes it and signs it with HMAC-SHA1 under the app key;
 * getSignature signs raw bytes and hands the HMAC to MD5.encode.
 */
package com.eldetia.robospice;

import android.util.Log;

import com.eldetia.config.AppConstants;
import com.qiniu.android.utils.UrlSafeBase64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class RoboSpiceConsts
{
	private static final String TAG = "RoboSpiceConsts";

	public static String lastModified = "";

	public static String eTag = "";

	public static String ifNoneMatch = "";

	public static String ifModifiedSince = "";

	/**
	 * Keyed by URL plus "lastModified"; RoboSpiceGetRequest locks on this map for each get and
	 * put.
	 */
	public static HashMap<String, String> getRequestMap = new HashMap<String, String>();

	/**
	 * For url u with no user the JSON is {"url":"<base64 of u>","appId":"1","apiVersion":"1.0"};
	 * userId is added unless empty or "0", and userToken unless empty.
	 */
	public static String getApiToken(final String url, final String userId, final String userToken, final String appId,
	        final String appVersion)
	{
		String encodedUrl = UrlSafeBase64.encodeToString(url);
		String jsonString = "{\"url\":\"";
		jsonString += encodedUrl;
		jsonString += "\",\"appId\":\"1\",\"apiVersion\":\"1.0\"";
		if (!isEmpty(userId) && !userId.equals("0"))
		{
			jsonString += ",\"userId\":\"";
			jsonString += userId;
			jsonString += "\"";
		}
		if (!isEmpty(userToken))
		{
			jsonString += ",\"userToken\":\"";
			jsonString += userToken;
			jsonString += "\"";
		}
		jsonString += "}";

		// The parse only checks and logs whether the text is valid JSON; jsonString is signed
		// either way.
		try
		{
			JSONObject object = new JSONObject(jsonString);
			Log.i(TAG, "Json parse success");
		} catch (JSONException e1)
		{
			Log.e(TAG, "Json Error!");
			e1.printStackTrace();
		}

		// The base64 text of the JSON is signed, and the 20-byte HMAC is base64-encoded again to
		// form the token.
		String encodedJsonString = UrlSafeBase64.encodeToString(jsonString);
		try
		{
			byte[] hmacsha1SignBytes = hmacsha1Sign(encodedJsonString, AppConstants.HMAC_SHA1_KEY);
			String sign = UrlSafeBase64.encodeToString(hmacsha1SignBytes);
			return sign;
		} catch (InvalidKeyException e)
		{
			Log.e(TAG, "InvalidKeyException");
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e)
		{
			Log.e(TAG, "NoSuchAlgorithmException");
			e.printStackTrace();
		} catch (UnsupportedEncodingException e)
		{
			Log.e(TAG, "UnsupportedEncodingException");
			e.printStackTrace();
		}
		// Any signing exception ends here with an empty token, and callers send no token header
		// for an empty value.
		Log.e(TAG, "Sign Error!");
		return "";
	}

	private static final String HMAC_SHA1 = "HmacSHA1";

	/**
	 * The key is taken as UTF-8 bytes while msg uses the platform default charset.
	 */
	private static byte[] hmacsha1Sign(final String msg, final String key) throws NoSuchAlgorithmException,
	        InvalidKeyException, UnsupportedEncodingException
	{
		Mac mac = Mac.getInstance(HMAC_SHA1);
		SecretKeySpec secret = new SecretKeySpec(key.getBytes("UTF-8"), HMAC_SHA1);
		mac.init(secret);
		byte[] signBytes = mac.doFinal(msg.getBytes());
		return signBytes;
	}

	/**
	 * Unlike hmacsha1Sign, takes a raw byte key and returns MD5.encode of the HMAC rather than
	 * base64.
	 */
	public static String getSignature(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException
	{
		String type = "HmacSHA1";
		Mac mac;
		SecretKeySpec signingKey = new SecretKeySpec(key, type);
		mac = Mac.getInstance(type);
		mac.init(signingKey);
		byte[] rawHmac = mac.doFinal(data);
		String result = MD5.encode(rawHmac);
		return result;
	}

	/**
	 * True for null or zero length; whitespace counts as content.
	 */
	public static boolean isEmpty(String string)
	{
		if (string == null || string.length() == 0)
		{
			return true;
		} else
		{
			return false;
		}
	}
}
