/* Stand-in for the Baidu Map SDK (com.baidu.mapapi): not served by Maven Central. Only the members the
   app calls; written from the app's calls. A plain map: no tiles, no map service; the view keeps the
   map status (centre, zoom), pans on drag and shows info windows. */
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

/** A view shown over the map at a position, raised by yOffset pixels. */
public class InfoWindow {
    final View view;
    final LatLng position;
    final int yOffset;

    public InfoWindow(View view, LatLng position, int yOffset) {
        this.view = view;
        this.position = position;
        this.yOffset = yOffset;
    }
}
