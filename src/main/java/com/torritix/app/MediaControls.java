/*
 * Keeps one media session and one media-style notification in step with the track the page
 * reports. set() stores the track's JSON, downloads new artwork on a worker thread when its URL
 * changes, and calls post(), which rebuilds the session metadata, playback state and notification
 * from that JSON and the current bitmap. Session callbacks and notification buttons both end in
 * send(), which forwards the action to the static listener. get() creates the single instance on
 * first use, and after release() the next get() builds a fresh one.
 */
package com.torritix.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/**
 * "Controls" — a media session + persistent media notification: lock-screen
 * and notification shade play/pause/skip, album art, and seek.
 */
final class MediaControls {

    /** Deliver transport actions back to the page ("play", "pause", ...). */
    interface Listener { void onAction(String action, long data); }

    /**
     * Static, so it can be set before or apart from the instance; while it is null, incoming
     * actions are dropped.
     */
    static Listener listener;

    private final Context context;
    private final MediaSession session;
    private final BroadcastReceiver receiver;
    /**
     * Starts empty so that a post() before any set() falls back to the default title and the
     * playing state.
     */
    private JSONObject cur = new JSONObject();
    private Bitmap art;
    /**
     * Starts empty, so the first non-empty artwork URL always starts a download.
     */
    private String artUrl = "";

    /**
     * One fixed id, so each post() replaces the same notification and clear() can cancel it.
     */
    private static final int NOTIF = 7702;
    /**
     * Shared by pendingIntent() and the receiver's filter; both must use the same value for the
     * buttons to arrive.
     */
    private static final String ACT = "w2d.MEDIA";
    private static MediaControls instance;

    static MediaControls get(Context c) {
        // The application context is stored, so the singleton holds no reference to the caller's
        // activity.
        if (instance == null) instance = new MediaControls(c.getApplicationContext());
        return instance;
    }

    private MediaControls(Context ctx) {
        context = ctx;
        session = new MediaSession(ctx, "w2d");
        // Only seek carries data (the position in ms); the other actions pass -1.
        session.setCallback(new MediaSession.Callback() {
            public void onPlay() { send("play", -1); }
            public void onPause() { send("pause", -1); }
            public void onSkipToNext() { send("next", -1); }
            public void onSkipToPrevious() { send("previous", -1); }
            public void onStop() { send("stop", -1); }
            public void onSeekTo(long pos) { send("seek", pos); }
        });
        receiver = new BroadcastReceiver() {
            // The extra "a" names the action; a broadcast without it yields null, which send()
            // ignores.
            public void onReceive(Context c, Intent intent) { send(intent.getStringExtra("a"), -1); }
        };
        // Not exported, so only broadcasts from this app arrive; pendingIntent() also pins the
        // package.
        ContextCompat.registerReceiver(ctx, receiver, new IntentFilter(ACT),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void send(String action, long data) {
        if (listener != null && action != null) {
            listener.onAction(action, data);
        }
    }

    /** opt: {title, artist?, album?, artwork?, duration?, position?, playing?} */
    void set(final JSONObject opt) {
        // Replaces the whole state: a field left out of opt falls back to its default in post(),
        // not to the earlier value.
        cur = opt;
        final String artwork = opt.optString("artwork", "");
        // The same URL again keeps the current art; an empty artwork leaves both art and artUrl as
        // they were.
        if (!artwork.isEmpty() && !artwork.equals(artUrl)) {
            artUrl = artwork;
            // The download runs off the main thread. A failure clears the art, and the
            // notification is posted again either way. A download that a newer track's artwork
            // has overtaken leaves the art alone.
            new Thread(() -> {
                try (java.io.InputStream in = new java.net.URL(artwork).openStream()) {
                    Bitmap got = BitmapFactory.decodeStream(in);
                    if (artwork.equals(artUrl)) art = got;
                } catch (Exception e) {
                    if (artwork.equals(artUrl)) art = null;
                }
                post();
            }).start();
        }
        // Posts at once with the current art, so the notification updates before any download
        // ends; the worker posts again later.
        post();
    }

    /**
     * Intents that differ only in extras count as the same PendingIntent, so each button needs its
     * own request code (11 to 15).
     */
    private PendingIntent pendingIntent(String action, int req) {
        return PendingIntent.getBroadcast(context, req,
                new Intent(ACT).setPackage(context.getPackageName()).putExtra("a", action),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Synchronized because it runs on the caller's thread and on the artwork worker thread.
     */
    private synchronized void post() {
        // A missing "playing" field counts as playing.
        boolean playing = cur.optBoolean("playing", true);
        MediaMetadata.Builder md = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, cur.optString("title", context.getString(R.string.app_name)))
                .putString(MediaMetadata.METADATA_KEY_ARTIST, cur.optString("artist", ""))
                .putString(MediaMetadata.METADATA_KEY_ALBUM, cur.optString("album", ""));
        // Duration comes in seconds, e.g. 215.5 gives 215500 ms; a zero or missing value leaves
        // the key unset.
        long dur = (long) (cur.optDouble("duration", 0) * 1000);
        if (dur > 0) md.putLong(MediaMetadata.METADATA_KEY_DURATION, dur);
        if (art != null) md.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
        session.setMetadata(md.build());

        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                | PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY_PAUSE
                | PlaybackState.ACTION_SEEK_TO;
        // Position is also converted from seconds to ms; speed 1 while playing and 0 while paused
        // lets the system advance the position.
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(actions)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        (long) (cur.optDouble("position", 0) * 1000), playing ? 1f : 0f)
                .build());
        session.setActive(true);

        // The channel must exist on API 26+ before a notification is posted to it.
        Notif.channels(context);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, Notif.CH_BG)
                : new Notification.Builder(context);
        b.setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(cur.optString("title", context.getString(R.string.app_name)))
                .setContentText(cur.optString("artist", ""))
                .setContentIntent(Notif.open(context, "", 4))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(playing)
                .setDeleteIntent(pendingIntent("stop", 15));
        if (art != null) b.setLargeIcon(art);
        // There are always exactly three actions (previous, play or pause, next), matching the
        // indices 0, 1, 2 of the compact view.
        b.addAction(new Notification.Action.Builder(Icon.createWithResource(context, android.R.drawable.ic_media_previous),
                "Previous", pendingIntent("previous", 11)).build());
        if (playing) {
            b.addAction(new Notification.Action.Builder(Icon.createWithResource(context, android.R.drawable.ic_media_pause),
                    "Pause", pendingIntent("pause", 12)).build());
        } else {
            b.addAction(new Notification.Action.Builder(Icon.createWithResource(context, android.R.drawable.ic_media_play),
                    "Play", pendingIntent("play", 13)).build());
        }
        b.addAction(new Notification.Action.Builder(Icon.createWithResource(context, android.R.drawable.ic_media_next),
                "Next", pendingIntent("next", 14)).build());
        b.setStyle(new Notification.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2));
        // Any failure to post is swallowed, so set() never throws from here.
        try {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(NOTIF, b.build());
        } catch (Exception ignored) {}
    }

    /**
     * The session and receiver stay alive, so a later set() can make the session active and post
     * again.
     */
    void clear() {
        session.setActive(false);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIF);
    }

    static void release() {
        if (instance == null) return;
        instance.clear();
        // An error from unregistering is ignored so that the session is still released and the
        // instance reset.
        try { instance.context.unregisterReceiver(instance.receiver); } catch (Exception ignored) {}
        instance.session.release();
        instance = null;
    }
}
