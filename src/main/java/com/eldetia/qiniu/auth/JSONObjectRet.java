package com.eldetia.qiniu.auth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An upload's answer as a JSON object; an answer that is not JSON is a failure.
 */
public abstract class JSONObjectRet extends CallRet {

	public abstract void onSuccess(JSONObject obj);

	@Override
	public void onSuccess(byte[] response) {
		try {
			onSuccess(new JSONObject(new String(response, "UTF-8")));
		} catch (JSONException e) {
			onFailure(e);
		} catch (java.io.UnsupportedEncodingException e) {
			onFailure(e);
		}
	}
}
