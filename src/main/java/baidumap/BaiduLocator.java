/*
 * Wraps a Baidu LocationClient so that each location fix is pushed to a Flutter event sink as a
 * map with type "location#update" and a payload of coordinates, accuracy, altitude, speed,
 * bearing, address and time. The client is created on the first start and reused afterwards. Each
 * start reapplies options, stop pauses the client, and destroy unregisters the listener and drops
 * the client, so a later start builds a new one. The sink can be swapped with setSink while the
 * listener keeps running.
 */
package baidumap;

import android.content.Context;

import androidx.annotation.NonNull;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

final class BaiduLocator {
    private final Context context;
    /**
     * Volatile so that a sink set from another thread is seen by the listener callback on its next
     * fix.
     */
    private volatile EventChannel.EventSink sink;
    private LocationClient client;

    /**
     * A fresh map is built for each fix. Radius, speed and direction are widened to double, so
     * every numeric field crosses the channel as a double.
     */
    private final BDAbstractLocationListener listener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null fix produces no event at all.
            if (location == null) return;
            Map<String, Object> pos = new HashMap<>();
            pos.put("latitude", location.getLatitude());
            pos.put("longitude", location.getLongitude());
            pos.put("accuracy", (double) location.getRadius());
            pos.put("altitude", location.getAltitude());
            pos.put("speed", (double) location.getSpeed());
            pos.put("bearing", (double) location.getDirection());
            pos.put("address", location.getAddrStr());
            pos.put("time", location.getTime());

            Map<String, Object> event = new HashMap<>();
            event.put("type", "location#update");
            event.put("payload", pos);
            // Any exception from the sink is swallowed, so the location callback never throws.
            try {
                sink.success(event);
            } catch (Throwable ignored) {}
        }
    };

    BaiduLocator(@NonNull Context context, @NonNull EventChannel.EventSink sink) {
        // Only the application context is kept, so the locator does not hold on to the
        // shorter-lived context it was given.
        this.context = context.getApplicationContext();
        this.sink = sink;
    }

    void setSink(EventChannel.EventSink sink) {
        this.sink = sink;
    }

    void start(Map<String, Object> options) throws Exception {
        // Privacy consent is set to true before the client is created, and a failure here is
        // ignored.
        try { LocationClient.setAgreePrivacy(true); } catch (Throwable ignored) {}

        // Only the first start creates the client and registers the listener, so the listener is
        // registered once per client.
        if (client == null) {
            client = new LocationClient(context);
            client.registerLocationListener(listener);
        }

        LocationClientOption option = new LocationClientOption();
        // Matching ignores case, so "BATTERY_SAVING" selects Battery_Saving. Any other value,
        // including a missing mode, selects Hight_Accuracy.
        String mode = asString(options.get("mode"));
        if ("battery_saving".equalsIgnoreCase(mode)) {
            option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        } else if ("device_sensors".equalsIgnoreCase(mode)) {
            option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);
        } else {
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        }
        Boolean needAddress = asBoolean(options.get("needAddress"));
        // The address is requested unless a real Boolean false is given. The string "false" is not
        // a Boolean, so it still yields true.
        option.setIsNeedAddress(needAddress == null ? true : needAddress);
        Integer intervalMs = asInteger(options.get("intervalMs"));
        // Zero, negative or unparsable intervals leave the scan span unset. A Double of 1500.7
        // becomes 1500.
        if (intervalMs != null && intervalMs > 0) {
            option.setScanSpan(intervalMs);
        }
        option.setOpenGps(true);
        option.setCoorType("gcj02");

        // Options are applied on every start, so a second start with new arguments replaces the
        // earlier settings.
        client.setLocOption(option);
        // A start failure reaches the caller, so it can tell that no updates will arrive.
        client.start();
    }

    /**
     * The client and its listener are kept, so a later start resumes with the same client.
     */
    void stop() {
        try {
            if (client != null) client.stop();
        } catch (Throwable ignored) {}
    }

    /**
     * Errors are swallowed. The client is cleared only if unregistering and stopping both return
     * normally.
     */
    void destroy() {
        try {
            if (client != null) {
                client.unRegisterLocationListener(listener);
                client.stop();
                client = null;
            }
        } catch (Throwable ignored) {}
    }

    private static String asString(Object v) { return v == null ? null : String.valueOf(v); }
    /**
     * Accepts an Integer, a Double (truncated, so 2.9 gives 2), a Long (narrowed to int) or a
     * numeric string ("500" gives 500). Anything else yields null.
     */
    private static Integer asInteger(Object v) {
        if (v == null) return null;
        if (v instanceof Integer) return (Integer) v;
        if (v instanceof Double) return ((Double) v).intValue();
        if (v instanceof Long) return ((Long) v).intValue();
        try { return Integer.parseInt(String.valueOf(v)); } catch (Exception e) { return null; }
    }
    /**
     * Only a real Boolean is accepted; every other value, strings included, gives null.
     */
    private static Boolean asBoolean(Object v) { return v instanceof Boolean ? (Boolean) v : null; }
}
