/*
 * Creates one shared SpiceManager bound to the ten-thread service on first use. It also offers
 * factory methods that build RoboSpiceInstance objects, and each instance submits its own request
 * during construction. getInstance must run before any request starts, because the instances read
 * the static spiceManager field directly.
 */
package com.jalritec.robospice;

import android.app.Activity;
import android.util.Log;

import com.octo.android.robospice.SpiceManager;

public class RoboSpiceManager {


    private static final String TAG = "RoboSpiceManager";
    public static SpiceManager spiceManager = null;
    public static RoboSpiceManager roboSpiceManager = null;
    public RoboSpiceManager(){
        // Each construction replaces the static spiceManager, so calling the constructor directly
        // replaces the manager that later requests use.
        spiceManager = new SpiceManager(MultiJacksonGoogleHttpClientSpiceService.class);
    }
    public static RoboSpiceManager getInstance(){
        // The null check is unsynchronized, so the first call should come from a single thread.
        if(null == roboSpiceManager){
            roboSpiceManager = new RoboSpiceManager();
        }
        return roboSpiceManager;
    }

    private static void MLOG(String log){
        Log.i(TAG,log);
    }

    /**
     * The returned instance has already been submitted. Keep it in order to cancel the request or
     * detach listeners.
     */
    public RoboSpiceInstance startGetRequest(Activity activity, String url, boolean isCache, String tag,int cacheTimeout ,RoboSpiceInterface listener){

        MLOG("RoboSpice GetRequest");

        RoboSpiceInstance instance = new RoboSpiceInstance(activity, url, isCache, tag, cacheTimeout, listener);
        return instance;
    }
    public RoboSpiceInstance startGetRequest(Activity activity, String url, int cachePolicy, String tag,int cacheTimeout ,RoboSpiceInterface listener){

        MLOG("RoboSpice GetRequest With CachePolicy");

        RoboSpiceInstance instance = new RoboSpiceInstance(activity, url, cachePolicy, tag, cacheTimeout, listener);
        return instance;
    }

    public RoboSpiceInstance startPostRequest(Activity activity, String url, String jsonString, String tag, RoboSpiceInterface listener){
        MLOG("startPostRequest");
        RoboSpiceInstance instance = new RoboSpiceInstance(activity, url, jsonString, tag,listener);
        return instance;
    }

}
