package com.torritix.app;

import android.content.Context;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** The app's settings: assets/w2d_config.json, read once and kept. */
final class Config {

    private static JSONObject settings;
    private static Context loadedFor;

    /** The whole settings object; the same one on every call while the app runs. */
    static synchronized JSONObject get(Context c) {
        Context app = c.getApplicationContext();
        if (settings == null || loadedFor != app) {
            loadedFor = app;
            try (InputStream in = app.getAssets().open("w2d_config.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                settings = new JSONObject(out.toString("UTF-8"));
            } catch (Exception e) { settings = new JSONObject(); }
        }
        return settings;
    }

    static String str(Context c, String key) { return get(c).optString(key, ""); }

    static boolean bool(Context c, String key) { return get(c).optBoolean(key, false); }

    static int num(Context c, String key, int def) { return get(c).optInt(key, def); }

    /** "#RRGGBB" or "#AARRGGBB"; def when absent or unreadable. */
    static int color(Context c, String key, int def) {
        try { return Color.parseColor(str(c, key)); } catch (Exception e) { return def; }
    }

    static JSONArray arr(Context c, String key) {
        JSONArray a = get(c).optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    static JSONObject obj(Context c, String key) {
        JSONObject o = get(c).optJSONObject(key);
        return o == null ? new JSONObject() : o;
    }

    /** Whether the "permissions" list switches on this capability. */
    static boolean hasPermission(Context c, String key) {
        JSONArray p = arr(c, "permissions");
        for (int i = 0; i < p.length(); i++) if (key.equals(p.optString(i))) return true;
        return false;
    }

    /** The site ships inside the app, in assets/www. */
    static boolean bundled(Context c) { return "bundled".equals(str(c, "source_type")); }

    static String startUrl(Context c) {
        return bundled(c) ? "https://appassets.androidplatform.net/www/index.html" : str(c, "start_url");
    }

    private Config() {}
}
