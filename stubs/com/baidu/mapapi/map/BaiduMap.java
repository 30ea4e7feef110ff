// Stand-in for the Baidu map SDK's BaiduMap (a renderer, not served): it draws nothing. It keeps
// the map type, the status, the overlays, the shown info window and the listeners, applies status
// updates at once and routes taps on its view to the info window, a marker or the map.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    static final float MIN_ZOOM = 3;
    static final float MAX_ZOOM = 21;

    final List<Overlay> overlays = new ArrayList<>();
    private final MapView mapView;
    private int mapType = MAP_TYPE_NORMAL;
    private MapStatus mapStatus = new MapStatus(new LatLng(39.915, 116.404), 12, 0, 0);
    private InfoWindow infoWindow;
    private OnMapLoadedCallback pendingLoadedCallback;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapStatusChangeListener statusChangeListener;

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public void setMapStatus(MapStatusUpdate update) {
        mapStatus = resolve(update);
        if (statusChangeListener != null) {
            statusChangeListener.onMapStatusChangeStart(mapStatus, OnMapStatusChangeListener.REASON_API_ANIMATION);
            statusChangeListener.onMapStatusChange(mapStatus);
            statusChangeListener.onMapStatusChangeFinish(mapStatus);
        }
    }

    /** Nothing is drawn, so the animation ends at once. */
    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        setMapStatus(update);
    }

    public Projection getProjection() {
        return new Projection(mapStatus, mapView.getWidth(), mapView.getHeight());
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        overlay.map = this;
        overlays.add(overlay);
        return overlay;
    }

    public List<Overlay> getOverlays() {
        return new ArrayList<>(overlays);
    }

    public void showInfoWindow(InfoWindow infoWindow) {
        this.infoWindow = infoWindow;
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    /** Takes every overlay and the info window off the map. */
    public void clear() {
        for (Overlay overlay : overlays) overlay.map = null;
        overlays.clear();
        infoWindow = null;
    }

    /** The callback runs once the view has a size: now, or when it gets one. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        pendingLoadedCallback = callback;
        onSizeChanged();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusChangeListener = listener;
    }

    void onSizeChanged() {
        OnMapLoadedCallback callback = pendingLoadedCallback;
        if (callback != null && mapView.getWidth() > 0 && mapView.getHeight() > 0) {
            pendingLoadedCallback = null;
            callback.onMapLoaded();
        }
    }

    /** A tap goes to the info window it lands on, else to the topmost marker, else to the map. */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        if (infoWindow != null && infoWindow.contains(projection, x, y)) {
            if (infoWindow.listener != null) infoWindow.listener.onInfoWindowClick();
            return;
        }
        for (int i = overlays.size() - 1; i >= 0; i--) {
            Overlay overlay = overlays.get(i);
            if (overlay instanceof Marker && ((Marker) overlay).contains(projection, x, y)) {
                if (markerClickListener != null) markerClickListener.onMarkerClick((Marker) overlay);
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    /** Unset fields keep the current status; bounds are centred at the largest zoom that fits them. */
    private MapStatus resolve(MapStatusUpdate update) {
        if (update.bounds == null) {
            MapStatus s = update.status;
            return new MapStatus(s.target != null ? s.target : mapStatus.target,
                    Float.isNaN(s.zoom) ? mapStatus.zoom : s.zoom,
                    Float.isNaN(s.rotate) ? mapStatus.rotate : s.rotate,
                    Float.isNaN(s.overlook) ? mapStatus.overlook : s.overlook);
        }
        LatLngBounds bounds = update.bounds;
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        double scale = Math.min((mapView.getWidth() - update.left - update.right) / (east - west),
                (mapView.getHeight() - update.top - update.bottom) / (south - north));
        float zoom = (float) (Math.log(scale) / Math.log(2));
        zoom = Float.isNaN(zoom) ? MIN_ZOOM : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        LatLng center = Projection.fromWorld((west + east) / 2, (north + south) / 2);
        return new MapStatus(center, zoom, mapStatus.rotate, mapStatus.overlook);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        void onMapPoiClick(MapPoi mapPoi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapStatusChangeListener {
        int REASON_API_ANIMATION = 2;

        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }
}
