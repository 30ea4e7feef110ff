// Part of a small replacement for the Baidu map's cluster library (outside code, not served).
package com.baidu.bmfmap.cluster.clustering.view;

import android.content.Context;

import com.baidu.bmfmap.cluster.clustering.Cluster;
import com.baidu.bmfmap.cluster.clustering.ClusterItem;
import com.baidu.bmfmap.cluster.clustering.ClusterManager;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;

/** Shows a lone item with its own icon and a group as one marker; the hooks may change either. */
public class DefaultClusterRenderer<T extends ClusterItem> {
    private final BaiduMap mMap;

    public DefaultClusterRenderer(Context context, BaiduMap map, ClusterManager<T> clusterManager) {
        mMap = map;
    }

    /** Adds the cluster's marker to the map. */
    public Marker render(Cluster<T> cluster) {
        MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
        if (cluster.getSize() == 1) {
            T item = cluster.getItems().get(0);
            options.icon(item.getBitmapDescriptor());
            onBeforeClusterItemRendered(item, options);
        } else {
            onBeforeClusterRendered(cluster, options);
        }
        return (Marker) mMap.addOverlay(options);
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {}

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {}
}
