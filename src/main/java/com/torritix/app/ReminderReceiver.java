/*
 * Handles two kinds of broadcast. Boot completion re-arms all stored entries; any other broadcast
 * carries an "id", and the entry is looked up with Scheduler.get. An alarm posts an ongoing
 * notification on the alarm channel with a full-screen intent and also tries to start
 * AlarmActivity directly; anything else is a plain notification through Notif.show.
 * Scheduler.fired is called after either kind.
 */
package com.torritix.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

/**
 * Fires when an alarm/reminder elapses. Reminders show a notification; alarms
 * show an ongoing notification with a full-screen intent launching AlarmActivity.
 */
public class ReminderReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context c, Intent intent) {
        // After a reboot every stored entry is armed again.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) { Scheduler.rearm(c); return; }
        String id = intent.getStringExtra("id");
        JSONObject obj = id == null ? null : Scheduler.get(c, id);
        if (obj == null) return; // no such reminder

        String title = obj.optString("title");
        String text = obj.optString("text");
        // A missing or empty url stays ""; a relative one is resolved against the start URL.
        String link = Notif.link(c, obj.optString("url"));
        boolean alarm = "alarm".equals(obj.optString("kind"));

        if (alarm) {
            Notif.channels(c);
            Intent ring = new Intent(c, AlarmActivity.class)
                    .putExtra("title", title).putExtra("text", text).putExtra("link", link)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            // The request code comes from the id, so different alarms keep separate
            // PendingIntents.
            PendingIntent fs = PendingIntent.getActivity(c, id.hashCode(), ring,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder b = Notif.base(c, Notif.CH_ALARM)
                    .setContentTitle("⏰ " + title)
                    .setContentText(text.isEmpty() ? "Tap to stop the alarm" : text)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setPriority(NotificationCompat.PRIORITY_MAX).setOngoing(true)
                    .setFullScreenIntent(fs, true).setContentIntent(fs);
            // A fixed id, so a new alarm replaces the one already shown.
            try { NotificationManagerCompat.from(c).notify(7700, b.build()); }
            catch (SecurityException ignored) {}
            try { c.startActivity(ring); } catch (Exception ignored) {} // background-start may block
        } else {
            Notif.show(c, id.hashCode(), title, text, link);
        }
        // Runs for both kinds, even when posting the notification failed.
        Scheduler.fired(c, obj);
    }
}
