/*
 * Drives one map view through its method channel and event channel. makeMap builds a fresh 400 x
 * 300 satellite map and its listener before each test. Each test sends method calls or taps
 * pixels, then checks replies, the order and payloads of events, and the map's overlays. Tap
 * positions rely on CENTER sitting at (200, 150): a tap a few pixels above it hits an overlay
 * anchored there, and how far above still hits depends on that overlay's icon, as the marker and
 * cluster tests show.
 */
package baidumap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Point;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineDottedLineType;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.Map;

public class BaiduMapViewTest extends MapHarness {
    /** A 48 x 48 PNG. */
    static final String ICON_48 = "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAAARUlEQVR42u3PIQ0AAAgAMEoh6J+FHFABy3bxAI+unM9CQEBAQEBA"
            + "QEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQOBqASwi4y0zmb4mAAAAAElFTkSuQmCC";
    /**
     * Used as an icon and texture asset, and the markers test expects it shown in place of an
     * asset that cannot be loaded.
     */
    static final String PLACEHOLDER = "assets/image/map/phone_location.png";
    /**
     * JSON fragment spliced into request strings wherever a position is needed.
     */
    static final String CENTER = "{\"lat\": 31.23, \"lng\": 121.47}";

    MapView mapView;
    BaiduMap map;
    /**
     * Collects this view's events in arrival order. Tests clear it when only later events matter.
     */
    List<Map<String, Object>> events;

    /** A 400 x 300 map centred on CENTER at zoom 14, so CENTER lies at (200, 150). */
    @Before
    public void makeMap() {
        // Consent comes first, since without it building a map view throws.
        ok(PLUGIN, "sdk#initialize", "{\"agreePrivacy\": true}");
        mapView = mapView(400, 300, "{\"center\": " + CENTER + ", \"zoom\": 14, \"mapType\": \"satellite\"}");
        map = mapView.getMap();
        // The listener attaches after the map exists, yet the first test shows the load and
        // creation events still arrive in order.
        events = listen(VIEW_EVENTS);
    }

    private Map<String, Object> last() {
        // With no events yet, this calls get(-1) and throws IndexOutOfBoundsException.
        return events.get(events.size() - 1);
    }

    private <T extends Overlay> T only(Class<T> type) {
        List<Overlay> overlays = map.getOverlays();
        // Also proves no other overlay remains. A wrong type then fails in cast with
        // ClassCastException.
        assertEquals(1, overlays.size());
        return type.cast(overlays.get(0));
    }

