package com.jalritec.ychmusic.baidu.map.mapapi.clusterutil.clustering;

import com.baidu.mapapi.model.LatLng;

/** Something ClusterManager puts on the map: a position and the data it stands for. */
public interface ClusterItem {
    LatLng getPosition();

    Object getData();
}
