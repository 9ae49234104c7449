/* Stand-in for the Baidu Map SDK (com.baidu.mapapi): not served by Maven Central. Only the members the
   app calls; written from the app's calls. A plain map: no tiles, no map service; the view keeps the
   map status (centre, zoom), pans on drag and shows info windows. */
package com.baidu.mapapi.map;

/** Describes an overlay for BaiduMap.addOverlay. */
public abstract class OverlayOptions {
    abstract Overlay create();
}