    @Test
    public void creationParamsApplyOnceListenedAfterTheMapLoads() {
        assertEquals(List.of("map#didLoad", "mapStatus#onChangeStart", "mapStatus#onChange", "mapStatus#onChangeFinish"),
                types(events));
        // map#didLoad is sent without any payload key.
        assertFalse(events.get(0).containsKey("payload"));
        // Numbers in status payloads come back as doubles, so zoom 14 reads 14.0 and an unset tilt
        // reads 0.0.
        assertEquals(Map.of("target", Map.of("lat", 31.23, "lng", 121.47), "zoom", 14.0, "tilt", 0.0, "rotation", 0.0),
                payload(last()));
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());
    }

    @Test
    public void updateOptionsMovesTheCameraAndSetsPaddingAndType() {
        ok(VIEW, "map#updateOptions", "{\"zoom\": 16, \"rotation\": 30, \"tilt\": 10, \"padding\": {\"left\": 8, \"top\": 4},"
                + " \"mapType\": \"standard\", \"logoPosition\": \"RightTop\", \"showZoomControl\": false}");

        Map<String, Object> status = payload(last());
        assertEquals(16.0, status.get("zoom"));
        assertEquals(30.0, status.get("rotation"));
        assertEquals(10.0, status.get("tilt"));
        // The update gave no target, so the centre stays put.
        assertEquals(Map.of("lat", 31.23, "lng", 121.47), status.get("target"));
        assertEquals(8, mapView.getPaddingLeft());
        assertEquals(4, mapView.getPaddingTop());
        // Only left and top were given; the other padding sides stay 0.
        assertEquals(0, mapView.getPaddingRight());
        assertEquals(BaiduMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void visibleBoundsHoldCornersOnlyOnceLaidOut() {
        Map<String, Object> bounds = ok(VIEW, "map#getVisibleBounds", null);
        Map<String, Object> ne = (Map<String, Object>) bounds.get("northeast");
        Map<String, Object> sw = (Map<String, Object>) bounds.get("southwest");
        assertEquals(400, bounds.get("width"));
        // The corners' longitudes average to the centre, and their latitudes straddle it.
        assertEquals(121.47, ((double) ne.get("lng") + (double) sw.get("lng")) / 2, 1e-9);
        assertTrue((double) ne.get("lat") > 31.23 && (double) sw.get("lat") < 31.23);

        // The second view, id 1, has its own channel ending in _1. At 0 x 0 its reply holds only
        // width and height, without corners.
        host.makeView(0, 0, null);
        assertEquals(Map.of("width", 0, "height", 0), ok("com.compasscloud/baidu_map_view_1", "map#getVisibleBounds", null));
    }

    @Test
    public void statusUpdatesApplyWithOrWithoutDurationAndReportTheChange() {
        events.clear();
        // An animated update with durationMs still reports start, change and finish.
        ok(VIEW, "mapStatus#update", "{\"target\": {\"lat\": 30, \"lng\": 120}, \"zoom\": 15, \"durationMs\": 300}");
        assertEquals(List.of("mapStatus#onChangeStart", "mapStatus#onChange", "mapStatus#onChangeFinish"), types(events));
        assertEquals(Map.of("lat", 30.0, "lng", 120.0), payload(last()).get("target"));

        ok(VIEW, "mapStatus#update", "{\"zoom\": 12}");
        assertEquals(12.0, payload(last()).get("zoom"));
        // An update that gives only zoom keeps the target from the previous update, 30, 120.
        assertEquals(Map.of("lat", 30.0, "lng", 120.0), payload(last()).get("target"));
    }

    @Test
    public void mapTypeIsSatelliteOnlyForSatellite() {
        // The type name is matched without regard to case.
        ok(VIEW, "map#setMapType", "{\"type\": \"SATELLITE\"}");
        assertEquals(Map.of("type", "satellite"), ok(VIEW, "map#getMapType", null));

        // Any other name, hybrid included, reads back as standard.
        ok(VIEW, "map#setMapType", "{\"type\": \"hybrid\"}");
        assertEquals(Map.of("type", "standard"), ok(VIEW, "map#getMapType", null));
    }

    @Test
    public void fitBoundsCentresTheCoordinatesAndPaddingZoomsOut() {
        String coordinates = "\"coordinates\": [{\"lat\": 31.2, \"lng\": 121.4}, {\"lat\": 31.3, \"lng\": 121.5}]";
        ok(VIEW, "map#fitBounds", "{" + coordinates + "}");
        Map<String, Object> fitted = payload(last());
        // 121.45 is the midpoint of 121.4 and 121.5.
        assertEquals(121.45, (double) ((Map<?, ?>) fitted.get("target")).get("lng"), 1e-9);

        ok(VIEW, "map#fitBounds", "{" + coordinates + ", \"padding\": {\"left\": 100, \"right\": 100}, \"durationMs\": 200}");
        // 100 px of padding on each side must make the fit zoom out from the unpadded one.
        assertTrue((double) payload(last()).get("zoom") < (double) fitted.get("zoom"));

        int before = events.size();
        // A coordinate without lng still gets an ok reply but moves nothing, so no event arrives.
        ok(VIEW, "map#fitBounds", "{\"coordinates\": [{\"lat\": 31.2}]}");
        assertEquals(before, events.size());
    }

    @Test
    public void markersAreAddedMovedRemovedAndClicked() {
        assertEquals(Map.of("markerId", "m1"), ok(VIEW, "marker#add",
                "{\"id\": \"m1\", \"position\": " + CENTER + ", \"iconBytes\": \"" + ICON_48 + "\"}"));
        // 40 px above the centre falls on the 48-px icon, and the click reports the marker's
        // position.
        tap(200, 110);
        assertEquals("marker#click", last().get("type"));
        assertEquals(Map.of("markerId", "m1", "coordinate", Map.of("lat", 31.23, "lng", 121.47)), payload(last()));

        ok(VIEW, "marker#update", "{\"markerId\": \"m1\", \"position\": {\"lat\": 31.23, \"lng\": 121.48}}");
        Point moved = map.getProjection().toScreenLocation(new LatLng(31.23, 121.48));
        // The marker's new pixel is computed through the projection, and the tap lands 5 px above
        // it.
        tap(moved.x, moved.y - 5);
        assertEquals(121.48, ((Map<?, ?>) payload(last()).get("coordinate")).get("lng"));

        ok(VIEW, "marker#remove", "{\"markerId\": \"m1\"}");
        tap(moved.x, moved.y - 5);
        // Once the marker is removed, the same tap reaches the map instead.
        assertEquals("map#click", last().get("type"));
        assertTrue(map.getOverlays().isEmpty());
    }

    @Test
    public void markerWithoutUsableIconShowsThePlaceholderAsset() {
        String id = (String) ok(VIEW, "marker#add", "{\"position\": " + CENTER + ", \"iconAsset\": \"missing.png\"}").get("markerId");
        // Without an id, the reply gives a generated one starting with m_.
        assertTrue(id.startsWith("m_"));

        tap(200, 140);
        assertEquals("marker#click", last().get("type"));
        // The placeholder is hit at 10 px above the centre but not at 40 px, unlike the 48-px
        // icon.
        tap(200, 110);
        assertEquals("map#click", last().get("type"));
    }

    @Test
    public void polylinesTakeTheirStylesAndUpdates() {
        // squareDot, round and bevel must map to the SDK's square-dot, round-cap and bevel-join
        // constants. Indexes 0, 0 both point at the single texture.
        ok(VIEW, "polyline#add", "{\"id\": \"p1\", \"coordinates\": [" + CENTER + ", {\"lat\": 31.3, \"lng\": 121.5}],"
                + " \"width\": 8, \"color\": \"#FF0000\", \"dottedLine\": true, \"lineDashType\": \"squareDot\","
                + " \"lineCapType\": \"round\", \"lineJoinType\": \"bevel\", \"textures\": [\"" + PLACEHOLDER + "\"], \"indexs\": [0, 0]}");
        Polyline line = only(Polyline.class);
        assertEquals(2, line.getPoints().size());
        assertEquals(8, line.getWidth());
        assertEquals(Color.RED, line.getColor());
        assertTrue(line.isDottedLine());
        assertEquals(PolylineDottedLineType.DOTTED_LINE_SQUARE, line.getDottedLineType());
        assertEquals(PolylineOptions.LineCapType.ROUND, line.getLineCapType());
        assertEquals(PolylineOptions.LineJoinType.BEVEL, line.getLineJoinType());
        assertEquals(1, line.getCustomTextureList().size());
        assertEquals(List.of(0, 0), line.getTextureIndex());

        ok(VIEW, "polyline#update", "{\"polylineId\": \"p1\", \"width\": 3, \"colors\": [\"#00FF00\", \"#0000FF\"],"
                + " \"lineCapType\": \"square\", \"lineJoinType\": \"nothing\"}");
        assertEquals(3, line.getWidth());
        assertEquals(List.of(Color.GREEN, Color.BLUE), line.getColorsValues());
        assertEquals(PolylineOptions.LineCapType.SQUARE, line.getLineCapType());
        // An unknown join name such as "nothing" leaves the earlier bevel in place.
        assertEquals(PolylineOptions.LineJoinType.BEVEL, line.getLineJoinType());

        ok(VIEW, "polyline#remove", "{\"polylineId\": \"p1\"}");
        assertTrue(map.getOverlays().isEmpty());
    }

    @Test
    public void colorsSuppressTexturesWhenAdded() {
        ok(VIEW, "polyline#add", "{\"coordinates\": [" + CENTER + ", " + CENTER + "], \"colors\": [\"#00FF00\", \"#0000FF\"],"
                + " \"textures\": [\"" + PLACEHOLDER + "\"], \"indexs\": [0]}");

        Polyline line = only(Polyline.class);
        assertEquals(List.of(Color.GREEN, Color.BLUE), line.getColorsValues());
        // When colors are given, textures and their indexes are dropped and read back null.
        assertNull(line.getCustomTextureList());
        assertNull(line.getTextureIndex());
    }

    @Test
    public void circlesAreAddedUpdatedAndRemoved() {
        ok(VIEW, "circle#add", "{\"id\": \"c1\", \"center\": " + CENTER + ", \"radius\": 10.7,"
                + " \"strokeColor\": \"#FF0000\", \"strokeWidth\": 2.5, \"fillColor\": \"#00FF00\"}");
        Circle circle = only(Circle.class);
        // add is expected to drop the radius fraction (10.7 to 10) and round the stroke width (2.5
        // to 3).
        assertEquals(10, circle.getRadius());
        assertEquals(3, circle.getStroke().strokeWidth);
        assertEquals(Color.RED, circle.getStroke().color);
        assertEquals(Color.GREEN, circle.getFillColor());

        ok(VIEW, "circle#update", "{\"circleId\": \"c1\", \"radius\": 10.5, \"center\": {\"lat\": 30, \"lng\": 120}}");
        // update is expected to round the radius, 10.5 to 11.
        assertEquals(11, circle.getRadius());
        assertEquals(30.0, circle.getCenter().latitude, 0);

        ok(VIEW, "circle#remove", "{\"circleId\": \"c1\"}");
        assertTrue(map.getOverlays().isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void clustersGroupNearItemsAndClaimTheirOwnTaps() {
        // Two items about 0.0001 degrees apart near the centre and one at 121.48 must form two
        // clusters at zoom 14. The third item's icon comes from its meta.
        ok(VIEW, "cluster#setItems", "{\"items\": ["
                + "{\"coordinate\": " + CENTER + ", \"iconAsset\": \"" + PLACEHOLDER + "\"},"
                + "{\"coordinate\": {\"lat\": 31.2301, \"lng\": 121.4701}, \"iconAsset\": \"" + PLACEHOLDER + "\"},"
                + "{\"coordinate\": {\"lat\": 31.23, \"lng\": 121.48}, \"meta\": {\"iconAsset\": \"" + PLACEHOLDER + "\", \"name\": \"far\"}}]}");
        List<Map<String, Object>> clusters = (List<Map<String, Object>>) ok(VIEW, "cluster#getOnZoomLevel", null).get("items");
        assertEquals(2, clusters.size());

        tap(200, 140);
        assertEquals("cluster#click", last().get("type"));
        // 10 px above the centre hits the two-item cluster, whose size is 2.
        assertEquals(2, payload(last()).get("size"));
        Point far = map.getProjection().toScreenLocation(new LatLng(31.23, 121.48));
        tap(far.x, far.y - 5);
        assertEquals("cluster#itemClick", last().get("type"));
        // A single item's tap reports the item's meta map unchanged.
        assertEquals(Map.of("iconAsset", PLACEHOLDER, "name", "far"), payload(last()).get("meta"));
        // Item taps are reported only as cluster events, never as marker#click.
        assertFalse(types(events).contains("marker#click"));

        ok(VIEW, "cluster#setMaxDistance", "{\"dp\": 1}");
        ok(VIEW, "mapStatus#update", "{\"zoom\": 15}");
        // A 1 dp distance at zoom 15 must leave every item ungrouped, giving 3 entries.
        assertEquals(3, ((List<?>) ok(VIEW, "cluster#getOnZoomLevel", null).get("items")).size());
    }

    @Test
    public void clusterIconReplacesTheDrawnBubble() {
        String items = "{\"items\": [{\"coordinate\": " + CENTER + "}, {\"coordinate\": " + CENTER + "}]}";
        ok(VIEW, "cluster#setItems", items);
        tap(200, 120);
        // Two items at the same spot make a drawn bubble that 30 px above the centre still hits.
        assertEquals("cluster#click", last().get("type"));

        ok(VIEW, "cluster#setIcon", "{\"iconAsset\": \"" + PLACEHOLDER + "\"}");
        ok(VIEW, "cluster#setItems", items);
        tap(200, 120);
        // After setIcon and new items, the same tap misses and reaches the map instead.
        assertEquals("map#click", last().get("type"));
    }

    @Test
    public void infoWindowShowsOnlyWithStoredOptionsAndHidesOnce() {
        ok(VIEW, "marker#add", "{\"id\": \"m1\", \"position\": " + CENTER + "}");
        events.clear();
        ok(VIEW, "infoWindow#show", "{\"id\": \"m1\"}");
        // show does nothing for a marker whose info window options were never set.
        assertTrue(events.isEmpty());

        ok(VIEW, "infoWindow#set", "{\"id\": \"m1\", \"content\": {\"title\": \"Home\"}}");
        ok(VIEW, "infoWindow#show", "{\"id\": \"m1\"}");
        ok(VIEW, "infoWindow#hide", null);
        ok(VIEW, "infoWindow#hide", null);

        // The second hide adds no second hidden event.
        assertEquals(List.of("info_window_shown", "info_window_hidden"), types(events));
        assertEquals(Map.of("markerId", "m1"), payload(last()));
    }

    @Test
    public void markerTapOpensTheInfoWindowWhenAskedAndItsClickNeedsClickable() {
        ok(VIEW, "marker#add", "{\"id\": \"m1\", \"position\": " + CENTER + "}");
        ok(VIEW, "infoWindow#set", "{\"id\": \"m1\", \"content\": {\"title\": \"Home\"}}");
        events.clear();
        tap(200, 140);
        // Stored options without autoOpenOnMarkerClick leave a marker tap as a plain click.
        assertEquals(List.of("marker#click"), types(events));

        ok(VIEW, "infoWindow#set", "{\"id\": \"m1\", \"content\": {\"title\": \"Home\"}, \"autoOpenOnMarkerClick\": true}");
        tap(200, 140);
        tap(200, 112);
        // The tap at 112 reports a marker click, not info_window_click, since clickable is not
        // set.
        assertEquals(List.of("marker#click", "info_window_shown", "marker#click"), types(events));

        // clickable given as the string "true" is accepted here, and the window's tap then reports
        // info_window_click.
        ok(VIEW, "infoWindow#set", "{\"id\": \"m1\", \"content\": {\"title\": \"Home\"}, \"clickable\": \"true\"}");
        ok(VIEW, "infoWindow#show", "{\"id\": \"m1\"}");
        tap(200, 112);
        assertEquals("info_window_click", last().get("type"));
    }

    @Test
    public void mapTapGivesTheCoordinateUnderIt() {
        tap(200, 150);

        assertEquals("map#click", last().get("type"));
        Map<?, ?> coordinate = (Map<?, ?>) payload(last()).get("coordinate");
        assertEquals(31.23, (double) coordinate.get("lat"), 1e-9);
        // The view's centre pixel must map back to CENTER within 1e-9.
        assertEquals(121.47, (double) coordinate.get("lng"), 1e-9);
    }

    @Test
    public void viewLocationFixesReachTheViewUntilDisposed() {
        ok(VIEW, "location#start", "{\"intervalMs\": 500}");
        fix(31.2, 121.5);
        assertEquals("location#update", last().get("type"));
        assertEquals(121.5, payload(last()).get("longitude"));

        int before = events.size();
        host.views.get(0).dispose();
        fix(31.3, 121.6);
        // Disposing view 0 stops its fixes, so the event count is unchanged.
        assertEquals(before, events.size());
    }

    @Test
    public void otherMethodsAreNotImplementedAndDisposeEndsTheView() {
        ok(VIEW, "marker#add", "{\"position\": " + CENTER + "}");
        assertEquals("notImplemented", call(VIEW, "map#unknown", null));

        host.views.get(0).dispose();

        assertTrue(map.getOverlays().isEmpty());
        // After dispose, the overlays are gone and even known methods reply notImplemented.
        assertEquals("notImplemented", call(VIEW, "map#getMapType", null));
    }

    @Test
    public void controllerFailureIsAnErrorReply() {
        // A marker without a position is expected to give an error reply.
        assertTrue(((String) call(VIEW, "marker#add", "{\"id\": \"m1\"}")).startsWith("error"));
    }
}
