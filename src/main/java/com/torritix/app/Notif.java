/*
 * Helpers shared by reminders, alarms and media controls. channels() creates the three channels on
 * API 26+, and callers run it before each post so the channel exists. open() builds the intent
 * that brings MainActivity forward with an optional "link" extra, base() applies the icon and
 * color, and show() combines them into a high-priority alert. link() turns a site-relative URL
 * into an absolute one against the configured start URL.
 */
package com.torritix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.net.URL;

/** Notification channels and small helpers shared by reminders and push. */
final class Notif {

    /**
     * CH_GENERAL is used by show(), CH_ALARM by ReminderReceiver and CH_BG by MediaControls.
     */
    static final String CH_GENERAL = "w2d_general";
    static final String CH_ALARM = "w2d_alarm";
    static final String CH_BG = "w2d_background";

    static void channels(Context c) {
        // Channels don't exist below API 26; there, show() gets its urgency from setPriority
        // instead.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // High importance general channel for reminders and alerts.
        nm.createNotificationChannel(new NotificationChannel(
                CH_GENERAL, "Reminders and alerts", NotificationManager.IMPORTANCE_HIGH));
        // Silent alarm channel that bypasses Do Not Disturb.
        NotificationChannel al = new NotificationChannel(
                CH_ALARM, "Alarms", NotificationManager.IMPORTANCE_HIGH);
        // No sound is set on this channel, so it stays silent.
        al.setSound(null, null);
        al.setBypassDnd(true);
        nm.createNotificationChannel(al);
        // Quiet low-importance channel for the background controls notification.
        NotificationChannel bg = new NotificationChannel(
                CH_BG, "Running in the background", NotificationManager.IMPORTANCE_LOW);
        bg.setShowBadge(false);
        nm.createNotificationChannel(bg);
    }

    /** A PendingIntent that opens the app, optionally deep-linking a URL. */
    static PendingIntent open(Context c, String url, int req) {
        // SINGLE_TOP lets a MainActivity already on top take the intent instead of stacking a
        // second copy.
        Intent i = new Intent(c, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A null or empty url adds no "link" extra; MediaControls passes "" for a plain open.
        if (url != null && !url.isEmpty()) i.putExtra("link", url);
        // The request code keeps PendingIntents apart; show() passes the notification id, so each
        // notification keeps its own link.
        return PendingIntent.getActivity(c, req, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static NotificationCompat.Builder base(Context c, String channel) {
        // The color is push_color, then color_primary, then the built-in constant.
        return new NotificationCompat.Builder(c, channel)
                .setSmallIcon(R.drawable.ic_notify)
                .setColor(Config.color(c, "push_color", Config.color(c, "color_primary", 0xFF3B5BFD)));
    }

    /**
     * id is both the notification id and the request code, so showing the same id again replaces
     * the earlier notification.
     */
    static void show(Context c, int id, String title, String body, String url) {
        channels(c);
        NotificationCompat.Builder b = base(c, CH_GENERAL)
                .setContentTitle(title).setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(open(c, url, id));
        try { NotificationManagerCompat.from(c).notify(id, b.build()); }
        catch (SecurityException ignored) { /* notification permission missing */ }
    }

    /** Resolve a possibly site-relative url against the configured start url. */
    static String link(Context c, String u) {
        // Anything starting with "http" (https too) is returned as is, and null becomes "".
        if (u == null || u.isEmpty() || u.startsWith("http")) return u == null ? "" : u;
        String base = Config.startUrl(c);
        try { base = new URL(new URL(base), u).toString(); } catch (Exception ignored) {}
        return base;
    }

    private Notif() {}
}
