// Part of a small replacement for the Baidu map's cluster library (outside code, not served).
package com.baidu.bmfmap.cluster.clustering;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

/** Items grouped together at the map's zoom, placed at their mean position. */
public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    List<T> getItems();

    int getSize();
}
