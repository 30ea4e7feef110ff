/*
 * Stands in for the Flutter host under Robolectric. It builds a plug-in binding from the test
 * application, a messenger and a platform view registry, grants fine location permission, attaches
 * the plug-in, replays step lines from a file and then detaches. Each step reaches the plug-in
 * only through the messenger, the registered view factory, touch events on its views and fixes
 * simulated on the shadow LocationManager. Replies and events go to standard output through the
 * printer adapters. The main looper is drained after every step, so work the plug-in posts there
 * prints under the step that caused it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import baidumap.BaiduMapPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plays the Flutter host's part, and no more, under Robolectric: attaches a BaiduMapPlugin, runs
 * the Dart side's steps from the file that -Dsteps names, then detaches it. Steps, one a line
 * (# starts a comment):
 * <pre>
 *   call &lt;channel&gt; &lt;method&gt; [&lt;json arguments&gt;]
 *   view &lt;width&gt; &lt;height&gt; [&lt;json creation params&gt;]   (ids from 0)
 *   listen &lt;channel&gt;
 *   tap &lt;view id&gt; &lt;x&gt; &lt;y&gt;
 *   fix &lt;json: lat, lng, accuracy, altitude, speed, bearing&gt;   (the device's next fix, a minute on)
 *   dispose &lt;view id&gt;
 * </pre>
 * Each reply and each event is printed as a line; the main looper runs after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class BaiduMapHost {
    /**
     * makeView looks the factory up under this key, so it must match the view type the plug-in
     * registers while attaching.
     */
    static final String VIEW_TYPE = "com.compasscloud/baidu_map_view";

    /**
     * The one application context shared by the binding, the permission grant, every view and the
     * LocationManager that fix feeds.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    public final BinaryMessenger messenger = new BinaryMessenger();
    private final PlatformViewRegistry registry = new PlatformViewRegistry();
    private final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(app, messenger, registry);
    private final BaiduMapPlugin plugin = new BaiduMapPlugin();
    /**
     * A view's index in this list is the id its factory was given, so steps name views by index.
     * Disposed views stay in the list, which keeps later ids from shifting.
     */
    public final List<PlatformView> views = new ArrayList<>();

    /** Attaches the plug-in, as the Flutter host does for an app that holds the location permission. */
    public void attach() {
        // The grant comes before onAttachedToEngine, so anything the plug-in checks while
        // attaching already sees the permission held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        plugin.onAttachedToEngine(binding);
    }

    @Test
    public void run() throws Exception {
        attach();
        // When the steps property is unset, Paths.get receives null and throws
        // NullPointerException before any step runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            line = line.trim();
            // Only whole lines whose trimmed text starts with # are skipped. A # later in a line
            // stays part of the step.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                // A limit of 2 keeps the verb apart and leaves the rest intact, spaces inside JSON
                // included. For example, "call ch m {"a": 1}" splits into "call" and "ch m {"a":
                // 1}".
                step(line.split("\\s+", 2));
            } catch (RuntimeException e) {
                System.out.println("failed " + e);
            }
            // The looper runs even after a failed step, so queued replies print before the next ">
            // " echo.
            shadowOf(Looper.getMainLooper()).idle();
        }
        plugin.onDetachedFromEngine(binding);
    }

    private void step(String[] verbAndRest) {
        // A verb with nothing after it gets an empty rest, so w is {""}. A bare "call" then fails
        // on w[1] and is reported as failed.
        String rest = verbAndRest.length > 1 ? verbAndRest[1] : "";
        // A limit of 3 splits off two words and keeps the remainder, JSON spaces included, in
        // w[2]. For "tap 0 10 20 x", w[2] is "20 x", and parseFloat rejects it.
        String[] w = rest.split("\\s+", 3);
        switch (verbAndRest[0]) {
            case "call":
                messenger.invokeMethod(w[0], w[1], w.length > 2 ? parse(w[2]) : null, printer(w[0], w[1]));
                break;
            case "view":
                View view = makeView(Integer.parseInt(w[0]), Integer.parseInt(w[1]), w.length > 2 ? parse(w[2]) : null);
                System.out.println("view " + (views.size() - 1) + " " + view.getWidth() + "x" + view.getHeight());
                break;
            case "listen":
                messenger.listen(w[0], null, printer(w[0]));
                break;
            case "tap":
                tap(views.get(Integer.parseInt(w[0])).getView(), Float.parseFloat(w[1]), Float.parseFloat(w[2]));
                break;
            case "fix":
                // The whole rest is parsed rather than w, because the JSON may contain spaces. A
                // JSON value that is not an object throws ClassCastException, which run reports.
                fix((Map<?, ?>) parse(rest));
                break;
            case "dispose":
                views.get(Integer.parseInt(w[0])).dispose();
                break;
            default:
                throw new IllegalArgumentException("unknown step " + verbAndRest[0]);
        }
    }

    /** Makes a view through the registered factory, as Flutter does, and lays it out at that size. */
    public View makeView(int width, int height, Object creationParams) {
        // views.size() before the add becomes the id, so ids run 0, 1, 2 in creation order.
        PlatformView platformView = registry.getFactory(VIEW_TYPE).create(app, views.size(), creationParams);
        views.add(platformView);
        View view = platformView.getView();
        // EXACTLY specs force the measured size, and layout at the origin makes getWidth and
        // getHeight equal it. The first "view 400 300" prints "view 0 400x300".
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // DOWN and UP share one time and position, so the pair is a tap of zero length at
        // view-local pixels.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The device's next fix, a minute after the last, through Robolectric's LocationManager. */
    public void fix(Map<?, ?> args) {
        // The shadow clock moves first, so the elapsed realtime set below is a minute past that of
        // the previous fix.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // lat and lng are required. A missing one throws NullPointerException and a non-number
        // throws ClassCastException; run prints either as failed.
        location.setLatitude(((Number) args.get("lat")).doubleValue());
        location.setLongitude(((Number) args.get("lng")).doubleValue());
        // Optional fields that are absent or JSON null (parse maps null to Java null) leave
        // Location's own defaults.
        if (args.get("accuracy") != null) location.setAccuracy(((Number) args.get("accuracy")).floatValue());
        if (args.get("altitude") != null) location.setAltitude(((Number) args.get("altitude")).doubleValue());
        if (args.get("speed") != null) location.setSpeed(((Number) args.get("speed")).floatValue());
        if (args.get("bearing") != null) location.setBearing(((Number) args.get("bearing")).floatValue());
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow hands the fix to whatever listeners the plug-in registered with this
        // LocationManager.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    private static MethodChannel.Result printer(String channel, String method) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                // JSONObject.wrap turns maps and lists into JSON, so nested replies print on one
                // line.
                System.out.println("reply " + channel + " " + method + " " + JSONObject.wrap(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // errorDetails is dropped; only the code and message are printed.
                System.out.println("error " + channel + " " + method + " " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println("notImplemented " + channel + " " + method);
            }
        };
    }

    private static EventChannel.EventSink printer(String channel) {
        return new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                System.out.println("event " + channel + " " + JSONObject.wrap(event));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("event error " + channel + " " + errorCode + " " + errorMessage);
            }

            @Override
            public void endOfStream() {
                System.out.println("end " + channel);
            }
        };
    }

    /** JSON text as the maps, lists and values that Flutter's standard codec hands over. */
    public static Object parse(String json) {
        try {
            // parse turns a JSONException into IllegalArgumentException, a RuntimeException, so a
            // malformed step is reported by run instead of ending it.
            return plain(new JSONTokener(json).nextValue());
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Converts recursively: objects become HashMaps (key order is not kept), arrays become
     * ArrayLists and JSONObject.NULL becomes null, at any depth. For example, {"a": [1, null]}
     * becomes a map with a mapped to a list holding 1 and null.
     */
    private static Object plain(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(plain(array.opt(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
