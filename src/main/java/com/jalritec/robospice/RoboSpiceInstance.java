/*
 * Wraps a single GET or POST request. The constructors build the request, choose the cache and
 * network steps from a bit mask, and submit them to the shared SpiceManager. Three listeners, for
 * network, cache and pre-cache results, pass successful results to handleSuccessMessage. It parses
 * the JSON, applies app-wide side effects such as the coin balance, badge broadcast, alert dialogs
 * and logout, then hands the body to the RoboSpiceInterface, on the activity's UI thread when an
 * activity was given. The freshed flag keeps a late pre-cache read from overwriting a network
 * result already delivered.
 */
package com.jalritec.robospice;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.message.MessageNotificationManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.retry.DefaultRetryPolicy;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.DefaultRequestHandler;

public class RoboSpiceInstance {

    private RoboSpiceInterface m_listener = null;
    private SpiceRequest m_request;
    private String m_url;
    private String m_tag;
    private Activity m_Activity = null;
    private String keyString;
    private int m_cacheTimeout;
    /**
     * Set by bit 0x40. When true, a network failure or 304 is answered with a cache read instead
     * of a failure callback. Both cache readers clear it, so a failed cache read is reported and
     * does not start another read.
     */
    private boolean fallBackToCacheWhenFail = false;
    private SampleRequestListener requestListener = null;
    private static final String TAG = "RoboSpiceManager";
    private boolean isCache = false;
    private boolean preCache = false;
    /**
     * Set when a network or full cache result is delivered. PreCacheLister then skips delivering
     * its older copy.
     */
    private boolean freshed = false;
    public String getTag() {
        return m_tag;
    }

    /**
     * Bits of cachePolicy: 1 fetches with a -1L cache duration; else 0x80 reads the cache only;
     * else 2 reads cached data first, then 4 fetches using cacheTimeout seconds or 8 fetches with
     * -1L. Bit 0x40 enables cache fallback on failure. For example, 68 is 0x40|4 and 72 is 0x40|8.
     */
    public RoboSpiceInstance(Activity activity, String url, int cachePolicy, String tag,int cacheTimeout ,RoboSpiceInterface listener){
        if(activity != null){
            m_Activity = activity;
        }
        m_url = url;
        m_tag = tag;
        // Forms the cache key by replacing slashes, e.g. "api/v1/list" becomes "api|v1|list". The
        // fallback paths later reuse this same field.
        keyString = url.replace("/", "|");
        m_cacheTimeout = cacheTimeout;
        this.isCache = isCache;
        requestListener = new SampleRequestListener(this);
        if (listener != null){
            this.m_listener = listener;
        }

        RoboSpiceGetRequest getRequest = new RoboSpiceGetRequest(url,tag, new UnsuccessfulHandler(tag));
        // Allows one retry, with zero delay and zero backoff multiplier.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(1,0,0));
        m_request = getRequest;
        // The flag is set before anything is submitted, so every listener sees it.
        if ((cachePolicy & 0x40) != 0) {
            fallBackToCacheWhenFail = true;
        }
        if ((cachePolicy & 1) != 0) {
            RoboSpiceManager.spiceManager.execute(m_request, keyString, -1L, requestListener);
        } else if ((cachePolicy & 0x80) != 0) {
            getDataFromCache(keyString);
        } else {
            if ((cachePolicy & 2) != 0) {
                // Because getPreDataFromCache clears fallBackToCacheWhenFail, a network failure
                // after bit 2 is reported rather than served from cache.
                getPreDataFromCache(keyString);
            }
            if ((cachePolicy & 4) != 0) {
                int timeout = -1;
                if (cacheTimeout > 0) {
                    // Converts seconds to milliseconds, e.g. 30 gives 30000. Zero or negative
                    // leaves -1.
                    timeout = cacheTimeout * 1000;
                }
                RoboSpiceManager.spiceManager.execute(m_request, keyString, timeout, requestListener);
            } else if ((cachePolicy & 8) != 0) {
                RoboSpiceManager.spiceManager.execute(m_request, keyString, -1L, requestListener);
            }
        }
    }

