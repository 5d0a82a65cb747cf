/*
 * Collects signs of root into a JSON answer: su binaries at known paths, "test-keys" in the build
 * tags, and installed root-manager packages. rooted is true exactly when at least one sign was
 * found.
 */
package com.torritix.app;

import android.content.Context;
import android.os.Build;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/** Signs that the phone is rooted or modified. */
final class RootCheck {

    private static final String[] SU_PATHS = {
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/su",
        "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
        "/data/local/xbin/su", "/su/bin/su", "/vendor/bin/su",
    };
    private static final String[] ROOT_APPS = {
        "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su",
        "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su",
        "com.kingroot.kinguser", "com.kingo.root",
    };

    /** {"rooted": bool, "signs": ["su:/path", "test-keys", "app:package", …]} */
    static JSONObject check(Context c) {
        JSONArray signs = new JSONArray();
        // Each existing path adds its own "su:" sign, so several can appear.
        for (String p : SU_PATHS) if (new File(p).exists()) signs.put("su:" + p);
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) signs.put("test-keys");
        for (String p : ROOT_APPS) {
            try {
                // getPackageInfo throws when the package is absent, so only installed packages
                // reach the put.
                c.getPackageManager().getPackageInfo(p, 0);
                signs.put("app:" + p);
            } catch (Exception ignored) {}
        }
        JSONObject out = new JSONObject();
        // rooted follows from the sign count: a single "test-keys" sign gives true.
        try { out.put("rooted", signs.length() > 0).put("signs", signs); } catch (Exception ignored) {}
        return out;
    }

    /**
     * Runs the full check each time.
     */
    static boolean rooted(Context c) { return check(c).optBoolean("rooted"); }

    private RootCheck() {}
}
