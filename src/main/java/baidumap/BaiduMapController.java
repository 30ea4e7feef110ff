/*
 * Bridges a Flutter method channel and event channel to a Baidu map view. onMethodCall turns
 * string method names into calls that add, update and remove markers, polylines and circles, move
 * the camera, feed the cluster manager, drive a single info window, and start or stop location
 * tracking. Each created overlay is stored in an id-keyed map so that later update and remove
 * calls can find it, and each handled call replies with a map holding "ok" and, where there is a
 * result, "data". Map callbacks for load, click, marker click and status change become {type,
 * payload} maps pushed through the event sink, and status changes and marker clicks are passed to
 * the cluster manager first. Arguments arrive as loosely typed maps and are read through the
 * lenient asMap, asString, asDouble, asInteger and asBoolean converters near the end of the class.
 */
package baidumap;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.baidu.bmfmap.cluster.clustering.Cluster;
import com.baidu.bmfmap.cluster.clustering.ClusterItem;
import com.baidu.bmfmap.cluster.clustering.ClusterManager;
import com.baidu.bmfmap.cluster.clustering.view.DefaultClusterRenderer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineDottedLineType;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * One instance serves one MapView. The constructor registers it for each of the four SDK callback
 * interfaces it implements, and all state below is plain fields with no locking, so every call is
 * expected to arrive on the thread that delivers the channel and map callbacks.
 */
