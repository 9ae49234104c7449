package com.eldetia.robospice;

import android.content.Context;
import android.util.Log;

import com.jalritec.robospice.MultiJacksonGoogleHttpClientSpiceService;
import com.jalritec.robospice.RoboSpicePostRequest;
import com.eldetia.jni.NativeHelper;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.retry.DefaultRetryPolicy;

import org.cocos2dx.cpp.AppActivity;

/**
 * The game's HTTP requests (JniHelper.startGetRequest / startPostRequest): each gets an id, runs on
 * the app's RoboSpice service, and its answer goes back to the game's className and methodName
 * (NativeHelper, on the engine's thread).
 */
public class RoboSpiceManager {

    private static final String TAG = "RoboSpiceManager";

    private static RoboSpiceManager instance;

    private SpiceManager spiceManager;
    private Context startedFor;
    private int nextRequestId = 1;

    public static synchronized RoboSpiceManager getInstance() {
        if (instance == null) {
            instance = new RoboSpiceManager();
        }
        return instance;
    }

    /** The requests run on the service bound to the game's screen. */
    private synchronized void startService() {
        Context screen = AppActivity.getContext();
        if (spiceManager == null || startedFor != screen) {
            if (spiceManager != null && spiceManager.isStarted()) {
                spiceManager.shouldStop();
            }
            spiceManager = new SpiceManager(MultiJacksonGoogleHttpClientSpiceService.class);
            spiceManager.start(screen);
            startedFor = screen;
        }
    }

    private synchronized int newRequestId() {
        return nextRequestId++;
    }

    /** A path the game names is on its server's address. */
    private static String fullUrl(String urlString, String address) {
        if (urlString.contains("://") || address == null) {
            return urlString;
        }
        return address + urlString;
    }

    /**
     * With useCache, an answer younger than second seconds comes from the cache; otherwise from the
     * network (and is cached). Answers the request's id.
     */
    public int startGetRequest(String urlString, boolean useCache, int cachePolicy, String className, String methodName,
                               String token, String devidenId, String userId, int second, String address) {
        startService();
        int requestId = newRequestId();
        String url = fullUrl(urlString, address);
        Log.i(TAG, "GET " + url + " cachePolicy = " + cachePolicy + " id = " + requestId);
        RoboSpiceGetRequest request = new RoboSpiceGetRequest(url, methodName, null, userId, token, "1.0", "1");
        request.setRetryPolicy(new DefaultRetryPolicy(1, 0, 0));
        long expiry = useCache && second > 0 ? second * 1000L : -1L;
        spiceManager.execute(request, url.replace("/", "|"), expiry, new GameListener(className, methodName, requestId));
        return requestId;
    }

    /** Posts json as the logged-in user (the token and userId the game got from JniHelper). */
    public int startPostRequest(String urlString, String json, String className, String methodName, String token,
                                String devidenId, String userId, String address) {
        startService();
        int requestId = newRequestId();
        String url = fullUrl(urlString, address);
        Log.i(TAG, "POST " + url + " id = " + requestId);
        GoogleHttpClientSpiceRequest<String[]> request = new RoboSpicePostRequest(url, json, methodName, null);
        request.setRetryPolicy(new DefaultRetryPolicy(1, 0, 0));
        spiceManager.execute(request, new GameListener(className, methodName, requestId));
        return requestId;
    }

    /** Hands the answer (the body) or the failure to the game's method, on the engine's thread. */
    private static class GameListener implements RequestListener<String[]> {
        private final String className;
        private final String methodName;
        private final int requestId;

        GameListener(String className, String methodName, int requestId) {
            this.className = className;
            this.methodName = methodName;
            this.requestId = requestId;
        }

        @Override
        public void onRequestSuccess(final String[] result) {
            AppActivity.instance.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    NativeHelper.getInstance().onRequestSuccess(className, methodName, requestId, result[0]);
                }
            });
        }

        @Override
        public void onRequestFailure(final SpiceException e) {
            Log.i(TAG, "request " + requestId + " failed: " + e);
            AppActivity.instance.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    NativeHelper.getInstance().onRequestFailed(className, methodName, requestId,
                            String.valueOf(e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
                }
            });
        }
    }
}
