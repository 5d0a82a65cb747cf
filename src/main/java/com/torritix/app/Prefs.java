package com.torritix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.util.UUID;

/** Small persistent store. */
final class Prefs {

    static SharedPreferences p(Context c) {
        return c.getSharedPreferences("w2d", Context.MODE_PRIVATE);
    }

    /** Separate preferences file for page data. */
    static SharedPreferences page(Context c) {
        return c.getSharedPreferences("w2d_page", Context.MODE_PRIVATE);
    }

    /**
     * Generated once on first use, stored in app-private storage. It is a random
     * identifier only — never derived from a serial, IMEI or android_id.
     */
    static String deviceId(Context c) {
        String id = p(c).getString("device", null);
        if (id == null) {
            // 32 hex characters: a UUID's 36 characters without its 4 hyphens.
            id = UUID.randomUUID().toString().replace("-", "");
            p(c).edit().putString("device", id).apply();
        }
        return id;
    }

    static int launches(Context c) {
        // Counts every call; the first call returns 1.
        int n = p(c).getInt("launches", 0) + 1;
        p(c).edit().putInt("launches", n).apply();
        return n;
    }

    static String hash(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] b = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte, 64 characters for SHA-256.
            for (byte x : b) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) { return s; }
    }

    private Prefs() {}
}
