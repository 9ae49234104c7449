package com.jalritec.util;

import android.os.Build;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * Runs a JavaScript snippet in a WebView, using the mechanism that fits the device's API level.
 */
public class WebViewUtils {

    /**
     * Does nothing if the WebView is null. Below API 19, evaluateJavascript does not exist, so the
     * script runs through a javascript: URL and its result is lost; from 19 on, the result only
     * goes to the log.
     */
    public static void evaluateJS(WebView mWebView, final String js) {
        if (mWebView != null) {
            if(Build.VERSION.SDK_INT < 19){
                mWebView.loadUrl("javascript:" + js);
            }else{
                ValueCallback<String> cbk = new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.i(getClass().getName(), "js result:"+value);
                    }
                };
                mWebView.evaluateJavascript(js,cbk);
            }
        }

    }
}
