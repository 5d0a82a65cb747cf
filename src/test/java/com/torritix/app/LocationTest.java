/*
 * Robolectric tests that drive geofencing, the background service and location tracking through
 * the page bridge that Harness provides, then check what the app produced: notifications, started
 * or stopped services, JavaScript sent to the page and HTTP posts. Each test writes its settings
 * and grants permissions before starting the activity. The tracking test runs a local HTTP server
 * that records request bodies, or answers 503 without recording while a flag is set. This lets it
 * check that a fix sent while the server is down is queued and delivered later.
 */
package com.torritix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class LocationTest extends Harness {

    /**
     * A GPS fix at the given latitude with fixed longitude 4.3 and 5 m accuracy, stamped with the
     * current wall-clock time and elapsed realtime.
     */
    private static Location fix(double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(4.3);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /**
     * Polls up to 500 times, sleeping 10 ms and running due main-thread work each round, so work
     * on other threads such as the HTTP posts gets about five seconds; the final assert fails if
     * the condition still doesn't hold.
     */
    private void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The notification posted under this id, read from the shadow NotificationManager, or null if
     * there is none.
     */
    private Notification note(int id) { return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id); }

    @Test public void geofencesAddListRemoveAndNotifyOnEntering() throws Exception {
        set("geofence", true);
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        // An add with an explicit id answers with that same id.
        assertEquals("{\"id\":\"home\"}",
                call("geo.add", "{\"id\":\"home\",\"lat\":52.1,\"lng\":4.3,\"radius\":150,\"title\":\"Home\",\"url\":\"/welcome\"}"));
        // Without an id, the answer carries one chosen by the app; it is kept so this fence can be
        // removed below.
        String other = new JSONObject(call("geo.add", "{\"lat\":52.2,\"lng\":4.4,\"radius\":80}")).getString("id");
        assertEquals(2, new JSONArray(call("geo.list", "{}")).length());
        // Leaving out lat yields an error object instead of an id.
        assertTrue(call("geo.add", "{\"lng\":4.4,\"radius\":80}").startsWith("{\"error\""));
        assertEquals("true", call("geo.remove", "{\"id\":\"" + other + "\"}"));
        JSONArray left = new JSONArray(call("geo.list", "{}"));
        assertEquals(1, left.length());
        assertEquals("home", left.getJSONObject(0).getString("id"));
        // Calls the receiver directly with the proximity-entering extra. The resulting
        // notification is looked up under the hash of "geo" plus the fence id.
        new GeoHelper().onReceive(app, new Intent(app, GeoHelper.class).putExtra("id", "home")
                .putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        Notification n = note("geohome".hashCode());
        assertEquals("Home", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("https://example.com/welcome", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("link"));
    }

    @Test public void backgroundServiceStartsAndStops() throws Exception {
        set("bg_service", true);
        start();
        assertEquals("true", call("bg.start", "{}"));
        // Robolectric records the start request without running the service, so the service is
        // built by hand from the recorded intent.
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(BgService.class.getName(), svc.getComponent().getClassName());
        BgService s = Robolectric.buildService(BgService.class, svc).create().startCommand(0, 1).get();
        assertEquals("Running in the background",
                shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        assertFalse(shadowOf(s).isStoppedBySelf());
        assertEquals("true", call("bg.stop", "{}"));
        assertEquals(BgService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void trackingInTheBackgroundReportsPostsAndQueuesFixes() throws Exception {
        List<String> posted = new CopyOnWriteArrayList<>();
        AtomicBoolean down = new AtomicBoolean();
        // Port 0 lets the system pick a free port, which is read back for loc_url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/loc", x -> {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            x.getRequestBody().transferTo(b);
            if (!down.get()) posted.add(b.toString("UTF-8"));
            // While down, the body is dropped and 503 is sent; -1 means the response has no body.
            x.sendResponseHeaders(down.get() ? 503 : 200, -1);
            x.close();
        });
        server.start();
        try {
            set("loc_mode", "fg");
            set("loc_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/loc");
            set("loc_offline", true);
            set("loc_title", "Sharing location");
            grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            start();
            assertEquals("true", call("loc.start", "{}"));
            assertEquals("true", call("loc.status", "{}"));
            ServiceController<BgService> sc = Robolectric.buildService(BgService.class, shadowOf(app).getNextStartedService())
                    .create().startCommand(0, 1);
            assertEquals("Sharing location",
                    shadowOf(sc.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
            LocationManager lm = app.getSystemService(LocationManager.class);

            shadowOf(lm).simulateLocation(fix(52.1));
            idle(0);
            // The fix reaches the page as a w2dlocation event right after the main looper runs.
            assertTrue(lastJs().contains("W2D._event(\"w2dlocation\",{\"lat\":52.1"));
            // The post is made off the main thread, so the test waits for it instead of asserting
            // at once.
            await(() -> posted.size() == 1);

            down.set(true);
            // Moves the main looper clock 31 s on before the next fix.
            idle(31_000);
            shadowOf(lm).simulateLocation(fix(52.2));
            // With loc_offline set and the server failing, the fix ends up in the waiting queue.
            await(() -> LocTracker.waiting(app) == 1);
            assertEquals(1, new JSONObject(call("loc.info", "{}")).getInt("waiting"));

            down.set(false);
            idle(31_000);
            shadowOf(lm).simulateLocation(fix(52.3));
            // Three posts mean fixes 52.1, 52.2 and 52.3; the queued 52.2 may be sent before or
            // after 52.3, so either position is accepted.
            await(() -> posted.size() == 3);
            assertTrue(posted.get(1).contains("\"lat\":52.2") || posted.get(2).contains("\"lat\":52.2"));
            assertEquals(0, LocTracker.waiting(app));
            // The history holds all three fixes, including the one that first failed to post.
            assertEquals(3, new JSONArray(call("loc.track", "{}")).length());

            assertEquals("true", call("loc.stop", "{}"));
            assertEquals("false", call("loc.status", "{}"));
            assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        } finally { server.stop(0); }
    }

    @Test public void oneFixUserAndSettings() throws Exception {
        set("loc_mode", "app");
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        // The user and extra set here are attached to the fixes reported afterwards.
        assertEquals("true", call("loc.user", "{\"user\":\"ana\",\"extra\":{\"team\":7}}"));
        // Sent without waiting, because its answer only comes once a fix arrives.
        send("loc.get", "{}", "g");
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(51.5));
        idle(0);
        assertTrue(lastJs().contains("\"lat\":51.5"));
        assertTrue(lastJs().contains("\"user\":\"ana\",\"extra\":{\"team\":7}"));
        // Only fine and coarse location are granted, with no background permission, so the grant
        // reads as while-using.
        assertEquals("while-using", new JSONObject(call("loc.info", "{}")).getString("permission"));
        assertTrue(call("loc.always", "{}").contains("not set to All the time"));
        assertEquals("true", call("loc.settings", "{}"));
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
        set("loc_mode", "off");
        // Settings read from Config take effect without a restart: in mode off, loc.get answers
        // with a message containing "Never".
        assertTrue(call("loc.get", "{}").contains("Never"));
    }
}
