/*
 * Tests the plug-in's own method channel and global event channel through helpers inherited from
 * MapHarness. It covers SDK initialization with and without privacy consent, privacy agreement
 * gating LocationClient construction, location start and stop feeding fixes to global listeners,
 * and error and not-implemented replies.
 */
package baidumap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.baidu.location.LocationClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

public class BaiduMapPluginTest extends MapHarness {

    @Test
    public void initializeWithConsentLetsMapsBeMade() {
        assertEquals(Map.of("ok", true), call(PLUGIN, "sdk#initialize", "{\"agreePrivacy\": true}"));

        // A map view can be built only after a successful initialize, as the next test shows.
        assertEquals(400, mapView(400, 300, null).getWidth());
    }

    @Test
    public void initializeWithoutConsentIsAnErrorAndNoMapCanBeMade() {
        call(PLUGIN, "sdk#initialize", "{\"agreePrivacy\": true}");

        // Only a boolean true counts as consent; the string "true" gets this error reply.
        assertEquals("error: privacy consent is required before initialize",
                call(PLUGIN, "sdk#initialize", "{\"agreePrivacy\": \"true\"}"));

        // The rejected call also withdraws the consent that the earlier successful call had given.
        assertThrows(IllegalStateException.class, () -> mapView(400, 300, null));
    }

    @Test
    public void setAgreeCountsOnlyBooleanTrue() throws Exception {
        ok(PLUGIN, "privacy#setAgree", "{\"agree\": true}");
        // Construction succeeds only while agreement stands. A later agree of 1, a number, makes
        // it throw.
        new LocationClient(RuntimeEnvironment.getApplication());

        ok(PLUGIN, "privacy#setAgree", "{\"agree\": 1}");
        assertThrows(IllegalStateException.class, () -> new LocationClient(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void locationFixesReachTheGlobalListenerUntilStopped() {
        List<Map<String, Object>> events = listen(GLOBAL_EVENTS);
        ok(PLUGIN, "location#start", "{\"mode\": \"battery_saving\", \"needAddress\": false, \"intervalMs\": 1000}");

        fix(31.2, 121.5);

        assertEquals(1, events.size());
        assertEquals("location#update", events.get(0).get("type"));
        Map<String, Object> fix = payload(events.get(0));
        assertEquals(31.2, fix.get("latitude"));
        assertEquals(121.5, fix.get("longitude"));
        assertEquals(5.0, fix.get("accuracy"));
        assertEquals(90.0, fix.get("bearing"));
        // The test expects time as a local "yyyy-MM-dd HH:mm:ss" string.
        assertTrue(((String) fix.get("time")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        ok(PLUGIN, "location#stop", null);
        fix(31.3, 121.6);
        // After location#stop, a further fix adds no event.
        assertEquals(1, events.size());
    }

    @Test
    public void listenerAfterStartGetsTheRunningLocatorsFixes() {
        ok(PLUGIN, "location#start", "{}");
        fix(31.2, 121.5);

        // A listener added later gets only fixes that arrive after it subscribes, never earlier
        // ones.
        List<Map<String, Object>> events = listen(GLOBAL_EVENTS);
        fix(31.3, 121.6);

        assertEquals(1, events.size());
        assertEquals(31.3, payload(events.get(0)).get("latitude"));
    }

    @Test
    public void locationStartThatFailsIsAnError() {
        // Starting with null arguments is expected to give an error reply, whose text starts with
        // "error".
        assertTrue(((String) call(PLUGIN, "location#start", null)).startsWith("error"));
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        assertEquals("notImplemented", call(PLUGIN, "map#getMapType", null));
    }
}
