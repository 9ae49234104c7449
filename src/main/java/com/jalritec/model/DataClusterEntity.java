/*
 * Adapts any object to the map clustering utility: the LatLng fixed at construction is its
 * position, and the object is handed back unchanged by getData.
 */
package com.jalritec.model;

import com.baidu.mapapi.model.LatLng;
import com.jalritec.ychmusic.baidu.map.mapapi.clusterutil.clustering.ClusterItem;

public class DataClusterEntity implements ClusterItem {
    private final LatLng latLng;
    private Object data;

    public DataClusterEntity(LatLng latLng, Object object) {
        this.latLng = latLng;
        this.data = object;
    }

    @Override
    public Object getData() {
        return data;
    }

    @Override
    public LatLng getPosition() {
        return latLng;
    }
}