final class BaiduMapController implements
        BaiduMap.OnMapLoadedCallback,
        BaiduMap.OnMapClickListener,
        BaiduMap.OnMarkerClickListener,
        BaiduMap.OnMapStatusChangeListener {
    private final MapView mapView;
    private final BaiduMap baiduMap;
    private final EventChannel.EventSink eventSink;
    /**
     * Marker overlays keyed by the caller's id or a generated "m_" id. An entry is added only when
     * addOverlay returned a Marker. showInfoWindow resolves its id here, so a marker must exist
     * before its info window can be shown.
     */
    private final Map<String, Marker> markers = new HashMap<>();
    private final Map<String, Circle> circles = new HashMap<>();
    private final Map<String, Polyline> polylines = new HashMap<>();
    /**
     * Info window settings keyed by marker id and stored apart from the markers themselves.
     * Options can be set before the marker exists; showInfoWindow does nothing until both an entry
     * here and a marker with the same id are present.
     */
    private final Map<String, InfoWindowOptions> infoWindowOptionsById = new HashMap<>();
    private final Context context;
    /**
     * Shared icon for every cluster marker. While it is null, the renderer draws a fresh count
     * bitmap for each cluster through createClusterBitmap.
     */
    private BitmapDescriptor clusterIcon;
    /**
     * When true, onMapClick hides the open info window after it has emitted the map#click event.
     */
    private boolean hideInfoWindowOnMapClick = false;
    private ClusterManager<MapClusterItem> clusterManager;
    /**
     * Maximum cluster distance kept in dp with a default of 100. It reaches the cluster manager
     * only through setClusterMaxDistance, which converts it to pixels at that time.
     */
    private int clusterSize = 100;
    /**
     * Id of the marker whose info window is currently open, or null. hideInfoWindow emits
     * info_window_hidden only while this is non-null, so repeated hides emit at most one event.
     */
    private String infoWindowMarkerId;
    /**
     * Descriptor of the info window bitmap currently shown. It is recycled whenever a new window
     * replaces it or the window is hidden.
     */
    private BitmapDescriptor infoWindowIcon;
    /**
     * Created lazily on the first location#start call and reused after that; location#stop and
     * dispose only act on it when it exists.
     */
    private BaiduLocator locationTracker;

    /**
     * Fetches the BaiduMap once from the view and keeps it for the controller's lifetime.
     * Listeners are registered before the cluster manager is built; the status and marker
     * callbacks check clusterManager for null, so a callback that arrives in between only sends
     * its own event.
     */
    BaiduMapController(@NonNull Context context,
                       @NonNull MapView mapView,
                       @NonNull EventChannel.EventSink eventSink) {
        this.context = context;
        this.mapView = mapView;
        this.baiduMap = mapView.getMap();
        this.eventSink = eventSink;
        registerMapListeners();
        initClusterManager();
    }

    /**
     * Destroys the map view first and swallows any error from it, so the locator is still
     * destroyed. The overlay maps and the info window state are left as they are.
     */
    void dispose() {
        try { mapView.onDestroy(); } catch (Throwable ignored) {}
        if (locationTracker != null) locationTracker.destroy();
    }

    /** 应用地图配置 */
    void applyMapOptions(Map<String, Object> mapOptions) {
        updateMapOptions(mapOptions);
    }

    @Override
    public void onMapLoaded() {
        // buildEvent leaves out the payload key when the payload is null, so this event carries
        // only "type".
        sendEvent(buildEvent("map#didLoad", null));
    }

    @Override
    public void onMapClick(LatLng point) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("coordinate", latLngToMap(point));
        sendEvent(buildEvent("map#click", payload));
        if (hideInfoWindowOnMapClick) hideInfoWindow();
    }

    @Override
    public void onMapPoiClick(MapPoi mapPoi) {
    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus) {
        try {
            if (clusterManager != null) {
                clusterManager.onMapStatusChangeStart(mapStatus);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus, int reason) {
        sendMapStatusEvent("mapStatus#onChangeStart", mapStatus);
        try {
            if (clusterManager != null) {
                clusterManager.onMapStatusChangeStart(mapStatus, reason);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void onMapStatusChange(MapStatus mapStatus) {
        sendMapStatusEvent("mapStatus#onChange", mapStatus);
        try {
            if (clusterManager != null) {
                clusterManager.onMapStatusChange(mapStatus);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {
        sendMapStatusEvent("mapStatus#onChangeFinish", mapStatus);
        try {
            if (clusterManager != null) {
                clusterManager.onMapStatusChangeFinish(mapStatus);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        boolean handledCluster = false;
        try {
            if (clusterManager != null) {
                handledCluster = clusterManager.onMarkerClick(marker);
            }
        } catch (Throwable ignored) {}

        if (handledCluster) {
            return true;
        }
        
        // Markers not created by addMarker, such as cluster markers, carry no "markerId" extra, so
        // the id stays null and the info window step is skipped.
        String markerId = null;
        try {
            BaseBundle extra = marker.getExtraInfo();
            markerId = extra != null ? extra.getString("markerId") : null;
        } catch (Throwable ignored) {
        }
        try {
            if (markerId != null) {
                InfoWindowOptions options = infoWindowOptionsById.get(markerId);
                // Boolean.TRUE.equals treats a missing autoOpenOnMarkerClick as false, so only an
                // explicit true opens the window.
                if (options != null && Boolean.TRUE.equals(options.autoOpenOnMarkerClick)) {
                    // Reuses the same path as the infoWindow#show call by wrapping the id in an
                    // {"id": markerId} map.
                    showInfoWindow(createIdMap(markerId));
                }
            }
            // emitMarkerClick always returns false, so this branch reports the click as not
            // consumed after the event has been sent.
            return emitMarkerClick(marker);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Each case replies exactly once through result; names not listed get notImplemented. An
     * exception thrown by a handler escapes before result.success is called, so replying in that
     * case falls to the caller.
     */
    void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) throws Exception {
        switch (call.method) {
            case "map#updateOptions": {
                updateMapOptions(asMap(call.arguments));
                result.success(okResult());
                break;
            }
            case "map#getVisibleBounds": {
                result.success(dataResult(getVisibleBounds()));
                break;
            }
            case "mapStatus#update": {
                updateMapStatus(asMap(call.arguments));
                result.success(okResult());
                break;
            }
            case "map#getMapType": {
                Map<String, Object> data = new HashMap<>();
                // Every map type other than satellite is reported as "standard".
                data.put("type", baiduMap.getMapType() == BaiduMap.MAP_TYPE_SATELLITE ? "satellite" : "standard");
                result.success(dataResult(data));
                break;
            }
            case "map#setMapType": {
                Map<String, Object> args = asMap(call.arguments);
                String type = asString(args.get("type"));
                int mapType = BaiduMap.MAP_TYPE_NORMAL;
                // The match ignores case, so "Satellite" also selects satellite; a missing or
                // unknown type selects the normal map.
                if (type != null && "satellite".equalsIgnoreCase(type)) {
                    mapType = BaiduMap.MAP_TYPE_SATELLITE;
                }
                baiduMap.setMapType(mapType);
                result.success(okResult());
                break;
            }
            case "map#fitBounds": {
                fitBounds(asMap(call.arguments));
                result.success(okResult());
                break;
            }
            case "marker#add": {
                // addMarker returns null when the arguments are not a map, in which case the reply
                // carries a null markerId.
                String id = addMarker(asMap(call.arguments));
                Map<String, Object> data = new HashMap<>();
                data.put("markerId", id);
                result.success(dataResult(data));
                break;
            }
            case "marker#update": {
                updateMarker(asMap(call.arguments));
                result.success(okResult());
                break;
            }
            case "marker#remove": {
                removeMarker(asMap(call.arguments));
                result.success(okResult());
                break;
            }
            case "polyline#add": {
                // addPolyline returns null when no valid coordinate was given; the reply then
                // carries a null polylineId and no overlay exists.
                String id = addPolyline(asMap(call.arguments));
                Map<String, Object> data = new HashMap<>();
                data.put("polylineId", id);
                result.success(dataResult(data));
                break;
            }
            case "polyline#update": {
                updatePolyline(asMap(call.arguments));
                result.success(okResult());
                break;
            }
            case "polyline#remove": {
                removePolyline(asMap(call.arguments));
                result.success(okResult());
                break;
            }
            case "cluster#setItems": {
                setClusterItems(asMap(call.arguments));
                result.success(okResult());
                break;
            }
            case "cluster#setMaxDistance": {
                setClusterMaxDistance(asMap(call.arguments));
                result.success(okResult());
                break;
            }
            case "cluster#setIcon": {
                setClusterIcon(asMap(call.arguments));
                result.success(okResult());
                break;
            }
            case "cluster#getOnZoomLevel": {
                Map<String, Object> data = new HashMap<>();
                // The arguments are accepted but getClustersAtZoom ignores them and reports the
                // clusters the manager currently holds.
                data.put("items", getClustersAtZoom(asMap(call.arguments)));
                result.success(dataResult(data));
                break;
            }
            case "circle#add": {
                // The reply carries the circle's id, either the caller's or a generated "c_" id.
                String id = addCircle(asMap(call.arguments));
                Map<String, Object> data = new HashMap<>();
                data.put("circleId", id);
                result.success(dataResult(data));
                break;
            }
            case "circle#update": {
                updateCircle(asMap(call.arguments));
                result.success(okResult());
                break;
            }
            case "circle#remove": {
                removeCircle(asMap(call.arguments));
                result.success(okResult());
                break;
            }
            case "infoWindow#set": {
                setInfoWindowOptions(asMap(call.arguments));
                result.success(okResult());
                break;
            }
            case "infoWindow#show": {
                showInfoWindow(asMap(call.arguments));
                result.success(okResult());
                break;
            }
            case "infoWindow#hide": {
                hideInfoWindow();
                result.success(okResult());
                break;
            }
            case "location#start": {
                // The locator is created once and shares this controller's event sink, so its
                // events go out on the same stream as map events.
                if (locationTracker == null) {
                    locationTracker = new BaiduLocator(context, eventSink);
                }
                locationTracker.start(asMap(call.arguments));
                result.success(okResult());
                break;
            }
            case "location#stop": {
                if (locationTracker != null) locationTracker.stop();
                result.success(okResult());
                break;
            }
            default:
                result.notImplemented();
        }
    }

    /**
     * Returns a new map each time so dataResult can add its "data" key without affecting other
     * replies.
     */
    private static Map<String, Object> okResult() {
        Map<String, Object> m = new HashMap<>();
        m.put("ok", Boolean.TRUE);
        return m;
    }

    /**
     * Wraps a payload in the success envelope, giving for example {"ok": true, "data":
     * {"markerId": "m_..."}}.
     */
    private static Map<String, Object> dataResult(Map<String, Object> data) {
        Map<String, Object> m = okResult();
        m.put("data", data);
        return m;
    }

    private void registerMapListeners() {
        baiduMap.setOnMapLoadedCallback(this);
        baiduMap.setOnMapClickListener(this);
        baiduMap.setOnMarkerClickListener(this);
        baiduMap.setOnMapStatusChangeListener(this);
    }

    /**
     * Builds the cluster manager with a renderer that picks icons for single items and for
     * clusters, and with click listeners that turn cluster taps into cluster#click and
     * cluster#itemClick events. If the ClusterManager constructor throws, clusterManager stays
     * null and every cluster path checks for that; a later failure leaves a manager with only the
     * parts set so far.
     */
    private void initClusterManager() {
        try {
            clusterManager = new ClusterManager<>(context, baiduMap);
            DefaultClusterRenderer<MapClusterItem> renderer = new DefaultClusterRenderer<MapClusterItem>(context, baiduMap, clusterManager) {
                @Override
                protected void onBeforeClusterItemRendered(MapClusterItem item, MarkerOptions options) {
					// An item without its own icon keeps the renderer's default marker image.
					if (item.icon != null) {
						options.icon(item.icon);
					}
					try {
						Map<String, Object> meta = item.getMeta();
						if (meta != null) {
							// An explicit rotationDegrees in the item's meta wins. Otherwise
							// direction is converted as 360 minus direction, with 0 kept at 0:
							// direction 90 gives 270, direction 0 gives 0.
							Double deg = asDouble(meta.get("rotationDegrees"));
							if (deg == null) {
								Double direction = asDouble(meta.get("direction"));
								if (direction != null) {
									deg = (direction == 0d) ? 0d : (360d - direction);
								}
							}
							if (deg != null) {
								options.rotate(deg.floatValue());
							}
						}
					} catch (Throwable ignored) {}
                }

                @Override
                protected void onBeforeClusterRendered(Cluster<MapClusterItem> cluster, MarkerOptions options) {
                    // A shared clusterIcon hides the count, because the same image is used for
                    // every cluster size; without it each render draws the current count.
                    if (clusterIcon != null) {
                        options.icon(clusterIcon);
                    } else {
                        options.icon(createClusterBitmap(cluster.getSize()));
                    }
                }
            };
            clusterManager.setRenderer(renderer);
            clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MapClusterItem>() {
                @Override
                public boolean onClusterClick(Cluster<MapClusterItem> cluster) {
                    // Logged under the same tag as the item-click message below.
                    Log.d("BaiduMapController", "Cluster clicked - position: " + cluster.getPosition() + ", size: " + cluster.getSize());
                    Map<String, Object> payload = new HashMap<>();
                    payload.put("coordinate", latLngToMap(cluster.getPosition()));
                    payload.put("size", cluster.getSize());
                    sendEvent(buildEvent("cluster#click", payload));
                    // Sends cluster#click with the cluster centre and item count, then returns
                    // true.
                    return true;
                }
            });
            clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MapClusterItem>() {
                @Override
                public boolean onClusterItemClick(MapClusterItem item) {
                    Log.d("BaiduMapController", "Cluster item clicked - position: " + item.getPosition() + ", meta: " + item.meta);
                    Map<String, Object> payload = new HashMap<>();
                    payload.put("coordinate", latLngToMap(item.getPosition()));
                    // The meta map the item was created with is sent as is; the "meta" key is left
                    // out when the item had none.
                    Map<String, Object> meta = item.meta;
                    if (meta != null) payload.put("meta", meta);
                    sendEvent(buildEvent("cluster#itemClick", payload));
                    return true;
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Applies each option group separately: a camera change is built only when at least one of
     * center, zoom, rotation or tilt is present, and padding, logo position, map type and zoom
     * controls are applied only when their keys exist. Keys that are absent leave the matching
     * setting untouched.
     */
    private void updateMapOptions(Map<String, Object> options) {
        if (options == null) return;
        Map<String, Object> center = asMap(options.get("center"));
        Double zoom = asDouble(options.get("zoom"));
        Double rotation = asDouble(options.get("rotation"));
        Double tilt = asDouble(options.get("tilt"));
        if (center != null || zoom != null || rotation != null || tilt != null) {
            MapStatus.Builder b = new MapStatus.Builder();
            if (center != null) {
                // center is read as a {lat, lng} map, the same coordinate shape used by every
                // other call in this class.
                Double lat = asDouble(center.get("lat"));
                Double lng = asDouble(center.get("lng"));
                b.target(new LatLng(lat, lng));
            }
            // Dart's tilt becomes the SDK's overlook and rotation becomes rotate; all three are
            // narrowed to float.
            if (zoom != null) b.zoom(zoom.floatValue());
            if (rotation != null) b.rotate(rotation.floatValue());
            if (tilt != null) b.overlook(tilt.floatValue());
            baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(b.build()));
        }
        Map<String, Object> padding = asMap(options.get("padding"));
        if (padding != null) {
            // Padding is given in dp and converted with the display density; a missing side
            // becomes 0 because dpToPx maps null to 0, and the cast truncates, so 10dp at density
            // 2.75 gives 27px.
            int left = (int) dpToPx(asDouble(padding.get("left")));
            int top = (int) dpToPx(asDouble(padding.get("top")));
            int right = (int) dpToPx(asDouble(padding.get("right")));
            int bottom = (int) dpToPx(asDouble(padding.get("bottom")));
            mapView.setPadding(left, top, right, bottom);
        }
        String logo = asString(options.get("logoPosition"));
        if (logo != null) {
            // parseLogoPosition falls back to left-bottom for any name it does not know.
            mapView.setLogoPosition(parseLogoPosition(logo));
        }
        String mapType = asString(options.get("mapType"));
        if (mapType != null) {
            // Same mapping as map#setMapType: only "satellite", in any case, selects satellite.
            baiduMap.setMapType("satellite".equalsIgnoreCase(mapType) ? BaiduMap.MAP_TYPE_SATELLITE : BaiduMap.MAP_TYPE_NORMAL);
        }
        Object show = options.get("showZoomControl");
        // Only a real Boolean is applied; a string such as "true" is ignored here, unlike values
        // read through asBoolean.
        if (show instanceof Boolean) {
            mapView.showZoomControls((Boolean) show);
        }
    }

    /**
     * Matching is case-insensitive through Locale.ROOT, so "RightTop" and "righttop" select the
     * same position; null and unknown names give left-bottom. The SDK constant names are used
     * exactly as spelled.
     */
    private LogoPosition parseLogoPosition(String v) {
        if (v == null) return LogoPosition.logoPostionleftBottom;
        switch (v.toLowerCase(Locale.ROOT)) {
            case "lefttop":
                return LogoPosition.logoPostionleftTop;
            case "righttop":
                return LogoPosition.logoPostionRightTop;
            case "rightbottom":
                return LogoPosition.logoPostionRightBottom;
            case "leftbottom":
            default:
                return LogoPosition.logoPostionleftBottom;
        }
    }

    /**
     * Builds one camera update from target, zoom, rotation and tilt, each optional. A positive
     * durationMs animates over that many milliseconds; zero, negative or missing applies the
     * change at once.
     */
    private void updateMapStatus(Map<String, Object> mapStatus) {
        if (mapStatus == null) return;
        MapStatus.Builder builder = new MapStatus.Builder();
        Map<String, Object> target = asMap(mapStatus.get("target"));
        if (target != null) {
            builder.target(new LatLng(asDouble(target.get("lat")), asDouble(target.get("lng"))));
        }
        Double zoom = asDouble(mapStatus.get("zoom"));
        if (zoom != null) builder.zoom(zoom.floatValue());
        Double rotation = asDouble(mapStatus.get("rotation"));
        if (rotation != null) builder.rotate(rotation.floatValue());
        Double tilt = asDouble(mapStatus.get("tilt"));
        if (tilt != null) builder.overlook(tilt.floatValue());
        MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(builder.build());
        // asInteger truncates doubles, so 300.0 or 300.9 both give 300 ms.
        Integer duration = asInteger(mapStatus.get("durationMs"));
        if (duration != null && duration > 0) {
            baiduMap.animateMapStatus(update, duration);
        } else {
            baiduMap.setMapStatus(update);
        }
    }

    /**
     * Fits the camera to every valid coordinate in the list. Entries that are not maps or lack lat
     * or lng are skipped; when none remain the camera is left unchanged.
     */
    private void fitBounds(Map<String, Object> bounds) {
        if (bounds == null) return;
        Object coords = bounds.get("coordinates");
        if (!(coords instanceof List)) return;
        List<?> list = (List<?>) coords;
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        boolean hasPoint = false;
        for (Object o : list) {
            Map<String, Object> c = asMap(o);
            if (c == null) continue;
            Double lat = asDouble(c.get("lat"));
            Double lng = asDouble(c.get("lng"));
            if (lat == null || lng == null) continue;
            b.include(new LatLng(lat, lng));
            hasPoint = true;
        }
        // Returning here keeps build() from running on a builder that received no point.
        if (!hasPoint) return;
        LatLngBounds llb = b.build();
        MapStatusUpdate update;
        Map<String, Object> padding = asMap(bounds.get("padding"));
        if (padding != null) {
            int left = (int) dpToPx(asDouble(padding.get("left")));
            int top = (int) dpToPx(asDouble(padding.get("top")));
            int right = (int) dpToPx(asDouble(padding.get("right")));
            int bottom = (int) dpToPx(asDouble(padding.get("bottom")));
            // Padding sides arrive in dp and become pixel insets; a missing side becomes 0.
            // Without a padding map the plain bounds update is used.
            update = MapStatusUpdateFactory.newLatLngZoom(llb, left, top, right, bottom);
        } else {
            update = MapStatusUpdateFactory.newLatLngBounds(llb);
        }
        Integer duration = asInteger(bounds.get("durationMs"));
        // Errors while applying the update, for example before the view has a size, are swallowed
        // and the call still replies ok.
        try {
            if (duration != null && duration > 0) baiduMap.animateMapStatus(update, duration);
            else baiduMap.setMapStatus(update);
        } catch (Throwable ignored) {}
    }

    /**
     * Projects the view's top-right and bottom-left pixels to coordinates: on a 1080x1920 view
     * (1080, 0) becomes "northeast" and (0, 1920) becomes "southwest". Width and height are always
     * returned; the corners only when the view has a size and a projection exists, so an unlaid
     * view yields {"width": 0, "height": 0}.
     */
    private Map<String, Object> getVisibleBounds() {
        Map<String, Object> out = new HashMap<>();
        try {
            int w = mapView.getWidth();
            int h = mapView.getHeight();
            out.put("width", w);
            out.put("height", h);
            Projection p = baiduMap.getProjection();
            if (p != null && w > 0 && h > 0) {
                Point topRight = new Point(w, 0);
                Point bottomLeft = new Point(0, h);
                LatLng ne = p.fromScreenLocation(topRight);
                LatLng sw = p.fromScreenLocation(bottomLeft);
                out.put("northeast", latLngToMap(ne));
                out.put("southwest", latLngToMap(sw));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * When both iconAsset and iconBytes are missing or cannot be decoded, clusterIcon becomes null
     * and clusters return to drawn count bitmaps. No re-cluster is started here, so the new icon
     * shows up at the next render.
     */
    private void setClusterIcon(Map<String, Object> args) {
        if (args == null) return;
        String asset = asString(args.get("iconAsset"));
        String base64 = asString(args.get("iconBytes"));
        clusterIcon = createBitmapDescriptor(asset, base64);
    }

    /**
     * A positive dp replaces the stored size; zero, negative or missing keeps the previous value,
     * which is still pushed again. At density 3, 60dp becomes 180px. setClusterSize is found by
     * reflection among public methods; if it does not exist the call quietly does nothing.
     */
    private void setClusterMaxDistance(Map<String, Object> args) {
        if (args == null) return;
        Integer dp = asInteger(args.get("dp"));
        if (dp != null && dp > 0) clusterSize = dp;
        try {
            if (clusterManager != null) {
                int clusterSizePx = (int) dpToPx((double) clusterSize);
                Method m = clusterManager.getClass().getMethod("setClusterSize", int.class);
                m.invoke(clusterManager, clusterSizePx);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Replaces the whole item set: existing items are cleared, each input becomes a
     * MapClusterItem, and cluster() redraws. Inputs that are not maps or lack a coordinate map are
     * skipped.
     */
    private void setClusterItems(Map<String, Object> args) {
        if (args == null) return;
        Object items = args.get("items");
        if (!(items instanceof List)) return;
        if (clusterManager == null) return;
        try {
            // Clearing happens before the new list is read, so a call whose list only holds
            // invalid entries leaves the manager empty.
            clusterManager.clearItems();
        } catch (Throwable ignored) {}
        List<?> list = (List<?>) items;
        List<MapClusterItem> bdItems = new ArrayList<>();
        for (Object o : list) {
            Map<String, Object> item = asMap(o);
            if (item == null) continue;
            Map<String, Object> c = asMap(item.get("coordinate"));
            if (c == null) continue;
            Double lat = asDouble(c.get("lat"));
            Double lng = asDouble(c.get("lng"));
            LatLng position = new LatLng(lat, lng);
            Map<String, Object> meta = asMap(item.get("meta"));
            String asset = asString(item.get("iconAsset"));
            String base64 = asString(item.get("iconBytes"));
            // The icon keys are looked up in meta only when both top-level keys are absent; a
            // single top-level key stops that fallback.
            if (asset == null && base64 == null && meta != null) {
                asset = asString(meta.get("iconAsset"));
                base64 = asString(meta.get("iconBytes"));
            }
            // A null descriptor, from no icon or a failed decode, leaves the item to the
            // renderer's default image.
            BitmapDescriptor descriptor = createBitmapDescriptor(asset, base64);
            bdItems.add(new MapClusterItem(position, meta, descriptor));
        }
		try {
			clusterManager.addItems(bdItems);
		} catch (Throwable ignored) {}
		// cluster() sits in its own try so the redraw still runs when addItems failed.
		try { clusterManager.cluster(); } catch (Throwable ignored) {}
    }

    /**
     * Reads the manager's private mClusters field by reflection and reports each cluster's centre
     * and size. getDeclaredField looks only at the runtime class itself, so if that class lacks
     * the field, or the value is not Iterable, the list comes back empty.
     */
    private List<Map<String, Object>> getClustersAtZoom(Map<String, Object> args) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (clusterManager == null) return out;
        try {
            Field f = clusterManager.getClass().getDeclaredField("mClusters");
            f.setAccessible(true);
            Object clusters = f.get(clusterManager);
            if (clusters instanceof Iterable) {
                for (Object cObj : (Iterable<?>) clusters) {
                    try {
                        // Each element has its own try, so one element that fails to cast or read
                        // is dropped without losing the rest.
                        if (cObj == null) continue;
                        Cluster<?> cluster = (Cluster<?>) cObj;
                        Map<String, Object> m = new HashMap<>();
                        m.put("coordinate", latLngToMap(cluster.getPosition()));
                        m.put("size", cluster.getSize());
                        out.add(m);
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        return out;
    }

    // ===== Event helpers =====
    /**
     * 构建地图状态事件（mapStatus#onChangeStart/mapStatus#onChange/mapStatus#onChangeFinish）
     */
    private void sendMapStatusEvent(String type, MapStatus status) {
        Map<String, Object> payload = new HashMap<>();
        if (status != null && status.target != null) {
            payload.put("target", latLngToMap(status.target));
            payload.put("zoom", (double) status.zoom);
            payload.put("tilt", (double) status.overlook);
            payload.put("rotation", (double) status.rotate);
        }
        sendEvent(buildEvent(type, payload));
    }

    /**
     * Immutable holder handed to the cluster manager: position for placement, meta for click
     * events and rotation, icon for the renderer.
     */
    private static final class MapClusterItem implements ClusterItem {
        final LatLng position;
        final Map<String, Object> meta;
        final BitmapDescriptor icon;

        MapClusterItem(LatLng position, Map<String, Object> meta, BitmapDescriptor icon) {
            this.position = position;
            this.meta = meta;
            this.icon = icon;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        public Map<String, Object> getMeta() {
            return meta;
        }

        @Override
        public BitmapDescriptor getBitmapDescriptor() {
            return icon;
        }

        /**
         * Builds a new Bundle from meta on each call, copying only String, Integer, Long, Double,
         * Float and Boolean values; nested maps, lists and null values are dropped. A null meta
         * yields an empty Bundle.
         */
        @Override
        public Bundle getExtras() {
            Bundle b = new Bundle();
            if (meta == null) return b;
            for (Map.Entry<String, Object> e : meta.entrySet()) {
                String k = e.getKey();
                Object v = e.getValue();
                if (v instanceof String) {
                    b.putString(k, (String) v);
                } else if (v instanceof Integer) {
                    b.putInt(k, (Integer) v);
                } else if (v instanceof Long) {
                    b.putLong(k, (Long) v);
                } else if (v instanceof Double) {
                    b.putDouble(k, (Double) v);
                } else if (v instanceof Float) {
                    b.putFloat(k, (Float) v);
                } else if (v instanceof Boolean) {
                    b.putBoolean(k, (Boolean) v);
                }
            }
            return b;
        }
    }

    /**
     * Errors thrown by the sink are swallowed so a map callback never throws back into the SDK.
     */
    private void sendEvent(Map<String, Object> event) {
        try {
            eventSink.success(event);
        } catch (Throwable ignored) {}
    }

    /**
     * Every event has the shape {"type": ..., "payload": ...}, with payload omitted when null.
     */
    private Map<String, Object> buildEvent(String type, Map<String, Object> payload) {
        Map<String, Object> event = new HashMap<>();
        event.put("type", type);
        if (payload != null) {
            event.put("payload", payload);
        }
        return event;
    }

    /**
     * Produces the {"id": ...} shape that showInfoWindow reads, so marker clicks can reuse it.
     */
    private Map<String, Object> createIdMap(String id) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", id);
        return m;
    }

    /**
     * The "markerId" key is always present, possibly null, while "coordinate" is left out if
     * reading the position fails. Always returns false.
     */
    private boolean emitMarkerClick(Marker marker) {
        Map<String, Object> payload = new HashMap<>();
        String markerId = null;
        try {
            BaseBundle extra = marker.getExtraInfo();
            markerId = extra != null ? extra.getString("markerId") : null;
        } catch (Throwable ignored) {
        }
        payload.put("markerId", markerId);
        try {
            payload.put("coordinate", latLngToMap(marker.getPosition()));
        } catch (Throwable ignored) {
        }
        sendEvent(buildEvent("marker#click", payload));
        return false;
    }

	/**
	 * Stores a new options object for the id, so a later call replaces every field: anything
	 * absent from it becomes null and falls back to the defaults in showInfoWindow. A missing id
	 * stores nothing.
	 */
	private void setInfoWindowOptions(Map<String, Object> args) {
		if (args == null) return;
		String id = asString(args.get("id"));
		if (id == null) return;
		InfoWindowOptions opts = new InfoWindowOptions();
		Map<String, Object> content = asMap(args.get("content"));
		opts.title = content != null ? asString(content.get("title")) : null;
		opts.subtitle = content != null ? asString(content.get("subtitle")) : null;
		opts.imageAsset = content != null ? asString(content.get("imageAsset")) : null;
		opts.imageBytes = content != null ? asString(content.get("imageBytes")) : null;
		// yOffsetDp, clickable and autoOpenOnMarkerClick are read from the top level, not from
		// style.
		opts.yOffsetDp = asInteger(args.get("yOffsetDp"));
		opts.clickable = asBoolean(args.get("clickable"));
		opts.autoOpenOnMarkerClick = asBoolean(args.get("autoOpenOnMarkerClick"));
		Map<String, Object> style = asMap(args.get("style"));
		if (style != null) {
			String bgColor = asString(style.get("bgColor"));
			String textColor = asString(style.get("textColor"));
			// An unparsable colour string gives 0 from parseColor, which is a fully transparent
			// colour, rather than null.
			opts.backgroundColor = bgColor != null ? parseColor(bgColor) : null;
			opts.textColor = textColor != null ? parseColor(textColor) : null;
			opts.paddingDp = asInteger(style.get("paddingDp"));
			opts.maxWidthDp = asInteger(style.get("maxWidthDp"));
			opts.cornerRadiusDp = asInteger(style.get("cornerRadiusDp"));
		}
		infoWindowOptionsById.put(id, opts);
	}

	/**
	 * Needs both a stored marker and stored options for the id, or it returns silently. It renders
	 * the title into a single-line, end-ellipsized TextView, turns that view into a bitmap
	 * descriptor, replaces any open window, records the id and sends info_window_shown.
	 */
	private void showInfoWindow(Map<String, Object> args) {
		if (args == null) return;
		String markerId = asString(args.get("id"));
		if (markerId == null) return;
		Marker marker = markers.get(markerId);
		if (marker == null) return;
		InfoWindowOptions opts = infoWindowOptionsById.get(markerId);
		if (opts == null) return;
		TextView tv = new TextView(context);
		// A missing title shows an empty bubble rather than skipping the window.
		String text = opts.title != null ? opts.title : "";
		tv.setText(text);
		tv.setSingleLine(true);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
		tv.setTextColor(opts.textColor != null ? opts.textColor : 0xFF333333);
		// Defaults when a style value is null: 8dp padding, 220dp maximum width and, below, 8dp
		// corner radius and 32dp vertical offset.
		int pad = (int) dpToPx(opts.paddingDp != null ? opts.paddingDp.doubleValue() : 8d);
		tv.setPadding(pad, pad, pad, pad);
		int maxW = (int) dpToPx(opts.maxWidthDp != null ? opts.maxWidthDp.doubleValue() : 220d);
		tv.setMaxWidth(maxW);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(opts.backgroundColor != null ? opts.backgroundColor : Color.WHITE);
		float radius = dpToPx(opts.cornerRadiusDp != null ? opts.cornerRadiusDp.doubleValue() : 8d);
		bg.setCornerRadius(radius);
		tv.setBackground(bg);
		BitmapDescriptor descriptor = BitmapDescriptorFactory.fromView(tv);
		// The previous bitmap is recycled before the new one is kept, so only the shown window's
		// descriptor stays alive.
		if (infoWindowIcon != null) {
			try { infoWindowIcon.recycle(); } catch (Throwable ignored) {}
			infoWindowIcon = null;
		}
		infoWindowIcon = descriptor;
		// The offset is passed negated: at density 2 the default 32dp becomes 64px and the
		// InfoWindow receives -64.
		int yOffset = (int) dpToPx(opts.yOffsetDp != null ? opts.yOffsetDp.doubleValue() : 32d);
		InfoWindow.OnInfoWindowClickListener clickListener = null;
		// Only an explicit true attaches a listener; otherwise the InfoWindow is built with a null
		// listener.
		if (Boolean.TRUE.equals(opts.clickable)) {
			clickListener = new InfoWindow.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick() {
					Map<String, Object> payload = new HashMap<>();
					payload.put("markerId", markerId);
					// Taps send info_window_click with the marker id captured when the window was
					// built.
					sendEvent(buildEvent("info_window_click", payload));
				}
			};
		}
		InfoWindow infoWindow = new InfoWindow(descriptor, marker.getPosition(), -yOffset, clickListener);
		// The SDK hide is called directly, so switching from one marker's window to another sends
		// info_window_shown for the new one without an info_window_hidden for the old.
		try { baiduMap.hideInfoWindow(); } catch (Throwable ignored) {}
		baiduMap.showInfoWindow(infoWindow);
		infoWindowMarkerId = markerId;
		Map<String, Object> payload = new HashMap<>();
		payload.put("markerId", markerId);
		sendEvent(buildEvent("info_window_shown", payload));
	}


	/**
	 * Hides the window, recycles its bitmap and sends info_window_hidden only if a window was
	 * recorded as open. With nothing open it just hides and clears state without an event.
	 */
	private void hideInfoWindow() {
		try {
			baiduMap.hideInfoWindow();
		} catch (Throwable ignored) {}
		if (infoWindowIcon != null) {
			try { infoWindowIcon.recycle(); } catch (Throwable ignored) {}
			infoWindowIcon = null;
		}
		if (infoWindowMarkerId != null) {
			Map<String, Object> payload = new HashMap<>();
			payload.put("markerId", infoWindowMarkerId);
			sendEvent(buildEvent("info_window_hidden", payload));
		}
		infoWindowMarkerId = null;
	}

    /**
     * Creates a Marker overlay and records it under the given id, or under "m_" plus a random UUID
     * when the id is null or empty. A duplicate id overwrites the map entry; the earlier Marker
     * stays on the map but can no longer be reached by id.
     */
    private String addMarker(Map<String, Object> args) {
        if (args == null) return null;
        String id = asString(args.get("id"));
        if (id == null || id.isEmpty()) id = "m_" + UUID.randomUUID().toString();

        Map<String, Object> p = asMap(args.get("position"));
        LatLng pos = new LatLng(asDouble(p.get("lat")), asDouble(p.get("lng")));

        String asset = asString(args.get("iconAsset"));
        String base64 = asString(args.get("iconBytes"));
        // Icon order: the caller's bytes or asset, then the bundled phone_location asset through
        // the Flutter lookup key, then the same file opened directly under flutter_assets. The
        // icon can still be null after all three.
        BitmapDescriptor icon = createBitmapDescriptor(asset, base64);
        if (icon == null) {
            icon = createBitmapDescriptor("assets/image/map/phone_location.png", null);
            if (icon == null) {
                try { icon = BitmapDescriptorFactory.fromAsset("flutter_assets/assets/image/map/phone_location.png"); } catch (Throwable ignored) {}
            }
        }

        MarkerOptions opts = new MarkerOptions().position(pos).icon(icon);

        Double anchorX = asDouble(args.get("anchorX"));
        Double anchorY = asDouble(args.get("anchorY"));
        Double scaleX = asDouble(args.get("scaleX"));
        Double scaleY = asDouble(args.get("scaleY"));
        Double scale = asDouble(args.get("scale"));
        Double rotation = asDouble(args.get("rotation"));
        Integer zIndex = asInteger(args.get("zIndex"));

        // scaleX and scaleY each sit in their own try, so a failure on one still lets the other
        // and the remaining options apply.
        if (scaleX != null) {
            try { opts.scaleX(scaleX.floatValue()); } catch (Throwable ignored) {}
        }
        if (scaleY != null) {
            try { opts.scaleY(scaleY.floatValue()); } catch (Throwable ignored) {}
        }
        if (rotation != null) opts.rotate(rotation.floatValue());
        if (zIndex != null) opts.zIndex(zIndex);
        // An anchor is set only when both coordinates are given; one alone is ignored.
        if (anchorX != null && anchorY != null) {
            try { opts.anchor(anchorX.floatValue(), anchorY.floatValue()); } catch (Throwable ignored) {}
        }

        // If the SDK does not return a Marker, the id is still returned but never stored, so later
        // update or remove calls find nothing for it.
        Overlay overlay = baiduMap.addOverlay(opts);
        if (overlay instanceof Marker) {
            Marker m = (Marker) overlay;
            // 优先使用 SDK 提供的 scale 统一缩放
            if (scale != null) {
                m.setScale(scale.floatValue());
            }
            // onMarkerClick and emitMarkerClick read this "markerId" extra to map SDK markers back
            // to the caller's ids.
            Bundle extra = new Bundle();
            extra.putString("markerId", id);
            m.setExtraInfo(extra);
            markers.put(id, m);
        }
        return id;
    }

    /**
     * Looks the marker up by "markerId" rather than the "id" used when adding. Each property
     * changes only when present, and each has its own try so one failure does not stop the rest.
     */
    private void updateMarker(Map<String, Object> args) {
        if (args == null) return;
        String id = asString(args.get("markerId"));
        if (id == null) return;
        Marker m = markers.get(id);
        if (m == null) return;
        Map<String, Object> pos = asMap(args.get("position"));
        if (pos != null) {
            LatLng p = new LatLng(asDouble(pos.get("lat")), asDouble(pos.get("lng")));
            try { m.setPosition(p); } catch (Throwable ignored) {}
        }
        try {
            Double rotation = asDouble(args.get("rotation"));
            if (rotation != null) m.setRotate(rotation.floatValue());
        } catch (Throwable ignored) {}
        try {
            String asset = asString(args.get("iconAsset"));
            String base64 = asString(args.get("iconBytes"));
            // A missing or undecodable icon yields null, which keeps the current icon.
            BitmapDescriptor icon = createBitmapDescriptor(asset, base64);
            if (icon != null) m.setIcon(icon);
        } catch (Throwable ignored) {}
        try {
            Double ax = asDouble(args.get("anchorX"));
            Double ay = asDouble(args.get("anchorY"));
            if (ax != null && ay != null) m.setAnchor(ax.floatValue(), ay.floatValue());
        } catch (Throwable ignored) {}
        Double scale = asDouble(args.get("scale"));
        Double sx = asDouble(args.get("scaleX"));
        Double sy = asDouble(args.get("scaleY"));
        // A uniform scale overrides both axes and is also applied through setScale: scale 1.5 with
        // scaleX 2 sets X, Y and overall scale all to 1.5.
        if (scale != null) { sx = scale; sy = scale; }
        if (sx != null) {
            try { m.setScaleX(sx.floatValue()); } catch (Throwable ignored) {}
        }
        if (sy != null) {
            try { m.setScaleY(sy.floatValue()); } catch (Throwable ignored) {}
        }
        if (scale != null) {
            try { m.setScale(scale.floatValue()); } catch (Throwable ignored) {}
        }
        try {
            Integer z = asInteger(args.get("zIndex"));
            if (z != null) m.setZIndex(z);
        } catch (Throwable ignored) {}
    }

    /**
     * A null or unknown id finds no entry and changes nothing; otherwise the entry is dropped and
     * the overlay is removed from the map.
     */
    private void removeMarker(Map<String, Object> args) {
        if (args == null) return;
        String id = asString(args.get("markerId"));
        Marker marker = markers.remove(id);
        if (marker != null) marker.remove();
    }

    /**
     * Builds a polyline from the valid coordinates and optional width, colour, dotting, thinning,
     * z-index, per-segment colours or textures, dash style and cap/join types. Returns null
     * without adding anything when coordinates are not a list or no entry has both lat and lng;
     * otherwise returns the given id or "p_" plus a random UUID.
     */
    private String addPolyline(Map<String, Object> args) {
        if (args == null) return null;
        String id = asString(args.get("id"));
        if (id == null || id.isEmpty()) id = "p_" + UUID.randomUUID().toString();

        Object coords = args.get("coordinates");
        if (!(coords instanceof List)) return null;
        List<?> list = (List<?>) coords;
        List<LatLng> points = new ArrayList<>();
        for (Object o : list) {
            Map<String, Object> c = asMap(o);
            if (c == null) continue;
            Double lat = asDouble(c.get("lat"));
            Double lng = asDouble(c.get("lng"));
            if (lat == null || lng == null) continue;
            points.add(new LatLng(lat, lng));
        }
        if (points.isEmpty()) return null;

        PolylineOptions options = new PolylineOptions().points(points);
        Integer width = asInteger(args.get("width"));
        if (width != null) options.width(width);
        String color = asString(args.get("color"));
        if (color != null) {
            // An invalid colour string becomes 0 through parseColor rather than failing.
            try { options.color(parseColor(color)); } catch (Throwable ignored) {}
        }
        Object dottedLineObj = args.get("dottedLine");
        // Only a real Boolean true turns dotting on; false or any other value leaves the default.
        if (dottedLineObj instanceof Boolean && (Boolean) dottedLineObj) {
            try { options.dottedLine(true); } catch (Throwable ignored) {}
        }
        Object isThinedObj = args.get("isThined");
        if (isThinedObj != null) {
            options.isThined(asBoolean(isThinedObj));
        }
        Integer zIndex = asInteger(args.get("zIndex"));
        if (zIndex != null) {
            try { options.zIndex(zIndex); } catch (Throwable ignored) {}
        }
		// A non-empty colours list suppresses textures entirely, even when both are supplied.
		boolean appliedRichVisual = false;
		try {
            Object colorsObj = args.get("colors");
            if (colorsObj instanceof List) {
                List<?> rawColors = (List<?>) colorsObj;
                List<Integer> parsed = new ArrayList<>();
                for (Object c2 : rawColors) {
                    String s = asString(c2);
                    if (s != null) parsed.add(parseColor(s));
                }
                if (!parsed.isEmpty()) {
                    appliedRichVisual = true;
                    try {
                        // One parsed colour is applied as a plain colour; two or more go to
                        // colorsValues. Colour strings that fail to parse still count, as 0.
                        if (parsed.size() == 1) {
                            options.color(parsed.get(0));
                        } else {
                            options.colorsValues(parsed);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {}

        // 处理纹理与索引
        if (!appliedRichVisual) {
            // Each texture entry is an asset path string or a map with iconAsset or iconBytes.
            // Entries that fail to load are dropped, which shifts positions: with textures [a,
            // bad, c] the list becomes [a, c] and index 1 selects c.
            try {
                Object texturesObj = args.get("textures");
                if (texturesObj instanceof List) {
                    List<?> tx = (List<?>) texturesObj;
                    List<BitmapDescriptor> descriptors = new ArrayList<>();
                    for (Object it : tx) {
                        BitmapDescriptor d = null;
                        if (it instanceof String) {
                            d = createBitmapDescriptor((String) it, null);
                        } else if (it instanceof Map) {
                            Map<String, Object> entry = asMap(it);
                            String asset = entry == null ? null : asString(entry.get("iconAsset"));
                            String base64 = entry == null ? null : asString(entry.get("iconBytes"));
                            d = createBitmapDescriptor(asset, base64);
                        }
                        if (d != null) descriptors.add(d);
                    }
                    if (!descriptors.isEmpty()) {
                        try { options.customTextureList(descriptors); } catch (Throwable ignored) {}
                        // "indexs" takes priority and "textureIndex" is read only when "indexs" is
                        // not a list.
                        Object idxObj = args.get("indexs");
                        if (!(idxObj instanceof List)) idxObj = args.get("textureIndex");
                        if (idxObj instanceof List) {
                            List<?> idx = (List<?>) idxObj;
                            List<Integer> indices = new ArrayList<>();
                            for (Object v : idx) {
                                Integer iv = asInteger(v);
                                if (iv != null) indices.add(iv);
                            }
                            // Indices are only applied when at least one texture loaded;
                            // non-integer entries are skipped.
                            options.textureIndex(indices);
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }

        // "square" is checked first, then "dot" or "circle", as substrings of the lowercased name:
        // "dotted" gives circle dots, "squareDot" gives square dots, anything else is ignored.
        String dashed = asString(args.get("lineDashType"));
        if (dashed != null) {
            try {
                String styleName = dashed.toLowerCase(Locale.ROOT);
                if (styleName.contains("square")) {
                    options.dottedLineType(PolylineDottedLineType.DOTTED_LINE_SQUARE);
                } else if (styleName.contains("dot") || styleName.contains("circle")) {
                    options.dottedLineType(PolylineDottedLineType.DOTTED_LINE_CIRCLE);
                }
            } catch (Throwable ignored) {}
        }

        // Cap and join types are matched by name through reflection; an unknown value leaves the
        // SDK default.
        try {
            String capStr = asString(args.get("lineCapType"));
            if (capStr != null) applyLineTypeToOptions(options, true, capStr);
            String joinStr = asString(args.get("lineJoinType"));
            if (joinStr != null) applyLineTypeToOptions(options, false, joinStr);
        } catch (Throwable ignored) {}

        Overlay overlay = baiduMap.addOverlay(options);
        // As with markers, a non-Polyline result leaves the id unregistered even though it is
        // returned.
        if (overlay instanceof Polyline) polylines.put(id, (Polyline) overlay);
        return id;
    }

    /**
     * Looks up by "polylineId" and changes only the fields present. Unlike addPolyline, colours
     * and textures are both applied when both are supplied, and each setter is looked up by
     * reflection under two possible names.
     */
    private void updatePolyline(Map<String, Object> args) {
        if (args == null) return;
        String id = asString(args.get("polylineId"));
        Polyline polyline = polylines.get(id);
        if (polyline == null) return;

        Object coords = args.get("coordinates");
        // Invalid coordinate entries are skipped and the remaining list is passed to setPoints; a
        // failure there is swallowed.
        if (coords instanceof List) {
            List<?> list = (List<?>) coords;
            List<LatLng> points = new ArrayList<>();
            for (Object o : list) {
                Map<String, Object> c = asMap(o);
                if (c == null) continue;
                Double lat = asDouble(c.get("lat"));
                Double lng = asDouble(c.get("lng"));
                if (lat == null || lng == null) continue;
                points.add(new LatLng(lat, lng));
            }
            try { polyline.setPoints(points); } catch (Throwable ignored) {}
        }
        Integer width = asInteger(args.get("width"));
        if (width != null) {
            try { polyline.setWidth(width); } catch (Throwable ignored) {}
        }
        String color = asString(args.get("color"));
        if (color != null) {
            try { polyline.setColor(parseColor(color)); } catch (Throwable ignored) {}
        }

        // 高级颜色/纹理/索引更新
        try {
            // For two or more colours, setColorsValues is tried first and setColorList only if
            // that lookup or call throws.
            Object colorsObj = args.get("colors");
            if (colorsObj instanceof List) {
                List<?> rawColors = (List<?>) colorsObj;
                List<Integer> parsed = new ArrayList<>();
                for (Object c2 : rawColors) {
                    String s = asString(c2);
                    if (s != null) parsed.add(parseColor(s));
                }
                if (!parsed.isEmpty()) {
                    try {
                        if (parsed.size() == 1) {
                            polyline.setColor(parsed.get(0));
                        } else {
                            try {
                                Method m = Polyline.class.getMethod("setColorsValues", List.class);
                                m.invoke(polyline, parsed);
                            } catch (Throwable ignored) {
                                Method m2 = Polyline.class.getMethod("setColorList", List.class);
                                m2.invoke(polyline, parsed);
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}

        try {
            Object texturesObj = args.get("textures");
            if (texturesObj instanceof List) {
                List<?> tx = (List<?>) texturesObj;
                List<BitmapDescriptor> descriptors = new ArrayList<>();
                for (Object it : tx) {
                    BitmapDescriptor d = null;
                    if (it instanceof String) {
                        d = createBitmapDescriptor((String) it, null);
                    } else if (it instanceof Map) {
                        Map<String, Object> entry = asMap(it);
                        String asset = entry == null ? null : asString(entry.get("iconAsset"));
                        String base64 = entry == null ? null : asString(entry.get("iconBytes"));
                        d = createBitmapDescriptor(asset, base64);
                    }
                    if (d != null) descriptors.add(d);
                }
                if (!descriptors.isEmpty()) {
                    try {
                        // setCustomTextureList is tried first and setTextureList second; if both
                        // fail the textures are silently not applied.
                        Method m = Polyline.class.getMethod("setCustomTextureList", List.class);
                        m.invoke(polyline, descriptors);
                    } catch (Throwable ignored) {
                        try {
                            Method m2 = Polyline.class.getMethod("setTextureList", List.class);
                            m2.invoke(polyline, descriptors);
                        } catch (Throwable ignored2) {}
                    }
                }
            }
            // Texture indices are applied whenever an index list is present, even when this call
            // sends no textures, so they refer to whatever textures the polyline already has.
            Object idxObj = args.get("indexs");
            if (!(idxObj instanceof List)) idxObj = args.get("textureIndex");
            if (idxObj instanceof List) {
                List<?> idx = (List<?>) idxObj;
                List<Integer> indices = new ArrayList<>();
                for (Object v : idx) {
                    Integer iv = asInteger(v);
                    if (iv != null) indices.add(iv);
                }
                try {
                    Method m = Polyline.class.getMethod("setTextureIndex", List.class);
                    m.invoke(polyline, indices);
                } catch (Throwable ignored) {
                    try {
                        Method m2 = Polyline.class.getMethod("setIndexs", List.class);
                        m2.invoke(polyline, indices);
                    } catch (Throwable ignored3) {}
                }
            }
        } catch (Throwable ignored) {}

        // Reuses the reflection path of addPolyline, but the setter is looked up on the polyline's
        // runtime class.
        try {
            String capStr = asString(args.get("lineCapType"));
            if (capStr != null) applyLineTypeToPolyline(polyline, true, capStr);
            String joinStr = asString(args.get("lineJoinType"));
            if (joinStr != null) applyLineTypeToPolyline(polyline, false, joinStr);
        } catch (Throwable ignored) {}
    }
    private void removePolyline(Map<String, Object> args) {
        if (args == null) return;
        String id = asString(args.get("polylineId"));
        Polyline polyline = polylines.remove(id);
        if (polyline != null) polyline.remove();
    }

    /**
     * Adds a Circle with the given or a generated "c_" id. The radius is truncated to int, so 99.9
     * becomes 99. The stroke is set only when strokeColor is present; its width is rounded with a
     * floor of 1, so 0.4 gives 1 and 2.6 gives 3.
     */
    private String addCircle(Map<String, Object> args) {
        if (args == null) return null;
        String id = asString(args.get("id"));
        if (id == null || id.isEmpty()) id = "c_" + UUID.randomUUID().toString();

        Map<String, Object> center = asMap(args.get("center"));
        LatLng centerPos = new LatLng(asDouble(center.get("lat")), asDouble(center.get("lng")));
        double radius = asDouble(args.get("radius"));

        CircleOptions options = new CircleOptions().center(centerPos).radius((int) radius);

        String strokeColor = asString(args.get("strokeColor"));
        Double strokeWidth = asDouble(args.get("strokeWidth"));
        // A missing strokeWidth defaults to 1.
        int sw = strokeWidth == null ? 1 : (int) Math.max(1, Math.round(strokeWidth));
        if (strokeColor != null) options.stroke(new Stroke(sw, parseColor(strokeColor)));
        String fillColor = asString(args.get("fillColor"));
        if (fillColor != null) options.fillColor(parseColor(fillColor));
        Integer zIndex = asInteger(args.get("zIndex"));
        if (zIndex != null) options.zIndex(zIndex);

        Overlay overlay = baiduMap.addOverlay(options);
        // The id is returned even when the overlay is not a Circle, in which case it is not
        // stored.
        if (overlay instanceof Circle) circles.put(id, (Circle) overlay);
        return id;
    }
    /**
     * Only the centre and radius can change here. The radius is rounded rather than truncated as
     * in addCircle, so 99.9 becomes 100.
     */
    private void updateCircle(Map<String, Object> args) {
        if (args == null) return;
        String id = asString(args.get("circleId"));
        Circle c = circles.get(id);
        if (c == null) return;
        Map<String, Object> center = asMap(args.get("center"));
        if (center != null) {
            c.setCenter(new LatLng(asDouble(center.get("lat")), asDouble(center.get("lng"))));
        }
        Double radius = asDouble(args.get("radius"));
        if (radius != null) c.setRadius((int) Math.round(radius));
    }

    /**
     * A null or unknown id changes nothing; otherwise the entry and the overlay are both removed.
     */
    private void removeCircle(Map<String, Object> args) {
        if (args == null) return;
        String id = asString(args.get("circleId"));
        Circle circle = circles.remove(id);
        if (circle != null) circle.remove();
    }

    /**
     * Produces the {lat, lng} shape that every incoming coordinate in this class is read from.
     */
    private Map<String, Object> latLngToMap(LatLng latLng) {
        Map<String, Object> map = new HashMap<>();
        map.put("lat", latLng.latitude);
        map.put("lng", latLng.longitude);
        return map;
    }

    /**
     * Draws a 36dp filled circle with the count in white at 45% of the side. At density 3 the
     * bitmap is 108px, the radius 54px and the text 48.6px. A new bitmap is created on every call.
     */
    private BitmapDescriptor createClusterBitmap(int count) {
        int size = (int) (context.getResources().getDisplayMetrics().density * 36);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(0xFF165DFF);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, circlePaint);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(size * 0.45f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        String text = String.valueOf(count);
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // exactCenterY of the text bounds is negative above the baseline, so subtracting it moves
        // the baseline down by half the glyph height and centres the digits vertically.
        canvas.drawText(text, radius, radius - bounds.exactCenterY(), textPaint);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

	/**
	 * Base64 bytes win over an asset path; an empty string counts as absent. Assets go through
	 * Flutter's lookup key, so the caller passes the path as declared on the Dart side. Any decode
	 * or open failure returns null, which every caller treats as no icon.
	 */
	private BitmapDescriptor createBitmapDescriptor(String asset, String base64) {
		try {
			if (base64 != null && !base64.isEmpty()) {
				byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				return BitmapDescriptorFactory.fromBitmap(bitmap);
			}
			if (asset != null) {
				FlutterLoader loader = FlutterInjector.instance().flutterLoader();
				String key = loader.getLookupKeyForAsset(asset);
				AssetManager assetManager = context.getAssets();
				// try-with-resources closes the asset stream once it has been decoded.
				try (InputStream stream = assetManager.open(key)) {
					Bitmap bitmap = BitmapFactory.decodeStream(stream);
					return BitmapDescriptorFactory.fromBitmap(bitmap);
				}
			}
		} catch (Throwable ignored) {}
		return null;
	}

    /**
     * The cast is unchecked: keys are assumed to be strings as sent by the channel codec, and
     * anything that is not a Map returns null.
     */
    private static Map<String, Object> asMap(Object value) {
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        return null;
    }

    /**
     * Any non-null value becomes its text, so 5 becomes "5" and true becomes "true"; only null
     * stays null.
     */
    private static String asString(Object value) {
        if (value == null) {
            return null;
        }
        return String.valueOf(value);
    }

    /**
     * Numbers are widened directly; other values are parsed from their text, so "31.2" gives 31.2
     * while "abc" gives null.
     */
    private static Double asDouble(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Double) {
            return (Double) value;
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Integer) {
            return ((Integer) value).doubleValue();
        }
        if (value instanceof Long) {
            return ((Long) value).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Doubles truncate toward zero, so 2.9 gives 2 and -2.9 gives -2. Longs keep only their low 32
     * bits. Other values must be integer text: "3" gives 3, but "3.0" or a Float such as 1.5 gives
     * null.
     */
    private static Integer asInteger(Object value) {
        if (value == null) return null;
        if (value instanceof Integer) return (Integer) value;
        if (value instanceof Double) return ((Double) value).intValue();
        if (value instanceof Long) return ((Long) value).intValue();
        try { return Integer.parseInt(String.valueOf(value)); } catch (Exception e) { return null; }
    }

    /**
     * Non-zero numbers are true. Text is trimmed and lowercased, so " TRUE " and "1" give true and
     * "0" gives false; any other text gives null.
     */
    private static Boolean asBoolean(Object value) {
        if (value == null) return null;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Integer) return ((Integer) value) != 0;
        if (value instanceof Double) return ((Double) value) != 0d;
        if (value instanceof Long) return ((Long) value) != 0L;
        try {
            String s = String.valueOf(value).toLowerCase().trim();
            if ("true".equals(s) || "1".equals(s)) return true;
            if ("false".equals(s) || "0".equals(s)) return false;
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Null maps to 0 so a missing padding side becomes no padding. 8dp at density 2.625 gives
     * 21.0px.
     */
    private float dpToPx(Double dp) {
        if (dp == null) return 0f;
        float density = context.getResources().getDisplayMetrics().density;
        return dp.floatValue() * density;
    }

    /**
     * Accepts the formats Color.parseColor does, such as "#RRGGBB" and "#AARRGGBB". Any failure
     * returns 0, a fully transparent colour, instead of throwing.
     */
    private int parseColor(@NonNull String color) {
        try {
            return Color.parseColor(color);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Returns the first constant, in declaration order, whose lowercased name contains the
     * lowercased hint: "ROUND" matches a constant named ROUND or any name that contains it.
     * Non-enum classes give null.
     */
    private Object findEnumConstant(Class<?> enumClass, String hint) {
        try {
            Object[] values = enumClass.getEnumConstants();
            if (values == null) return null;
            String h = hint.toLowerCase(Locale.ROOT);
            for (Object v : values) {
                String n = ((Enum<?>) v).name().toLowerCase(Locale.ROOT);
                if (n.contains(h)) return v;
            }
        } catch (Throwable ignored) {}
        return null;
    }
    /**
     * Finds the first nested class of PolylineOptions whose simple name contains "cap" or "join",
     * picks a constant by substring, then tries the builder-style method and, if that fails, the
     * setter-style name. Any miss along the way returns quietly, leaving the option unset.
     */
    private void applyLineTypeToOptions(PolylineOptions options, boolean isCap, String value) {
        try {
            Class<?>[] inner = PolylineOptions.class.getDeclaredClasses();
            Class<?> enumClass = null;
            for (Class<?> c : inner) {
                String nm = c.getSimpleName().toLowerCase(Locale.ROOT);
                if ((isCap && nm.contains("cap")) || (!isCap && nm.contains("join"))) {
                    enumClass = c; break;
                }
            }
            if (enumClass == null) return;
            Object enumValue = findEnumConstant(enumClass, value);
            if (enumValue == null) return;
            String methodName = isCap ? "lineCapType" : "lineJoinType";
            String setName = isCap ? "setLineCapType" : "setLineJoinType";
            try {
                Method m = PolylineOptions.class.getMethod(methodName, enumClass);
                m.invoke(options, enumValue);
            } catch (Throwable mt) {
                try {
                    Method mt2 = PolylineOptions.class.getMethod(setName, enumClass);
                    mt2.invoke(options, enumValue);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The enum is still taken from PolylineOptions' nested classes, but only the setter name is
     * tried, looked up on the polyline's runtime class.
     */
    private void applyLineTypeToPolyline(Polyline polyline, boolean isCap, String value) {
        try {
            Class<?>[] inner = PolylineOptions.class.getDeclaredClasses();
            Class<?> enumClass = null;
            for (Class<?> c : inner) {
                String nm = c.getSimpleName().toLowerCase(Locale.ROOT);
                if ((isCap && nm.contains("cap")) || (!isCap && nm.contains("join"))) {
                    enumClass = c; break;
                }
            }
            if (enumClass == null) return;
            Object enumValue = findEnumConstant(enumClass, value);
            if (enumValue == null) return;
            String setName = isCap ? "setLineCapType" : "setLineJoinType";
            Method m = polyline.getClass().getMethod(setName, enumClass);
            m.invoke(polyline, enumValue);
        } catch (Throwable ignored) {}
    }

    /**
     * Every field is nullable, and null means showInfoWindow uses its built-in default. Colours
     * hold ARGB ints from parseColor, and the sizes are in dp.
     */
    private static final class InfoWindowOptions {
        String title;
        String subtitle;
        String imageAsset;
        String imageBytes;
        Integer backgroundColor;
        Integer textColor;
        Integer paddingDp;
        Integer maxWidthDp;
        Integer cornerRadiusDp;
        Integer yOffsetDp;
        Boolean clickable;
        Boolean autoOpenOnMarkerClick;
    }
    
}
