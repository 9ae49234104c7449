/*
 * Sends a RoboSpice GET with user, app and signature headers plus a conditional If-Modified-Since,
 * and returns the body with request details as a string array. The Last-Modified of each response
 * is stored in the shared map under the URL plus "lastModified" and sent on the next request for
 * that URL. The first Set-Cookie value is kept in a static cookie field and sent on later
 * requests. The result holds body, URL, status code, an empty slot and the caller's tag, in that
 * order.
 */
package com.eldetia.robospice;

import android.util.Log;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest;

import java.io.IOException;

import roboguice.util.temp.Ln;

public class RoboSpiceGetRequest extends GoogleHttpClientSpiceRequest<String[]>
{
	private String baseUrl;
	private String lastModified;
	private String lastModified_Key;
	/**
	 * Returned unchanged in slot 4 so the caller can tell results apart.
	 */
	private String tag;
	/**
	 * Given to the request so it can handle non-success responses.
	 */
	private HttpUnsuccessfulResponseHandler handler;

	private static final String TAG = "RoboSpiceGetRequest";

	private String m_userId = "";
	private String m_userToken = "";

	private String m_apiVersion = "";
	private String m_appId = "";

	// userId will be sent to the server only if it is provided
	public RoboSpiceGetRequest(final String url, final String _tag, final HttpUnsuccessfulResponseHandler _handler,
	        final String userId, final String userToken, final String apiVersion, final String appId)
	{
		super(String[].class);
		baseUrl = url;
		handler = _handler;
		lastModified_Key = baseUrl;
		lastModified_Key += "lastModified";
		tag = _tag;
		m_userId = userId;
		m_userToken = userToken;
		m_apiVersion = apiVersion;
		m_appId = appId;
	}

	@Override
	public String[] loadDataFromNetwork() throws IOException
	{
		Ln.i("Call web service " + baseUrl);
		// get response
		HttpRequest request = getHttpRequestFactory().buildGetRequest(new GenericUrl(baseUrl));
		HttpHeaders headers = new HttpHeaders();
		String storedLastModified;
		// Read under the map's lock, as every other access in this class does.
		synchronized (RoboSpiceConsts.getRequestMap)
		{
			storedLastModified = RoboSpiceConsts.getRequestMap.get(lastModified_Key);
		}
		if (!RoboSpiceConsts.isEmpty(storedLastModified))
		{
			headers.setIfModifiedSince(storedLastModified);
			Log.i(TAG, "IfModifiedSince -> " + storedLastModified);
		}

		headers.setContentType("application/json");

		if (!RoboSpiceConsts.isEmpty(m_userId))
		{
			headers.put("X-MEET-USER-ID", m_userId);
			Log.i("X-MEET-USER-ID", m_userId);
		}

		if (!RoboSpiceConsts.isEmpty(m_userToken))
		{
			headers.set("X-MEET-USER-TOKEN", m_userToken);
		}

		if (!RoboSpiceConsts.isEmpty(m_apiVersion))
		{
			headers.set("X-MEET-API-VERSION", m_apiVersion);
			Log.i("X-MEET-API-VERSION", m_apiVersion);
		}

		if (!RoboSpiceConsts.isEmpty(m_appId))
		{
			headers.set("X-MEET-APP-ID", m_appId);
			Log.i("X-MEET-APP-ID", m_appId);
		}

		// The cookie is stored in com.jalritec.robospice.RoboSpiceConsts, not in this package's class
		// of the same name.
		if (!RoboSpiceConsts.isEmpty(com.jalritec.robospice.RoboSpiceConsts.cookie))
		{
			headers.setCookie(com.jalritec.robospice.RoboSpiceConsts.cookie);
		}

		// The token covers the full URL together with the user id and token; an empty token sends
		// no header.
		String apiToken = RoboSpiceConsts.getApiToken(baseUrl, m_userId, m_userToken, m_appId, m_apiVersion);
		if (!RoboSpiceConsts.isEmpty(apiToken))
		{
			headers.set("X-MEET-API-TOKEN", apiToken);
		}

		String lastModify;
		// The map is read a second time, so a value stored by another request in between wins.
		synchronized (RoboSpiceConsts.getRequestMap)
		{
			lastModify = RoboSpiceConsts.getRequestMap.get(lastModified_Key);
		}
		if (!RoboSpiceConsts.isEmpty(lastModify))
		{
			Log.i(TAG, "lastModify -> " + lastModify);
			headers.setIfModifiedSince(lastModify);
		}

		request.setHeaders(headers);
		request.setUnsuccessfulResponseHandler(handler);
		// IOExceptions from execute propagate out of loadDataFromNetwork to the caller.
		HttpResponse response = request.execute();
		// Removes every U+FEFF in the body, not only a leading byte-order mark.
		String resultString = response.parseAsString().replace("\uFEFF", "");
		Log.i("Status Code", String.valueOf(response.getStatusCode()));
		headers = response.getHeaders();
		// Only a non-empty Last-Modified is written to the map, so a response without one keeps
		// the stored value.
		lastModified = headers.getLastModified();
		// Only the first Set-Cookie header is kept, and it replaces the whole stored cookie.
		String headersCookie = headers.getFirstHeaderStringValue("set-cookie");
		if (!RoboSpiceConsts.isEmpty(headersCookie))
		{
			com.jalritec.robospice.RoboSpiceConsts.cookie = headersCookie;
		}

		if (!RoboSpiceConsts.isEmpty(lastModified))
		{
			Log.i(TAG, "lastModified -> " + lastModified);
			synchronized (RoboSpiceConsts.getRequestMap)
			{
				RoboSpiceConsts.getRequestMap.put(lastModified_Key, lastModified);
			}
		}

		// Slot 3 is always empty here.
		String[] stringArray = new String[5];
		stringArray[0] = resultString;
		stringArray[1] = baseUrl;
		stringArray[2] = String.valueOf(response.getStatusCode());
		stringArray[3] = "";
		stringArray[4] = tag;
		return stringArray;

	}
}
