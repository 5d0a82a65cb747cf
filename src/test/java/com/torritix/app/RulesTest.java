/*
 * Tests rules that run without the page: working-hours windows, the start and stop receivers and
 * their alarms, how Scheduler advances repeating entries, the limits of the track log and upload
 * queue, intake of shared files, PIN setup and resolving notification links. Tests that depend on
 * the time of day keep the real clock and shift the default time zone through clockAt instead. The
 * zone captured when the test object is built is restored after each test.
 */
package com.torritix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class RulesTest extends Harness {
    private final TimeZone zone = TimeZone.getDefault();

    @After public void restoreZone() { TimeZone.setDefault(zone); }

    /** Moves the phone's time zone so that it is now hh:mm there; the day, 1 = Monday … 7 = Sunday. */
    private int clockAt(int hh, int mm) {
        // now is milliseconds since midnight UTC.
        long day = 86_400_000L, now = System.currentTimeMillis() % day;
        // Target minus now, wrapped into the range from minus 12 h up to 12 h. Example: now 10:00
        // UTC, target 02:00 gives (2 h − 10 h + 12 h) mod 24 h − 12 h = −8 h, so a UTC−8 zone
        // reads 02:00.
        long offset = Math.floorMod((hh * 60 + mm) * 60_000L - now + day / 2, day) - day / 2;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
        // Calendar counts Sunday as 1 through Saturday as 7; (d + 5) % 7 + 1 maps Sunday 1 to 7
        // and Monday 2 to 1.
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    }

    /**
     * Wraps Monday, 1, back to Sunday, 7.
     */
    private static int dayBefore(int d) { return d == 1 ? 7 : d - 1; }

    @Test public void workingHoursAcrossMidnightBelongToTheDayTheyStart() throws Exception {
        set("loc_auto", "hours");
        set("loc_from", "22:00");
        set("loc_to", "6:00");
        // At 02:00, with the window running from 22:00 to 6:00 across midnight.
        int day = clockAt(2, 0);
        set("loc_days", new JSONArray().put(dayBefore(day)));
        // Listing only yesterday counts, because the window that covers 02:00 started yesterday at
        // 22:00.
        assertTrue(LocTracker.withinHours(app));
        set("loc_days", new JSONArray().put(day));
        // Listing only today does not count, because today's window only opens at 22:00.
        assertFalse(LocTracker.withinHours(app));
        set("loc_days", new JSONArray().put(clockAt(23, 0)));
        assertTrue(LocTracker.withinHours(app));
        // Noon is outside the window whichever day is listed.
        clockAt(12, 0);
        assertFalse(LocTracker.withinHours(app));
    }

    @Test public void workingHoursStartAndStopTracking() throws Exception {
        set("loc_mode", "always");
        set("loc_auto", "hours");
        set("loc_from", "8:00");
        set("loc_to", "18:00");
        set("loc_days", new JSONArray("[1,2,3,4,5,6,7]"));
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        clockAt(9, 0);
        // At 09:00, within 8:00–18:00 on every day, START begins tracking in BgService.
        new LocReceiver().onReceive(app, new Intent(LocReceiver.START));
        assertEquals(BgService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(BgService.isTracking(app));
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        // A STOP that arrives while still within the hours leaves tracking running.
        new LocReceiver().onReceive(app, new Intent(LocReceiver.STOP));
        assertTrue(BgService.isTracking(app));
        clockAt(18, 30);
        // At 18:30, past the end of the window, STOP does end tracking.
        new LocReceiver().onReceive(app, new Intent(LocReceiver.STOP));
        assertFalse(BgService.isTracking(app));
    }

    @Test public void workingHoursAreArmedWhenTheAppOpensOutsideThem() throws Exception {
        set("loc_mode", "fg");
        set("loc_auto", "hours");
        set("loc_from", "7:30");
        set("loc_to", "16:00");
        set("loc_days", new JSONArray("[1,2,3,4,5,6,7]"));
        clockAt(19, 0);
        start();
        // Runs startup work posted with a delay of up to 3 s.
        idle(3000);
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_YEAR, 1);
        // Built in the shifted default zone: tomorrow at 7:30:00.000, which the START alarm must
        // match to the millisecond.
        next.set(Calendar.HOUR_OF_DAY, 7); next.set(Calendar.MINUTE, 30); next.set(Calendar.SECOND, 0); next.set(Calendar.MILLISECOND, 0);
        boolean armed = false;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            armed |= LocReceiver.START.equals(shadowOf(a.operation).getSavedIntent().getAction()) && a.triggerAtTime == next.getTimeInMillis();
        assertTrue(armed);
    }

    @Test public void repeatsCatchUpAndOneShotsAreDropped() throws Exception {
        long now = System.currentTimeMillis(), hour = 3_600_000L;
        JSONObject daily = new JSONObject().put("id", "d").put("at", now - 3 * hour).put("repeat", "daily");
        JSONObject weekly = new JSONObject().put("id", "w").put("at", now - 8 * 24 * hour).put("repeat", "weekly");
        JSONObject once = new JSONObject().put("id", "o").put("at", now - hour);
        // Writes the schedule straight into prefs so each entry already lies in the past.
        Prefs.p(app).edit().putString("sched", new JSONObject().put("d", daily).put("w", weekly).put("o", once).toString()).apply();
        Scheduler.fired(app, daily);
        Scheduler.fired(app, weekly);
        Scheduler.fired(app, once);
        // The daily entry advances by one whole day from its old time: −3 h + 24 h = +21 h.
        assertEquals(now + 21 * hour, Scheduler.get(app, "d").getLong("at"));
        // One week from −8 days is still −1 day, so a second week is added: +6 days.
        assertEquals(now + 6 * 24 * hour, Scheduler.get(app, "w").getLong("at"));
        assertNull(Scheduler.get(app, "o"));
    }

    @Test public void trackHistoryKeepsTheNewest500AndTheQueueIsFirstInFirstOut() throws Exception {
        String pad = new String(new char[400]).replace('\0', 'x');
        // 520 entries, each padded past 400 characters.
        for (int i = 0; i < 520; i++) LocTracker.log(app, new JSONObject().put("n", i).put("pad", pad));
        JSONArray track = new JSONArray(LocTracker.track(app));
        assertEquals(500, track.length());
        // Only the newest 500 are kept, so the oldest one left is n = 20.
        assertEquals(20, track.getJSONObject(0).getInt("n"));
        for (int i = 0; i < 3; i++) LocTracker.queueAdd(app, new JSONObject().put("n", i));
        // Drops the first two queued lines, leaving only the third.
        LocTracker.drop(app, "w2d_locq.jsonl", 2);
        assertEquals("[{\"n\":2}]", LocTracker.lines(app, "w2d_locq.jsonl", 10).toString());
    }

    @Test public void sharedFilesRefuseAppDataAndStopAtTheSizeCap() throws Exception {
        File own = new File(app.getFilesDir(), "w2d_locq.jsonl");
        new FileOutputStream(own).close();
        // A file inside the app's own files dir is refused whether it comes through VIEW or SEND.
        assertEquals(0, SharedFiles.take(app, new Intent(Intent.ACTION_VIEW, Uri.fromFile(own))));
        assertEquals(0, SharedFiles.take(app, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own))));
        File outside = File.createTempFile("shared", ".txt");
        outside.deleteOnExit();
        // A temp file outside app data is accepted.
        assertEquals(1, SharedFiles.take(app, new Intent(Intent.ACTION_VIEW, Uri.fromFile(outside))));

        Uri big = Uri.parse("content://files.example/big"), small = Uri.parse("content://files.example/small");
        // The supplier hands out a fresh 26 MiB stream of zero bytes on each open.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(big, () -> new InputStream() {
            long left = 26L * 1024 * 1024;
            @Override public int read() { return left-- > 0 ? 0 : -1; }
        });
        shadowOf(app.getContentResolver()).registerInputStream(small, new java.io.ByteArrayInputStream(new byte[]{1}));
        ArrayList<Uri> both = new ArrayList<>(java.util.Arrays.asList(big, small));
        // Of the 26 MiB and 1-byte streams, only one file is counted as taken.
        assertEquals(1, SharedFiles.take(app, new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_STREAM, both)));
        File[] kept = new File(app.getCacheDir(), "shared").listFiles();
        assertEquals(1, kept.length);
        // Whatever was kept in the cache's shared dir fits within 25 MiB.
        assertTrue(kept[0].length() <= 25L * 1024 * 1024);
    }

    @Test public void newPinNeedsTwoEqualEntries() throws Exception {
        set("pin_lock", true);
        start();
        ViewGroup root = act.findViewById(R.id.root);
        // split("") yields one digit per tap.
        for (String k : "12345678".split("")) tap(root, k);
        assertTrue(text(root).contains("PINs didn't match. Try again"));
        // After the eight taps the mismatch message shows and no PIN is stored.
        assertNull(Prefs.p(app).getString("pin", null));
        for (String k : "1111".split("")) tap(root, k);
        // The next four taps are taken as a new first entry, and the screen asks for it a second
        // time.
        assertTrue(text(root).contains("Enter the PIN again"));
    }

    @Test public void notificationLinksResolveAgainstTheStartUrl() throws Exception {
        set("start_url", "https://example.com/app/home");
        // A path starting with / resolves from the host root.
        assertEquals("https://example.com/a", Notif.link(app, "/a"));
        // A bare name resolves against the start URL's directory, /app/.
        assertEquals("https://example.com/app/b", Notif.link(app, "b"));
        assertEquals("http://other.org/", Notif.link(app, "http://other.org/"));
        // null gives an empty string rather than a link.
        assertEquals("", Notif.link(app, null));
    }
}
