/*
 * Keeps the list of items to show and, on each cluster() call, replaces every marker it placed
 * with new ones. Items are projected to pixel points at the current zoom and grouped greedily, and
 * each group's marker is remembered so a tap can be traced back to its group. clearItems and
 * addItems only change the list; the map changes only when cluster() runs, either called directly
 * or from onMapStatusChangeFinish after the zoom moves.
 */
package com.jalritec.ychmusic.baidu.map.mapapi.clusterutil.clustering;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows items on a Baidu map, grouping the items that lie close together at the map's zoom into
 * one marker (a cluster) with their count. It listens to the map: a finished zoom change groups
 * the items anew, and a tapped marker is reported as a cluster click (several items) or an item
 * click (one item).
 */
public class ClusterManager<T extends ClusterItem> implements BaiduMap.OnMapStatusChangeListener,
        BaiduMap.OnMarkerClickListener {

    /**
     * Its result becomes onMarkerClick's return value for a marker of several items.
     */
    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    /**
     * Called for a marker of a single item; its result likewise becomes onMarkerClick's return
     * value.
     */
    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    /**
     * Told of every finished map status change, after any regrouping that change caused.
     */
    public interface OnMapStatusChangeFinishListner {
        void onMapStatusChangeFinish(MapStatus mapStatus);
    }

    /** Items closer than this on screen (in dp) are one cluster. */
    private static final int CLUSTER_DISTANCE_DP = 50;

    private final Context context;
    private final BaiduMap map;
    private final float density;
    private final List<T> items = new ArrayList<T>();
    /**
     * Each placed marker with its group, so onMarkerClick can find what was tapped; emptied and
     * refilled on every cluster() call.
     */
    private final Map<Marker, StaticCluster<T>> markers = new HashMap<Marker, StaticCluster<T>>();
    /**
     * Zoom of the last grouping; NaN is unequal to every zoom, so the first finished status change
     * groups the items if there are any.
     */
    private float clusteredZoom = Float.NaN;

    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> itemClickListener;
    private OnMapStatusChangeFinishListner statusFinishListener;

    public ClusterManager(Context context, BaiduMap map) {
        this.context = context;
        this.map = map;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void setOnMapStatusChangeFinishListner(OnMapStatusChangeFinishListner listener) {
        statusFinishListener = listener;
    }

    /**
     * Markers already on the map stay until the next cluster() call.
     */
    public void clearItems() {
        items.clear();
    }

    public void addItems(Collection<T> newItems) {
        items.addAll(newItems);
    }

    /** Groups the items at the map's current zoom and puts one marker per group on the map. */
    public void cluster() {
        // Old markers come off first, or each call would leave another set on the map.
        for (Marker m : markers.keySet()) {
            m.remove();
        }
        markers.clear();
        float zoom = map.getMapStatus().zoom;
        clusteredZoom = zoom;
        // Width in pixels of the whole world at this zoom with 256-pixel tiles: at zoom 10 it is
        // 256 × 1024 = 262144, so each zoom step doubles the distances between items.
        double world = 256.0 * Math.pow(2, zoom);
        // The 50 dp threshold in pixels, e.g. 100 px at density 2.
        double limit = CLUSTER_DISTANCE_DP * density;
        List<StaticCluster<T>> clusters = new ArrayList<StaticCluster<T>>();
        // centres holds each group's founding item point, not a running average, so the test below
        // measures distance to a group's first item.
        List<double[]> centres = new ArrayList<double[]>();
        for (T item : items) {
            double[] p = worldPoint(item.getPosition(), world);
            StaticCluster<T> joined = null;
            // Greedy, in item order: an item joins the first group close enough, even if a later
            // one is closer.
            for (int i = 0; i < clusters.size(); i++) {
                double[] c = centres.get(i);
                if (Math.hypot(c[0] - p[0], c[1] - p[1]) < limit) {
                    joined = clusters.get(i);
                    break;
                }
            }
            // No group is near, so the item starts its own; every group therefore has at least one
            // item.
            if (joined == null) {
                joined = new StaticCluster<T>();
                clusters.add(joined);
                centres.add(p);
            }
            joined.items.add(item);
        }
        for (StaticCluster<T> c : clusters) {
            // zIndex is the group size, so larger clusters are drawn above smaller ones.
            Marker marker = (Marker) map.addOverlay(new MarkerOptions().position(c.getPosition())
                    .icon(icon(c.getSize())).zIndex(c.getSize()));
            markers.put(marker, c);
        }
    }

    /** A round badge: the count of a cluster, a plain dot for one item. */
    private BitmapDescriptor icon(int size) {
        TextView badge = new TextView(context);
        // Clusters get a 36 dp red badge with the count, single items a 24 dp blue dot without
        // text.
        int side = (int) ((size > 1 ? 36 : 24) * density);
        badge.setMinWidth(side);
        badge.setMinHeight(side);
        badge.setGravity(Gravity.CENTER);
        badge.setTextColor(Color.WHITE);
        if (size > 1) {
            badge.setText(String.valueOf(size));
        }
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(size > 1 ? 0xFFFF5A4E : 0xFF3F8EFC);
        badge.setBackgroundDrawable(bg);
        return BitmapDescriptorFactory.fromView(badge);
    }

    /**
     * Web Mercator projection onto a world-sized square: x grows east from longitude -180
     * (longitude 0 lands at world / 2), y grows south from the top.
     */
    private static double[] worldPoint(LatLng p, double world) {
        double x = (p.longitude + 180.0) / 360.0 * world;
        // Latitudes beyond ±85 are clamped, because the y formula goes to infinity at the poles.
        double latRad = Math.toRadians(Math.max(-85, Math.min(85, p.latitude)));
        double y = (1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * world;
        return new double[]{x, y};
    }

    @Override
    public void onMapStatusChangeStart(MapStatus status) {
    }

    @Override
    public void onMapStatusChange(MapStatus status) {
    }

    /** A new zoom groups the items anew; then the finish listener hears of the new status. */
    @Override
    public void onMapStatusChangeFinish(MapStatus status) {
        // Panning alone keeps the zoom, so the existing markers stay; with no items there is
        // nothing to regroup.
        if (status != null && status.zoom != clusteredZoom && !items.isEmpty()) {
            cluster();
        }
        if (statusFinishListener != null) {
            statusFinishListener.onMapStatusChangeFinish(status);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        StaticCluster<T> c = markers.get(marker);
        // Markers this manager did not place are reported unhandled.
        if (c == null) {
            return false;
        }
        // A one-item group goes to the item listener; with no listener set, the tap is reported
        // unhandled.
        if (c.getSize() == 1) {
            return itemClickListener != null && itemClickListener.onClusterItemClick(c.items.get(0));
        }
        return clusterClickListener != null && clusterClickListener.onClusterClick(c);
    }

    /** A group of items; its position is the average of theirs. */
    private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        final List<T> items = new ArrayList<T>();

        @Override
        public LatLng getPosition() {
            double lat = 0;
            double lon = 0;
            for (T t : items) {
                lat += t.getPosition().latitude;
                lon += t.getPosition().longitude;
            }
            // Plain average of coordinates: items at latitudes 30 and 32 give 31; groups built in
            // cluster() are never empty, so there is no division by zero.
            return new LatLng(lat / items.size(), lon / items.size());
        }

        @Override
        public Collection<T> getItems() {
            return Collections.unmodifiableList(items);
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
