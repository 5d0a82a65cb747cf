/*
 * Keeps reminders and alarms as one JSON object in preferences, keyed by entry id, and arms each
 * entry with AlarmManager as a broadcast to ReminderReceiver. add validates a request, stores the
 * entry and arms it; cancel and get look entries up by id. fired and rearm move the entry forward
 * after it goes off, or after it was missed. arm and cancel both build their PendingIntent through
 * pi, so an entry is matched by its id alone.
 */
package com.torritix.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native reminders/alarms, stored in preferences and armed with the AlarmManager. */
final class Scheduler {

    /**
     * A missing or unparsable stored value yields an empty object, so callers see no entries
     * rather than an exception.
     */
    private static JSONObject all(Context c) {
        try {
            return new JSONObject(Prefs.p(c).getString("sched", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static void save(Context c, JSONObject o) {
        Prefs.p(c).edit().putString("sched", o.toString()).apply();
    }

    // ---- capability checks ----
    static boolean canExact(Context c) {
        // Before API 31, exact alarms need no grant, so they count as allowed.
        if (Build.VERSION.SDK_INT < 31) return true;
        AlarmManager am = c.getSystemService(AlarmManager.class);
        return am != null && am.canScheduleExactAlarms();
    }

    /** kind = "reminder" (exact-if-permitted, notify only) or "alarm"
     *  (alarm clock when exact alarms are allowed). */
    static String add(Context c, JSONObject req, String kind) {
        try {
            String id = req.optString("id", "");
            // Without an id, one is made from "r" and the millisecond clock.
            if (id.isEmpty()) id = "r" + System.currentTimeMillis();
            long at = req.optLong("at", 0);
            // One second of slack: a time 500 ms in the past is accepted, 1500 ms in the past is
            // rejected.
            if (at < System.currentTimeMillis() - 1000)
                return Features.err("\"at\" must be a future time in milliseconds, e.g. Date.now() + 60000");
            JSONObject e = new JSONObject()
                    .put("id", id)
                    .put("kind", kind)
                    .put("at", at)
                    .put("title", req.optString("title", c.getString(R.string.app_name)))
                    .put("text", req.optString("text", ""))
                    .put("url", req.optString("url", ""))
                    .put("repeat", req.optString("repeat", ""));
            JSONObject s = all(c);
            // An existing id is replaced; arming it again reuses the same PendingIntent, which
            // makes AlarmManager drop the earlier alarm.
            s.put(id, e);
            save(c, s);
            arm(c, e);
            // Mirrors the branch arm takes: alarms only need the exact grant, while reminders also
            // need the app's exact_alarm permission.
            boolean exact = "alarm".equals(kind)
                    ? canExact(c)
                    : (Config.hasPermission(c, "exact_alarm") && canExact(c));
            return new JSONObject().put("id", id).put("exact", exact).toString();
        } catch (Exception ex) {
            return Features.err(String.valueOf(ex.getMessage()));
        }
    }

    static PendingIntent pi(Context c, JSONObject e) {
        Intent i = new Intent(c, ReminderReceiver.class)
                .setAction("w2d.REMIND").putExtra("id", e.optString("id"));
        // The request code is the id's hash, so a later pi call for the same id yields a matching
        // PendingIntent, which cancel relies on.
        return PendingIntent.getBroadcast(c, e.optString("id").hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void arm(Context c, JSONObject e) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        long at = e.optLong("at");
        PendingIntent pi = pi(c, e);
        try {
            // An alarm without exact permission falls through the next test too, because it also
            // needs canExact, and ends up inexact.
            if ("alarm".equals(e.optString("kind")) && canExact(c)) {
                // Alarm-clock-class: shows in the system alarm UI
                PendingIntent show = Notif.open(c, "", 7);
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, show), pi);
            } else if (Config.hasPermission(c, "exact_alarm") && canExact(c)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (SecurityException se) {
            // If the platform refuses the exact call, the inexact call is used.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        }
    }

    static void cancel(Context c, String id) {
        JSONObject s = all(c);
        JSONObject e = s.optJSONObject(id);
        // The alarm is cancelled only when the entry exists, but the removal is saved either way.
        if (e != null) ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(pi(c, e));
        s.remove(id);
        save(c, s);
    }

    /**
     * Returns null when no entry has this id.
     */
    static JSONObject get(Context c, String id) { return all(c).optJSONObject(id); }

    /** Drop a one-shot entry, or reschedule a repeating one for its next occurrence. */
    static void fired(Context c, JSONObject e) {
        // An empty repeat marks a one-shot entry, which is simply deleted.
        String rep = e.optString("repeat");
        if (rep.isEmpty()) {
            JSONObject s = all(c);
            s.remove(e.optString("id"));
            save(c, s);
            return;
        }
        // Any non-empty repeat other than "weekly" is daily.
        long step = "weekly".equals(rep) ? 7 * AlarmManager.INTERVAL_DAY : AlarmManager.INTERVAL_DAY;
        long at = e.optLong("at");
        while (at <= System.currentTimeMillis()) at += step; // catch up after delays
        try {
            // The entry object is updated in place, then stored and re-armed with its new time.
            e.put("at", at);
            JSONObject s = all(c);
            s.put(e.optString("id"), e);
            save(c, s);
        } catch (Exception ignore) {}
        arm(c, e);
    }

    static String list(Context c) {
        JSONArray a = new JSONArray();
        JSONObject s = all(c);
        Iterator<String> it = s.keys();
        while (it.hasNext()) a.put(s.optJSONObject(it.next()));
        return a.toString();
    }

    /** Re-arm every stored entry; a missed one-shot is shown as a notification right away. */
    static void rearm(Context c) {
        JSONObject s = all(c);
        Iterator<String> it = s.keys();
        while (it.hasNext()) {
            // fired reads and saves a fresh copy of the store, so the object being iterated here
            // is not changed under the iterator.
            JSONObject e = s.optJSONObject(it.next());
            if (e == null) continue;
            if (e.optLong("at") < System.currentTimeMillis() && e.optString("repeat").isEmpty()) {
                // Missed: notify now instead of silently dropping
                Notif.show(c, e.optString("id").hashCode(),
                        e.optString("title"), e.optString("text"),
                        Notif.link(c, e.optString("url")));
                fired(c, e);
            } else if (e.optLong("at") < System.currentTimeMillis()) {
                fired(c, e);
            } else arm(c, e);
        }
    }

    /**
     * Only static members; no instances.
     */
    private Scheduler() {}
}
