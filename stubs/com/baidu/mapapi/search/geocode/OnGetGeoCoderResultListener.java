/* Stand-in for the Baidu Map SDK search module (com.baidu.mapapi.search): not served by Maven Central.
   Only the members the app calls; written from the app's calls. No map service is reached. */
package com.baidu.mapapi.search.geocode;

public interface OnGetGeoCoderResultListener {
    void onGetGeoCodeResult(GeoCodeResult result);

    void onGetReverseGeoCodeResult(ReverseGeoCodeResult result);
}