    /**
     * Posts jsonString to url without a cache key, so keyString stays unset and the result is
     * neither read from nor stored in the cache.
     */
    public RoboSpiceInstance(Activity activity, String url, String jsonString, String tag, RoboSpiceInterface listener){
        if(activity != null){
            m_Activity = activity;
        }
        m_url = url;
        m_tag = tag;
        requestListener = new SampleRequestListener(this);
        if (listener != null){
            m_listener = listener;
        }

        RoboSpicePostRequest postRequest = new RoboSpicePostRequest(url, jsonString, tag, new UnsuccessfulHandler(tag));
        postRequest.setRetryPolicy(new DefaultRetryPolicy(1,0,0));
        m_request = postRequest;
        MLOG("RoboSpice PostRequest");
        RoboSpiceManager.spiceManager.execute(m_request, requestListener);
    }

    private static void MLOG(String log){
        Log.i(TAG, log);
    }

    /**
     * Clearing requestListener does not detach the listener already handed to the SpiceManager.
     * Only the null m_listener stops the callbacks.
     */
    public void setNullListener(){
        requestListener = null;
        m_listener = null;
    }

    public void setRoboSpiceInterface(RoboSpiceInterface listener){
        m_listener = listener;
    }

    public void setRequestListener(SampleRequestListener listener){
        requestListener = listener;
    }

    /**
     * Cancels only the network request. Cache reads started by the helpers are not cancelled.
     */
    public void cancel(){

        if(m_request != null){
            m_request.cancel();
        }

    }

    public RoboSpiceInstance(Activity activity, String url, boolean isCache, String tag,int cacheTimeout ,RoboSpiceInterface listener){

        // A true isCache gives 68, a fetch honouring cacheTimeout; false gives 72, a fetch with a
        // -1L duration. Both fall back to the cache on failure.
        this(activity, url, isCache ? 68 : 72, tag, cacheTimeout, listener);
    }

    public void getDataFromCache(String keyString) {
        // The flag is cleared before reading, so a failed cache read ends in onRequestFailed.
        fallBackToCacheWhenFail = false;
        RoboSpiceManager.spiceManager.getFromCache(String[].class, keyString, m_cacheTimeout, new SampleCacheListener());
    }

    public void getPreDataFromCache(String keyString) {
        fallBackToCacheWhenFail = false;
        RoboSpiceManager.spiceManager.getFromCache(String[].class, keyString, m_cacheTimeout, new PreCacheLister());
    }

