// A small replacement for the Baidu map's cluster library (outside code, not served): it groups
// items that lie within the cluster size of each other in screen pixels at the map's zoom, shows
// one marker a group through its renderer, and claims the taps on its own markers.
package com.baidu.bmfmap.cluster.clustering;

import android.content.Context;
import android.graphics.Point;

import com.baidu.bmfmap.cluster.clustering.view.DefaultClusterRenderer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem>
        implements BaiduMap.OnMapStatusChangeListener, BaiduMap.OnMarkerClickListener {
    private final BaiduMap mMap;
    private final List<T> mItems = new ArrayList<>();
    private final Map<Marker, Cluster<T>> mMarkers = new HashMap<>();
    private List<Cluster<T>> mClusters = new ArrayList<>();
    private DefaultClusterRenderer<T> mRenderer;
    private OnClusterClickListener<T> mClusterClickListener;
    private OnClusterItemClickListener<T> mClusterItemClickListener;
    private int mClusterSizePx = 100;
    private float mClusteredZoom = Float.NaN;

    public ClusterManager(Context context, BaiduMap map) {
        mMap = map;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        mRenderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        mClusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        mClusterItemClickListener = listener;
    }

    /** The largest distance, in screen pixels, between a group's first item and the others. */
    public void setClusterSize(int px) {
        mClusterSizePx = px;
    }

    public void addItems(Collection<T> items) {
        mItems.addAll(items);
    }

    public void clearItems() {
        mItems.clear();
    }

    /** Groups the items at the map's current zoom and replaces the markers shown before. */
    public void cluster() {
        Projection projection = mMap.getProjection();
        List<Cluster<T>> clusters = new ArrayList<>();
        List<T> left = new ArrayList<>(mItems);
        while (!left.isEmpty()) {
            Point first = projection.toScreenLocation(left.get(0).getPosition());
            Group<T> group = new Group<>();
            for (Iterator<T> it = left.iterator(); it.hasNext(); ) {
                T item = it.next();
                Point at = projection.toScreenLocation(item.getPosition());
                if (Math.hypot(at.x - first.x, at.y - first.y) <= mClusterSizePx) {
                    group.items.add(item);
                    it.remove();
                }
            }
            clusters.add(group);
        }
        for (Marker marker : mMarkers.keySet()) marker.remove();
        mMarkers.clear();
        for (Cluster<T> cluster : clusters) mMarkers.put(mRenderer.render(cluster), cluster);
        mClusters = clusters;
        mClusteredZoom = mMap.getMapStatus().zoom;
    }

    @Override
    public void onMapStatusChangeStart(MapStatus status) {}

    @Override
    public void onMapStatusChangeStart(MapStatus status, int reason) {}

    @Override
    public void onMapStatusChange(MapStatus status) {}

    /** Groups differ from one zoom to another, so a change to another zoom clusters again. */
    @Override
    public void onMapStatusChangeFinish(MapStatus status) {
        if (status.zoom != mClusteredZoom) cluster();
    }

    /** Answers the listener's result for its own markers, and false for any other. */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = mMarkers.get(marker);
        if (cluster == null) return false;
        if (cluster.getSize() == 1) {
            return mClusterItemClickListener != null
                    && mClusterItemClickListener.onClusterItemClick(cluster.getItems().get(0));
        }
        return mClusterClickListener != null && mClusterClickListener.onClusterClick(cluster);
    }

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private static final class Group<T extends ClusterItem> implements Cluster<T> {
        final List<T> items = new ArrayList<>();

        @Override
        public LatLng getPosition() {
            double latitude = 0;
            double longitude = 0;
            for (T item : items) {
                latitude += item.getPosition().latitude;
                longitude += item.getPosition().longitude;
            }
            return new LatLng(latitude / items.size(), longitude / items.size());
        }

        @Override
        public List<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
