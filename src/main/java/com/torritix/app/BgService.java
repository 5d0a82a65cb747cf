package com.torritix.app;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/**
 * Foreground service that keeps the app running (bg.start) and runs location tracking in the
 * background. "track_on" says tracking is wanted, "bg_on" that bg.start keeps the service.
 */
public class BgService extends Service {

    private static final int NOTIF = 7701;
    private static BgService running;
    private LocTracker tracker;

    /** A start that Android refuses from the background throws to the caller. */
    static void start(Context c, JSONObject args, boolean track) {
        android.content.SharedPreferences.Editor e = Prefs.p(c).edit();
        if (track) {
            if (args != null) e.putString("track_cfg", args.toString());
            e.putBoolean("track_on", true);
        } else {
            e.putBoolean("bg_on", true);
        }
        e.apply();
        ContextCompat.startForegroundService(c, new Intent(c, BgService.class));
    }

    static boolean isTracking(Context c) { return Prefs.p(c).getBoolean("track_on", false); }

    static void stopTracking(Context c) {
        Prefs.p(c).edit().putBoolean("track_on", false).apply();
        if (running != null) running.update();
    }

    static void stopAll(Context c) {
        Prefs.p(c).edit().putBoolean("track_on", false).putBoolean("bg_on", false).apply();
        c.stopService(new Intent(c, BgService.class));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        running = this;
        boolean track = isTracking(this);
        JSONObject s = LocTracker.settings(this);
        String title = track ? s.optString("title") : "";
        Notif.channels(this);
        Notification n = Notif.base(this, Notif.CH_BG)
                .setContentTitle(title.isEmpty() ? getString(R.string.app_name) : title)
                .setContentText(track ? s.optString("text") : "Running in the background")
                .setOngoing(true)
                .setContentIntent(Notif.open(this, "", NOTIF))
                .build();
        ServiceCompat.startForeground(this, NOTIF, n, track
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        if (track) {
            if (tracker == null) tracker = new LocTracker(this);
            // The tracker ends by itself at the end of working hours: as if loc.stop was called.
            tracker.start(() -> stopTracking(this));
        }
        update();
        return START_STICKY;
    }

    /** Stops the tracker when tracking is no longer wanted, and the service when nothing keeps it. */
    private void update() {
        if (isTracking(this)) return;
        if (tracker != null) tracker.stop();
        if (!Prefs.p(this).getBoolean("bg_on", false)) stopSelf();
    }

    @Override public void onDestroy() {
        if (tracker != null) tracker.shutdown();
        if (running == this) running = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