    private class SampleCacheListener implements RequestListener<String[]> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            spiceException.printStackTrace();
            MLOG("Request Failed");
            if(fallBackToCacheWhenFail){
                getDataFromCache(keyString);
            }
            else{
                if(m_listener!=null){
                    m_listener.onRequestFailed(RoboSpiceInstance.this, m_url);
                }
            }
        }

        @Override
        public void onRequestSuccess(String[] strings) {

            // A null result is reported to the listener as a failure.
            if (null == strings) {
                if(m_listener!=null){
                    m_listener.onRequestFailed(RoboSpiceInstance.this, m_url);
                }

            } else {

                for(int i = 0; i < strings.length; i ++){
                    MLOG("Request Success -> "+strings[i]);
                }

                String strings_[] = strings;
                // Marks a full result as delivered, so a pre-cache read finishing later is
                // ignored.
                setPreCache(false);
                setFreshed(true);
                handleSuccessMessage(RoboSpiceInstance.this, strings_[0], strings_[1]);
            }
        }
    }

    /**
     * Feeds cached data to the caller early while the network request runs. Its failures are
     * ignored, because the network result follows anyway.
     */
    private class PreCacheLister implements RequestListener<String[]> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            return;
        }

        @Override
        public void onRequestSuccess(String[] strings) {

            if (null == strings) {
                return;
            } else {

                for(int i = 0; i < strings.length; i ++){
                    MLOG("Request Success -> "+strings[i]);
                }

                String strings_[] = strings;
                setPreCache(true);
                // Delivers cached data only if no network result has arrived yet. If it arrives
                // first, the network result follows it.
                if (!isFreshed()) {
                    handleSuccessMessage(RoboSpiceInstance.this, strings_[0], strings_[1]);
                }
            }
        }
    }

    /**
     * Receives the outcome of the request submitted with the SpiceManager.
     */
    private class SampleRequestListener implements RequestListener<String[]> {
        private RoboSpiceInstance mRequest = null;

        public SampleRequestListener(RoboSpiceInstance request){
            mRequest = request;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {

            spiceException.printStackTrace();
            MLOG("Request Failed");
            MLOG("Exception Printed");
            if(spiceException != null){
                if(spiceException.getCause() != null){
                    MLOG("Exception -> " + spiceException.getCause().toString());
                    // A 304 caused by If-Modified-Since surfaces as an exception whose text holds
                    // the status line. The unchanged body is then served from the cache under the
                    // same key.
                    if(spiceException.getCause().toString().contains("304 Not Modified")){
                        getDataFromCache(keyString);
                        return;
                    }
                }
                if(fallBackToCacheWhenFail){
                    getDataFromCache(keyString);
                    return;
                }
            }

            if(m_listener!=null){
                m_listener.onRequestFailed(mRequest, m_url);
            }
        }

        @Override
        public void onRequestSuccess(String[] strings) {

            // Reads indexes 0 to 2, so the result array must have at least three entries.
            MLOG("Request Success -> " + strings[0]);
            MLOG("Request Success -> " + strings[1]);
            MLOG("Request Success -> " + strings[2]);
            MLOG("Request Success -> " + m_tag);
            String strings_[] = strings;
            setPreCache(false);
            setFreshed(true);
            // Index 1 is passed as the url argument; for a GET this is the request URL.
            handleSuccessMessage(mRequest, strings_[0], strings_[1]);
        }
    }


    /**
     * The body must be JSON with errorCode and errorDetail. Otherwise the exception is
     * printed and the listener gets a failure callback. Side effects run before the listener is
     * called.
     */
    public void handleSuccessMessage(final RoboSpiceInstance request, final String string, final String url){
        // Side effects run on the thread that calls this method. Only the final listener callback
        // is moved to the activity's UI thread.
        try {
            JSONObject dataJson = new JSONObject(string);
            final int errorCode =  dataJson.getInt("errorCode");
            final String errorDetail = dataJson.getString("errorDetail");

            // The coin balance is saved only when _property.userId matches the logged-in user; a
            // missing userId reads as 0 and matches nothing.
            if(dataJson.has("_property") && !dataJson.isNull("_property") && dataJson.optJSONObject("_property").has("coin") && !dataJson.optJSONObject("_property").isNull("coin")){
                int _id = dataJson.optJSONObject("_property").optInt("userId");
                if (_id == AccountInfoManager.sharedManager().loginUserId()) {
                    int coin = dataJson.optJSONObject("_property").optInt("coin");
                    AccountInfoManager.sharedManager().saveUserPropertyCoin(coin);
                }
            }

            // Any non-null _badge stores the whole body and broadcasts NOTIFICATION_REDDOT, but
            // the broadcast is sent only when an activity is attached.
            if(dataJson.has("_badge") && !dataJson.isNull("_badge") ) {
                MessageNotificationManager.getInstance().writeData(string);
                Intent intent = new Intent("NOTIFICATION_REDDOT");
                if (m_Activity != null) {
                    m_Activity.sendBroadcast(intent);
                }
            }

            // Code 5 with a non-empty detail shows a dialog, except for URLs containing
            // /register/sina. An alert object supplies the link, detail, title and button texts,
            // each falling back to a default when absent.
            if (errorCode == 5 && errorDetail.length()>0){
                if (!url.contains("/register/sina")) {
                    Activity activity = m_Activity != null ? m_Activity : null;
                    if(dataJson.has("alert") && !dataJson.isNull("alert")){
                        String link = (dataJson.optJSONObject("alert").has("link") && !dataJson.optJSONObject("alert").isNull("link"))? dataJson.optJSONObject("alert").optString("link"): null;
                        String detail = (dataJson.optJSONObject("alert").has("detail") && !dataJson.optJSONObject("alert").isNull("detail"))? dataJson.optJSONObject("alert").optString("detail"): errorDetail;
                        String title = (dataJson.optJSONObject("alert").has("title") && !dataJson.optJSONObject("alert").isNull("title"))? dataJson.optJSONObject("alert").optString("title"):"提示";
                        String done = (dataJson.optJSONObject("alert").has("done") && !dataJson.optJSONObject("alert").isNull("done"))? dataJson.optJSONObject("alert").optString("done"):"确定";
                        String cancel = (dataJson.optJSONObject("alert").has("cancel") && !dataJson.optJSONObject("alert").isNull("cancel"))? dataJson.optJSONObject("alert").optString("cancel"):"取消";

                        // With an alert object but no activity, no dialog appears, unlike the
                        // plain error branch, which falls back to MainActivity.instance.
                        if( activity!= null) {
                            final Activity act = activity;
                            final String linkStr = link;

                            if( linkStr != null){
                                // Confirming the two-button dialog opens the alert's link.
                                BaseActivity.showDoubleButtonDialog(activity, title, detail, done, cancel, new CustomDialogInterface() {
                                    @Override
                                    public void onClick(View view) {
                                        DefaultRequestHandler.isInternalwebViewUrl(linkStr,act,true);
                                    }
                                });

                            }else {
                                BaseActivity.showSingleButtonDialog(activity, title, detail, done, null);
                            }
                        }
                    } else if (m_Activity != null) {
                        BaseActivity.showSingleButtonDialog(m_Activity, "错误", errorDetail, null);
                    } else {
                        BaseActivity.showSingleButtonDialog(MainActivity.instance, "错误", errorDetail, null);
                    }
                }
            }
            else if(errorCode == 120){
                // The toast always goes through MainActivity.instance, whether or not an activity
                // is attached.
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.instance, errorDetail, Toast.LENGTH_LONG).show();
                    }
                });
            }
            else if(errorCode == 12){ // Token 无效清除用户信息
                // Code 12 logs the user out and clears stored account data before the listener is
                // told.
                AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
            }

            // Copied into finals for the Runnable. The listener is called even for error codes 5,
            // 12 and 120, so receivers must check errorCode themselves.
            final RoboSpiceInstance req = request;
            final String jsonStr = string;
            final String urlStr = url;
            // With an activity the callback is posted to its UI thread; without one it runs on the
            // current thread.
            if (m_Activity != null) {
                m_Activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(m_listener!=null){
                            m_listener.onRequestSuccess(req, jsonStr, urlStr);
                        }
                    }
                });
            } else {
                if(m_listener!=null){
                    m_listener.onRequestSuccess(request, string, url);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            handleFailMessage(request, url);
        }
    }

    /**
     * Uses the same threading rule as handleSuccessMessage: it posts to the activity's UI thread
     * if there is one, otherwise it calls the listener directly.
     */
    public void handleFailMessage(final RoboSpiceInstance request, final String url){
        final RoboSpiceInstance req = request;
        final String urlStr = url;
        if (m_Activity != null) {
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(m_listener!=null){
                        m_listener.onRequestFailed(req, urlStr);
                    }
                }
            });
        } else {
            if(m_listener!=null){
                m_listener.onRequestFailed(request, url);
            }
        }
    }
    /**
     * Calls back on an unsuccessful HTTP status when the request will not throw for it: it either
     * reads the cache or reports failure. Otherwise the request listener handles the failure.
     */
    private class UnsuccessfulHandler implements HttpUnsuccessfulResponseHandler{

        public UnsuccessfulHandler(String tag) {
            super();
        }

        @Override
        public boolean handleResponse(HttpRequest request, HttpResponse response,
                                      boolean supportsRetry) throws IOException {
            MLOG("handleResponse");
            MLOG(request.getUrl().toString());
            if (request.getThrowExceptionOnExecuteError()) {
                // The thrown exception reaches SampleRequestListener, which reports it.
            } else if (fallBackToCacheWhenFail){
                getDataFromCache(keyString);
            } else {
                if(m_listener!=null){
                    m_listener.onRequestFailed(RoboSpiceInstance.this, m_url);
                }
            }
            // Returning false tells the HTTP client that the response was not handled, so the
            // client does not retry.
            return false;
        }
    }

    public boolean isPreCache() {
        return preCache;
    }

    public void setPreCache(boolean preCache) {
        this.preCache = preCache;
    }

    /**
     * Read by PreCacheLister to decide whether its cached copy should be delivered.
     */
    public boolean isFreshed() {
        return freshed;
    }

    public void setFreshed(boolean freshed) {
        this.freshed = freshed;
    }
}
