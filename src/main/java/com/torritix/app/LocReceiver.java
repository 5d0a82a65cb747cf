package com.torritix.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;

/** Fires at the configured working-hours start/end and starts/stops tracking. */
public class LocReceiver extends BroadcastReceiver {
    static final String START = "w2d.loc.START";
    static final String STOP = "w2d.loc.STOP";
    private static final int REQ_START = 7801, REQ_STOP = 7802, NOTIF_START = 7803;

    @Override public void onReceive(Context ctx, Intent intent) {
        String a = intent.getAction();
        if (STOP.equals(a)) {
            // A stop alarm only stops tracking if the hours are really over, so a late or stale
            // alarm cannot cut a running span.
            if (!LocTracker.withinHours(ctx)) BgService.stopTracking(ctx);
        } else if (START.equals(a)) {
            if (LocTracker.withinHours(ctx)) {
                boolean started = false;
                if ("always".equals(LocTracker.mode(ctx)) && LocTracker.hasPermission(ctx)) {
                    try { BgService.start(ctx, null, true); started = true; } catch (Exception e) {
                        // After a failed start, track_on is cleared and the user gets the
                        // notification instead.
                        Prefs.p(ctx).edit().putBoolean("track_on", false).apply();
                    }
                }
                if (!started) {
                    // Could not start in the background: ask the user to start sharing via a
                    // notification that opens the app.
                    Notif.channels(ctx);
                    PendingIntent open = PendingIntent.getActivity(ctx, NOTIF_START,
                            new Intent(ctx, MainActivity.class).setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                    .putExtra("w2d_loc_start", true),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    NotificationCompat.Builder b = Notif.base(ctx, Notif.CH_GENERAL)
                            .setContentTitle("Working hours started")
                            .setContentText("Tap to start sharing your location with " + ctx.getString(R.string.app_name) + ".")
                            .setAutoCancel(true).setContentIntent(open);
                    // Posting can throw SecurityException when notifications are not permitted; it
                    // is dropped.
                    try { NotificationManagerCompat.from(ctx).notify(NOTIF_START, b.build()); } catch (SecurityException ignored) {}
                }
            }
        }
        // The alarms are one-shot, so every delivery schedules the next start and stop.
        arm(ctx); // schedule next transitions
    }

    /** Arm the next start/stop alarms from the current prefs (idempotent). */
    static void arm(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        String mode = LocTracker.mode(ctx);
        boolean on = "hours".equals(Config.str(ctx, "loc_auto"))
                && ("fg".equals(mode) || "always".equals(mode));
        PendingIntent pStart = actionPendingIntent(ctx, START, REQ_START);
        PendingIntent pStop = actionPendingIntent(ctx, STOP, REQ_STOP);
        // Cancel both first, so turning the feature off clears pending alarms; the same action and
        // request code match the earlier PendingIntent.
        am.cancel(pStart);
        am.cancel(pStop);
        if (!on) return;
        // 480 and 1080 minutes give 08:00 and 18:00 when unset.
        long tStart = nextTime(ctx, LocTracker.minutes(Config.str(ctx, "loc_from"), 480), false);
        long tStop = nextTime(ctx, LocTracker.minutes(Config.str(ctx, "loc_to"), 1080), true);
        // A time of 0 means no enabled day was found, so no alarm is set.
        if (tStart > 0) {
            // Prefer an exact alarm that fires while idle; fall back to an inexact window
            // when exact alarms are not allowed.
            try {
                if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                    am.setWindow(AlarmManager.RTC_WAKEUP, tStart, 10 * 60_000L, pStart);
                } else {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, tStart, pStart);
                }
            } catch (SecurityException e) {
                am.setWindow(AlarmManager.RTC_WAKEUP, tStart, 10 * 60_000L, pStart);
            }
        }
        if (tStop > 0) am.setWindow(AlarmManager.RTC_WAKEUP, tStop, 5 * 60_000L, pStop);
    }

    private static PendingIntent actionPendingIntent(Context ctx, String action, int code) {
        Intent i = new Intent(ctx, LocReceiver.class).setAction(action);
        return PendingIntent.getBroadcast(ctx, code, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Next epoch ms for the time-of-day `min` on the first enabled day at-or-after today (a cross-midnight end uses the previous day's flag). */
    private static long nextTime(Context ctx, int min, boolean endApply) {
        Calendar now = Calendar.getInstance();
        int from = LocTracker.minutes(Config.str(ctx, "loc_from"), 480);
        int to = LocTracker.minutes(Config.str(ctx, "loc_to"), 1080);
        // Checking nine days covers a full week plus the overnight case; if no day is enabled it
        // returns 0.
        for (int d = 0; d <= 8; d++) {
            Calendar c = (Calendar) now.clone();
            c.add(Calendar.DAY_OF_YEAR, d);
            c.set(Calendar.HOUR_OF_DAY, min / 60);
            c.set(Calendar.MINUTE, min % 60);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // Times within 30 s of now are skipped, so an alarm firing at its own boundary re-arms
            // for a later day instead of the same instant.
            if (c.getTimeInMillis() <= now.getTimeInMillis() + 30_000) continue;      // not future
            // DAY_OF_WEEK runs Sunday=1..Saturday=7; this shifts it so Monday is 1 and Sunday is
            // 7, e.g. Sunday (1+5)%7+1=7, Monday (2+5)%7+1=1.
            int dayIdx = ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1;                 // Mon=1..Sun=7
            // a cross-midnight span ends on the day after it started, so the previous day's flag applies
            int pick = (endApply && to <= from) ? (dayIdx == 1 ? 7 : dayIdx - 1) : dayIdx;
            if (LocTracker.hasDay(ctx, pick)) return c.getTimeInMillis();
        }
        return 0;
    }
}
