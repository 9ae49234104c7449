/*
 * Performs one HTTP GET with conditional and identity headers, and returns the body together with
 * request context as a string array. The constructor captures the URL, the API token for that URL,
 * and the logged-in user's id and token, so these values are fixed when the request is built, not
 * when it runs. loadDataFromNetwork sends the stored Last-Modified for this URL as
 * If-Modified-Since. It then saves the response's Last-Modified and first Set-Cookie back into
 * shared state, so later requests reuse them.
 */
package com.jalritec.robospice;

import android.util.Log;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.config.AppUtils;
import com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest;

import java.io.IOException;

import roboguice.util.temp.Ln;

public class RoboSpiceGetRequest extends GoogleHttpClientSpiceRequest<String[]>{

	private String TAG = "RoboSpiceGetRequest";
    private String lastModified;
    private String lastModified_Key;
    private String baseUrl;
    private String tag;
    private RoboSpiceInterface m_listener;

    private HttpUnsuccessfulResponseHandler handler;

    private String x_meet_api_version = "";
    private String x_meet_app_id = "";
    private String x_meet_api_token = "";

    private String x_meet_user_id = "";
    private String x_meet_user_token = "";
    private String user_agent = "";

    public RoboSpiceGetRequest(String url, String _tag,HttpUnsuccessfulResponseHandler _handler) {

		super(String[].class);
		baseUrl = url;
        handler = _handler;

        lastModified_Key = baseUrl + "lastModified";

        tag = _tag;

        x_meet_api_version = "1.0";
        x_meet_app_id = "1";
        x_meet_api_token = AppUtils.getAPIToken(url);
        // Appending an empty string turns the numeric id into text, e.g. 42 becomes "42".
        x_meet_user_id =  AccountInfoManager.sharedManager().loginUserId() + "";
        x_meet_user_token = AccountInfoManager.sharedManager().loginUserToken();
        user_agent = AppUtils.getUserAgent();
	}

	@Override
	public String[] loadDataFromNetwork() throws IOException {

		Ln.i("Call web service " + baseUrl);

		HttpRequest request = getHttpRequestFactory().buildGetRequest(
				new GenericUrl(baseUrl));

        HttpHeaders headers = new HttpHeaders();

        //本地存在Last-Modified, 要设置If-Modified-Since
        String storedLastModified;
        // The lock pairs with the write after the response, because up to ten requests can run on
        // the service's worker threads at once.
        synchronized (RoboSpiceConsts.getRequestMap) {
            storedLastModified = RoboSpiceConsts.getRequestMap.get(lastModified_Key);
        }
        // An empty or missing stored date sends no conditional header, so the first request for a
        // URL always asks for the full body.
        if(!isEmpty(storedLastModified)){
            headers.setIfModifiedSince(storedLastModified);
            Log.i(TAG, "IfModifiedSince -> " + storedLastModified);
        }

        headers.setContentType("application/json");

        Log.i("X-MEET-API-VERSION", x_meet_api_version);
        if(!isEmpty(x_meet_api_version)){
            headers.put("X-MEET-API-VERSION", x_meet_api_version);
        }

        Log.i("X-MEET-APP-ID", x_meet_app_id);
        if(!isEmpty(x_meet_app_id)){
            headers.set("X-MEET-APP-ID", x_meet_app_id);
        }

        // tokens are masked so they never reach the log
        Log.i("X-MEET-API-TOKEN", isEmpty(x_meet_api_token) ? "" : "***");
        if(!isEmpty(x_meet_api_token)){
            headers.set("X-MEET-API-TOKEN", x_meet_api_token);
        }

        Log.i("X-MEET-USER-ID", x_meet_user_id);
        if(!isEmpty(x_meet_user_id)){
            headers.set("X-MEET-USER-ID", x_meet_user_id);
        }

        Log.i("X-MEET-USER-TOKEN", isEmpty(x_meet_user_token) ? "" : "***");
        if(!isEmpty(x_meet_user_token)){
            headers.set("X-MEET-USER-TOKEN", x_meet_user_token);
        }

        Log.i("User-Agent", user_agent);
        if(!isEmpty(user_agent)){
            headers.setUserAgent(user_agent);
        }

        if(!isEmpty(RoboSpiceConsts.cookie)){
            headers.setCookie(RoboSpiceConsts.cookie);
        }

        request.setHeaders(headers);

		// The HTTP client calls this handler on an unsuccessful status. It returns false, so the
		// handler never asks for a retry.
		request.setUnsuccessfulResponseHandler(handler);

        // only header names are logged, values may hold tokens and cookies
        Log.i("Headers", headers.keySet().toString());

        // With the client's default settings, a non-success status such as 304 makes this call
        // throw. The cache lookup for 304 therefore happens in the request listener, not here.
        HttpResponse response = request.execute();

        String resultString = response.parseAsString();

        // Removes every U+FEFF byte-order-mark character, wherever it appears in the body, so that
        // JSON parsing does not fail on a leading BOM.
        resultString = resultString.replace("\uFEFF","");

        Log.i("Status Code", String.valueOf(response.getStatusCode()));

        HttpHeaders headers_ = response.getHeaders();

        lastModified = headers_.getLastModified();

        // Only a non-empty Last-Modified is stored. A response without one keeps the previous date
        // for this URL.
        if(!isEmpty(lastModified)){
            Log.i(TAG, "lastModified -> " + lastModified);
            synchronized (RoboSpiceConsts.getRequestMap) {
                RoboSpiceConsts.getRequestMap.put(lastModified_Key, lastModified);
            }
        }

        String headersCookie = headers_.getFirstHeaderStringValue("set-cookie");

        if(!isEmpty(headersCookie)){
            // Only the first Set-Cookie value is kept. It replaces the shared cookie that every
            // later GET sends.
            RoboSpiceConsts.cookie = headersCookie;
        }

        // Callers depend on this index order: 0 is the body, 1 the URL, 2 the status code as text
        // and 3 the tag. The instance listeners read indexes 0 and 1.
        String return_content[] = {resultString, baseUrl, String.valueOf(response.getStatusCode()), tag};

        for(int i = 0; i < return_content.length; i++){
            Log.i(TAG, "Result -> "+return_content[i]);
        }

		return return_content;
	}

    /**
     * Null and zero length both count as empty. A string of only spaces counts as non-empty.
     */
    public boolean isEmpty(String string) {
        if (string == null
                || string.length() == 0) {
            return true;
        }
        return false;
    }

}
