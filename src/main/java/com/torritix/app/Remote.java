/*
 * Fetches the remote config JSON on a worker thread. Mode "off" does nothing, "json" uses the
 * configured URL, and any other mode builds a site URL with the package, OS release and device id.
 * A non-200 status, an error or invalid JSON ends it silently; done is called only on success and
 * on the worker thread.
 */
package com.torritix.app;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Fetches the remote config JSON in the background. */
final class Remote {

    static void fetch(Context c, Done done) {
        final String mode = Config.str(c, "remote_mode");
        if ("off".equals(mode)) return;
        new Thread(() -> {
            try {
                String url;
                if ("json".equals(mode)) {
                    url = Config.str(c, "remote_json_url");
                } else {
                    String site = Config.str(c, "w2d_site");
                    // Without a site, no request is made.
                    if (site.isEmpty()) return;
                    url = site + "/api/app_remote.php?pkg=" + Uri.encode(c.getPackageName())
                            + "&vc=70305&a=" + Uri.encode(Build.VERSION.RELEASE)
                            + "&d=" + Prefs.deviceId(c);
                }
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(8000);
                con.setReadTimeout(8000);
                con.setRequestProperty("Cache-Control", "no-cache");
                // Only 200 counts; redirects and errors end the fetch.
                if (con.getResponseCode() != 200) { con.disconnect(); return; }
                try (InputStream in = con.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096]; int n;
                    while ((n = in.read(buf)) > 0 && out.size() < 200000) out.write(buf, 0, n);
                    done.onResult(new JSONObject(out.toString("UTF-8")));
                }
            } catch (Exception e) { /* remote fetch is best-effort */ }
        }).start();
    }

    interface Done { void onResult(JSONObject j); }

    private Remote() {}
}
