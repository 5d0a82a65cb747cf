/*
 * Keeps geofences as one JSON object in the "geo" preference, keyed by fence id, and arms each one
 * with LocationManager.addProximityAlert through a broadcast back to this receiver. add checks and
 * arms a fence before storing it, remove disarms it and drops the entry, and list returns the
 * stored fences. On an entering event, onReceive looks up the stored fence and posts its
 * notification.
 */
package com.torritix.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Geofences, stored in preferences (as Scheduler stores reminders) and armed with the platform's
 * proximity alerts. As a receiver it posts the notification when a fence is entered.
 */
public class GeoHelper extends BroadcastReceiver {

    /**
     * Unreadable stored JSON counts as no fences instead of failing the caller.
     */
    private static JSONObject all(Context c) {
        try {
            return new JSONObject(Prefs.p(c).getString("geo", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static void save(Context c, JSONObject o) {
        Prefs.p(c).edit().putString("geo", o.toString()).apply();
    }

    /**
     * The request code is the id's hash, so add and remove for one id build matching pending
     * intents, and FLAG_UPDATE_CURRENT replaces an earlier intent's extras.
     */
    private static PendingIntent pi(Context c, String id) {
        Intent i = new Intent(c, GeoHelper.class).setAction("w2d.GEO").putExtra("id", id);
        // Mutable: the system adds KEY_PROXIMITY_ENTERING to it.
        return PendingIntent.getBroadcast(c, id.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /** args: id?, lat, lng, radius (metres), title?, text?, url?; replies {"id": …}. */
    static void add(Context c, JSONObject args, Features.Reply reply) {
        // optDouble gives NaN for a missing key, and NaN fails every comparison, so a missing
        // value is refused: with no radius, !(NaN > 0) is true.
        double lat = args.optDouble("lat"), lng = args.optDouble("lng"), radius = args.optDouble("radius");
        if (!(lat >= -90 && lat <= 90) || !(lng >= -180 && lng <= 180) || !(radius > 0)) {
            reply.send(Features.err("lat, lng and radius (metres) are needed"));
            return;
        }
        try {
            String id = args.optString("id", "");
            // Without an id, a time-based one is made; reusing an existing id overwrites that
            // fence.
            if (id.isEmpty()) id = "g" + System.currentTimeMillis();
            JSONObject f = new JSONObject()
                    .put("id", id).put("lat", lat).put("lng", lng).put("radius", radius)
                    .put("title", args.optString("title", c.getString(R.string.app_name)))
                    .put("text", args.optString("text", ""))
                    .put("url", args.optString("url", ""));
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            // Expiration -1 keeps the alert until it is removed. The alert is armed before saving,
            // so a throw here stores nothing and replies with an error.
            lm.addProximityAlert(lat, lng, (float) radius, -1, pi(c, id));
            JSONObject s = all(c);
            s.put(id, f);
            save(c, s);
            reply.send(new JSONObject().put("id", id).toString());
        } catch (Exception e) {
            reply.send(Features.err(String.valueOf(e.getMessage())));
        }
    }

    static void remove(Context c, String id, Features.Reply reply) {
        // A failure to disarm is ignored, and the reply is "true" even for an unknown id.
        try {
            ((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).removeProximityAlert(pi(c, id));
        } catch (Exception ignored) {}
        JSONObject s = all(c);
        s.remove(id);
        save(c, s);
        reply.send("true");
    }

    static String list(Context c) {
        JSONArray a = new JSONArray();
        JSONObject s = all(c);
        Iterator<String> it = s.keys();
        while (it.hasNext()) a.put(s.optJSONObject(it.next()));
        return a.toString();
    }

    @Override public void onReceive(Context c, Intent intent) {
        // Exit events also arrive here and are dropped.
        if (!intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)) return;
        // A missing id extra becomes the string "null", which finds no fence unless one is stored
        // under that id.
        JSONObject f = all(c).optJSONObject(String.valueOf(intent.getStringExtra("id")));
        if (f == null) return;
        // The notification id hashes "geo" plus the fence id.
        Notif.show(c, ("geo" + f.optString("id")).hashCode(), f.optString("title"), f.optString("text"),
                Notif.link(c, f.optString("url")));
    }
}
