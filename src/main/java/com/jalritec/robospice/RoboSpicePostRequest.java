/*
 * Sends a JSON POST through the Google HTTP client as a RoboSpice request and returns the response
 * body, URL, status code and caller tag as a four-element string array. The constructor captures
 * the URL, body and tag, and copies the header values from AccountInfoManager and AppUtils at that
 * moment. loadDataFromNetwork builds the headers, leaving out empty ones, and runs the request
 * with retries. It also replays and updates a cookie kept in the static RoboSpiceConsts.cookie,
 * which every instance shares.
 */
package com.jalritec.robospice;

import android.util.Log;

import com.google.api.client.http.ByteArrayContent;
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

public class RoboSpicePostRequest extends GoogleHttpClientSpiceRequest<String[]> {

    private String baseUrl;
    private String postData;
    private String tag;

    public RoboSpicePostRequest(String _baseUrl, String _postData, String _tag,HttpUnsuccessfulResponseHandler _handler) {
        super(String[].class);
        baseUrl = _baseUrl;
        postData = _postData;
        tag = _tag;

        Log.i(TAG, baseUrl);
        Log.i(TAG, postData + " postData -> " + postData);
        Log.i(TAG, postData + " length -> " + postData.length());
        AccountInfoManager.sharedManager().loginUserId();

        // Field initializers below run before this body, so these assignments replace their empty
        // defaults. A login change after construction is not seen by this request.
        x_meet_api_version = "1.0";
        x_meet_app_id = "1";
        x_meet_api_token = AppUtils.getAPIToken(baseUrl);
        x_meet_user_id = AccountInfoManager.sharedManager().loginUserId() + "";
        x_meet_user_token = AccountInfoManager.sharedManager().loginUserToken();
        user_agent = AppUtils.getUserAgent();
    }

    public String[] loadDataFromNetwork() throws IOException {

        Ln.i("Call web service %s", baseUrl);

        // The body string is sent as JSON-typed bytes. The same Content-Type is set again in the
        // headers built below.
        HttpRequest request = getHttpRequestFactory().buildPostRequest(new GenericUrl(baseUrl),
                ByteArrayContent.fromString(
                        "application/json",
                        postData));
        // An IOException during execute is retried up to two more times, so there are at most
        // three attempts.
        request.setRetryOnExecuteIOException(true);
        request.setNumberOfRetries(2);
        HttpHeaders heads = new HttpHeaders();
        heads.setContentType("application/json");

        Log.i("RoboSpicePost", "Header Begin");

        Log.i("X-MEET-API-VERSION", x_meet_api_version);
        // A null or empty value leaves the header out entirely rather than sending it blank. The
        // same rule applies to each header below.
        if (!isEmpty(x_meet_api_version))
            heads.put("X-MEET-API-VERSION", x_meet_api_version);

        Log.i("X-MEET-APP-ID", x_meet_app_id);
        if (!isEmpty(x_meet_app_id))
            heads.set("X-MEET-APP-ID", x_meet_app_id);

        // tokens are masked in the log
        Log.i("X-MEET-API-TOKEN", isEmpty(x_meet_api_token) ? "" : "***");
        if (!isEmpty(x_meet_api_token))
            heads.set("X-MEET-API-TOKEN", x_meet_api_token);

        Log.i("X-MEET-USER-ID", x_meet_user_id);
        if (!isEmpty(x_meet_user_id))
            heads.set("X-MEET-USER-ID", x_meet_user_id);

        Log.i("X-MEET-USER-TOKEN", isEmpty(x_meet_user_token) ? "" : "***");
        if (!isEmpty(x_meet_user_token))
            heads.set("X-MEET-USER-TOKEN", x_meet_user_token);

        Log.i("User-Agent", user_agent);
        if (!isEmpty(user_agent))
            heads.setUserAgent(user_agent);

        // The cookie saved from an earlier response by any instance is sent with this request.
        if (!isEmpty(RoboSpiceConsts.cookie))
            heads.setCookie(RoboSpiceConsts.cookie);

        request.setHeaders(heads);
        HttpResponse response = request.execute();
        String resultString;
        // disconnect runs in finally, so the connection is released even when reading the body
        // throws.
        try {
            resultString = response.parseAsString();
        } finally {
            response.disconnect();
        }
        // Removes every U+FEFF byte-order-mark character from the body, not only a leading one.
        resultString = resultString.replace("\uFEFF", "");

        Log.i("Status Code", String.valueOf(response.getStatusCode()));

        // Only the first set-cookie header is kept. It overwrites the shared cookie, while a
        // response without one leaves the old cookie in place.
        String headersCookie = response.getHeaders().getFirstHeaderStringValue("set-cookie");
        if (!isEmpty(headersCookie)) {
            RoboSpiceConsts.cookie = headersCookie;
        }
        
        // Callers read results by position: 0 is the body, 1 the URL, 2 the status code as text,
        // and 3 the tag given to the constructor.
        String[] stringArray = new String[] {resultString, baseUrl, String.valueOf(response.getStatusCode()), tag};
        Log.i("stringArray", stringArray.toString());
        return stringArray;
    }

    /**
     * Only null and "" count as empty. A string of spaces is treated as a value.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    private static final String TAG = "RoboSpicePostRequest";
    private String x_meet_api_version = "";
    private String x_meet_app_id = "";
    private String x_meet_api_token = "";
    private String x_meet_user_id = "";
    private String x_meet_user_token = "";
    private String user_agent = "";
}
