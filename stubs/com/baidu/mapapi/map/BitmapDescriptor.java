/* Stand-in for the Baidu Map SDK (com.baidu.mapapi): not served by Maven Central. Only the members the
   app calls; written from the app's calls. A plain map: no tiles, no map service; the view keeps the
   map status (centre, zoom), pans on drag and shows info windows. */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

/** A marker image. */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    int width() {
        return bitmap.getWidth();
    }

    int height() {
        return bitmap.getHeight();
    }
}
