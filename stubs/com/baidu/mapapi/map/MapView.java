/* Stand-in for the Baidu Map SDK (com.baidu.mapapi): not served by Maven Central. Only the members the
   app calls; written from the app's calls. A plain map: no tiles, no map service; the view keeps the
   map status (centre, zoom), pans on drag and shows info windows. */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/** A plain view for the map: no tiles are drawn; it pans the map on drag and hosts info windows. */
public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap(this);
    private boolean zoomControls = true;
    private boolean scaleControl = true;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    /** Moves shorter than this (pixels) are a tap, not a drag. */
    private static final float TAP_SLOP = 10f;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showZoomControls(boolean show) {
        zoomControls = show;
    }

    public void showScaleControl(boolean show) {
        scaleControl = show;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        InfoWindow window = map.infoWindow();
        if (window != null) {
            View v = window.view;
            Point p = map.getProjection().toScreen(window.position);
            int x = p.x - v.getMeasuredWidth() / 2;
            int y = p.y - v.getMeasuredHeight() - window.yOffset;
            v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
        }
        map.loaded();
    }

    /** Reports every touch to the map's touch listener and pans the map by the drag distance. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        map.touched(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                downX = lastX;
                downY = lastY;
                map.statusChangeStart();
                break;
            case MotionEvent.ACTION_MOVE:
                int cx = getWidth() / 2;
                int cy = getHeight() / 2;
                Point centre = new Point(cx - Math.round(event.getX() - lastX),
                        cy - Math.round(event.getY() - lastY));
                lastX = event.getX();
                lastY = event.getY();
                map.moveTo(new MapStatus(map.getProjection().fromScreenLocation(centre),
                        map.status().zoom));
                break;
            case MotionEvent.ACTION_UP:
                map.statusChangeFinish();
                if (Math.abs(event.getX() - downX) < TAP_SLOP && Math.abs(event.getY() - downY) < TAP_SLOP) {
                    map.tapped(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                map.statusChangeFinish();
                break;
            default:
                break;
        }
        return true;
    }
}
