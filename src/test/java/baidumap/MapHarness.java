/*
 * Base class for Robolectric tests of the map plug-in: JUnit makes a fresh instance for each test,
 * so every test gets its own BaiduMapHost, attached before the test runs. Calls, listeners, taps
 * and location fixes all go through that host. Each of them then drains the main looper, so
 * replies and events are in place when the helper returns. Replies come back as plain values, and
 * events collect in lists that tests read afterwards.
 */
package baidumap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.baidu.mapapi.map.MapView;

import example.BaiduMapHost;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Joins the plug-in as the example host does, and records the replies and events. */
@RunWith(RobolectricTestRunner.class)
public abstract class MapHarness {
    /**
     * The _0 suffix on the view channels matches the view that mapView makes and that tap reaches
     * through views.get(0).
     */
    static final String PLUGIN = "com.compasscloud/baidu_map";
    static final String GLOBAL_EVENTS = "com.compasscloud/baidu_map_events_global";
    static final String VIEW = "com.compasscloud/baidu_map_view_0";
    static final String VIEW_EVENTS = "com.compasscloud/baidu_map_events_0";

    final BaiduMapHost host = new BaiduMapHost();

    @Before
    public void attach() {
        host.attach();
    }

    /** The reply to a call: its value, or "error: message", or "notImplemented". */
    Object call(String channel, String method, String json) {
        // A one-element array lets the anonymous Result write the reply. "no reply" stays if no
        // callback has run by the time idle returns.
        Object[] reply = {"no reply"};
        // A null json sends null arguments rather than parsing anything.
        host.messenger.invokeMethod(channel, method, json == null ? null : BaiduMapHost.parse(json),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply[0] = result;
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply[0] = "error: " + errorMessage;
                    }

                    @Override
                    public void notImplemented() {
                        reply[0] = "notImplemented";
                    }
                });
        // Replies may be posted to the main looper, so it must be drained before the array is
        // read.
        idle();
        return reply[0];
    }

    /** A call that must answer {"ok": true, ...}; gives its "data". */
    @SuppressWarnings("unchecked")
    Map<String, Object> ok(String channel, String method, String json) {
        // An error or notImplemented reply is a String, so this cast throws ClassCastException. A
        // map without "ok" gives null, which fails the assertion.
        Map<String, Object> reply = (Map<String, Object>) call(channel, method, json);
        assertEquals(true, reply.get("ok"));
        // This is null when the reply has no "data".
        return (Map<String, Object>) reply.get("data");
    }

    /** Listens on a channel; the list fills with the events that arrive. */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> listen(String channel) {
        List<Map<String, Object>> events = new ArrayList<>();
        host.messenger.listen(channel, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add((Map<String, Object>) event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // An error event throws, so it fails the test from inside the looper run.
                throw new AssertionError(errorMessage);
            }

            @Override
            public void endOfStream() {}
        });
        idle();
        // The list stays live: events that arrive during later idle calls are appended to it, so
        // tests can read it again after acting.
        return events;
    }

    /** Makes view 0 of that size, as Flutter does, and gives its map view. */
    MapView mapView(int width, int height, String creationParams) {
        ViewGroup view = (ViewGroup) host.makeView(width, height,
                creationParams == null ? null : BaiduMapHost.parse(creationParams));
        // This assumes makeView returns a ViewGroup whose first child is the MapView. Otherwise
        // the cast throws.
        return (MapView) view.getChildAt(0);
    }

    void tap(float x, float y) {
        BaiduMapHost.tap(host.views.get(0).getView(), x, y);
        idle();
    }

    void fix(double lat, double lng) {
        // Accuracy 5, speed 2 and bearing 90 are fixed, so only the position varies between tests.
        host.fix(Map.of("lat", lat, "lng", lng, "accuracy", 5, "speed", 2, "bearing", 90));
        idle();
    }

    static List<Object> types(List<Map<String, Object>> events) {
        List<Object> types = new ArrayList<>();
        // An event without "type" adds null, which keeps each position in line with its event.
        for (Map<String, Object> event : events) types.add(event.get("type"));
        return types;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> payload(Map<String, Object> event) {
        return (Map<String, Object>) event.get("payload");
    }

    static void idle() {
        // This runs the tasks already queued on the main looper, including those that earlier
        // tasks queue.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
