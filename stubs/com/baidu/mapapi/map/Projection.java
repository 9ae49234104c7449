/* Stand-in for the Baidu Map SDK (com.baidu.mapapi): not served by Maven Central. Only the members the
   app calls; written from the app's calls. A plain map: no tiles, no map service; the view keeps the
   map status (centre, zoom), pans on drag and shows info windows. */
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/** Screen point to map position, by Web Mercator around the map's centre at its zoom. */
public final class Projection {
    private final BaiduMap map;

    Projection(BaiduMap map) {
        this.map = map;
    }

    public LatLng fromScreenLocation(Point point) {
        MapStatus s = map.status();
        double world = worldSize(s);
        double x = worldX(s.target, world) + point.x - map.viewWidth() / 2.0;
        double y = worldY(s.target, world) + point.y - map.viewHeight() / 2.0;
        double lon = x / world * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
        return new LatLng(lat, lon);
    }

    /** Where a map position is on the map view, in pixels. */
    public Point toScreenLocation(LatLng position) {
        return toScreen(position);
    }

    Point toScreen(LatLng position) {
        MapStatus s = map.status();
        double world = worldSize(s);
        double x = worldX(position, world) - worldX(s.target, world) + map.viewWidth() / 2.0;
        double y = worldY(position, world) - worldY(s.target, world) + map.viewHeight() / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    private static double worldSize(MapStatus s) {
        return 256.0 * Math.pow(2, s.zoom);
    }

    private static double worldX(LatLng p, double world) {
        return (p.longitude + 180.0) / 360.0 * world;
    }

    private static double worldY(LatLng p, double world) {
        double latRad = Math.toRadians(Math.max(-85, Math.min(85, p.latitude)));
        return (1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * world;
    }
}
