/* Stand-in for the Baidu Map SDK search module (com.baidu.mapapi.search): not served by Maven Central.
   Only the members the app calls; written from the app's calls. No map service is reached. */
package com.baidu.mapapi.search.geocode;

/** Address lookups; the app only registers its listener and starts no lookup. */
public class GeoCoder {
    private OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        listener = null;
    }
}
