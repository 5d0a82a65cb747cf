/*
 * Copies files handed over by share or view intents into a shared folder in the cache and gives
 * them back later as base64 data URLs. take gathers the URIs from the intent and refuses file URIs
 * that resolve into the app's own data folders. It then replaces any earlier share and copies the
 * streams under a total size cap. The metadata for each copied file goes into the shared_meta
 * preference. list reads that metadata back to rebuild names, types and contents, and clear
 * removes both the files and the metadata.
 */
package com.torritix.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Files received through share or open intents, copied into the app cache. */
final class SharedFiles {

    /**
     * The cap is 26,214,400 bytes, summed across all files of one share.
     */
    private static final long MAX_TOTAL = 25L * 1024 * 1024; // 25 MB cap

    private static File dir(Context c) {
        File d = new File(c.getCacheDir(), "shared");
        // mkdirs result is ignored; an existing folder is fine.
        d.mkdirs();
        return d;
    }

    /** True when a file:// URI points into this app's own data folders. */
    private static boolean inAppData(Context c, Uri u) {
        String p = u.getPath();
        // A URI with no path is treated as inside, so it is refused.
        if (p == null) return true;
        try {
            // The canonical form resolves ".." segments and symbolic links before the prefix
            // comparison.
            String f = new File(p).getCanonicalPath();
            List<String> roots = new ArrayList<>();
            roots.add(c.getApplicationInfo().dataDir);
            if (Build.VERSION.SDK_INT >= 24) roots.add(c.getApplicationInfo().deviceProtectedDataDir);
            for (String r : roots) {
                if (r == null) continue;
                String d = new File(r).getCanonicalPath();
                // Appending the separator stops a sibling such as "/d/app2" from matching the root
                // "/d/app".
                if (f.equals(d) || f.startsWith(d + File.separator)) return true;
            }
            return false;
        } catch (IOException e) {
            // If a path cannot be resolved, it is treated as inside and refused.
            return true;
        }
    }

    /** Returns number of files captured, 0 if none. */
    static int take(Context c, Intent intent) {
        List<Uri> uris = new ArrayList<>();
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) uris.add(u);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> us = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (us != null) uris.addAll(us);
        } else if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null
                && "content".equals(intent.getData().getScheme())) {
            uris.add(intent.getData());
        } else if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null
                && "file".equals(intent.getData().getScheme())
                && !inAppData(c, intent.getData())) {
            uris.add(intent.getData());
        }
        // A shared stream into this app's own data is refused the same way as an opened file.
        uris.removeIf(u -> "file".equals(u.getScheme()) && inAppData(c, u));
        if (uris.isEmpty()) return 0;

        // Runs only once at least one URI remains, so an intent with nothing usable keeps the
        // previous share.
        clear(c); // a fresh share replaces the previous one
        JSONArray meta = new JSONArray();
        ContentResolver cr = c.getContentResolver();
        long total = 0;
        for (Uri u : uris) {
            String mime = cr.getType(u) != null ? cr.getType(u) : "application/octet-stream";
            String name = "file";
            try (Cursor cur = cr.query(u, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cur != null && cur.moveToFirst() && cur.getString(0) != null) name = cur.getString(0);
            } catch (Exception ex) {
                // Display name lookup failed: fall back to the URI's last segment
                name = "file";
                if (u.getLastPathSegment() != null) name = u.getLastPathSegment();
            }
            // The index prefix keeps two files with the same display name apart; the name is
            // sanitized as well, so "my photo (1).jpg" is stored as "0_my_photo__1_.jpg".
            File out = new File(dir(c), meta.length() + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_"));
            long size = 0;
            try (InputStream in = cr.openInputStream(u); OutputStream os = new FileOutputStream(out)) {
                // A stream that cannot be opened is skipped and gets no metadata entry.
                if (in == null) continue;
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) {
                    size += n;
                    total += n;
                    // The chunk that crosses the cap is not written: with 10,000 bytes of room
                    // left, a full 16,384-byte read is dropped.
                    if (total > MAX_TOTAL) break;
                    os.write(buf, 0, n);
                }
                // Also recorded when the cap was hit; copying stops after this file
                meta.put(new JSONObject().put("name", name).put("type", mime)
                        .put("size", size).put("path", out.getName()));
            } catch (Exception ignore) {}
            // Once the cap is passed, later URIs are not copied at all.
            if (total > MAX_TOTAL) break;
        }
        Prefs.p(c).edit().putString("shared_meta", meta.toString()).apply();
        // The count of recorded entries, which may be lower than the number of URIs.
        return meta.length();
    }

    /** JSON array: [{name,type,size,dataUrl}] – dataUrl = data:mime;base64,… */
    static String list(Context c) {
        try {
            JSONArray meta = new JSONArray(Prefs.p(c).getString("shared_meta", "[]"));
            JSONArray out = new JSONArray();
            for (int i = 0; i < meta.length(); i++) {
                JSONObject m = meta.getJSONObject(i);
                File f = new File(dir(c), m.optString("path"));
                // Entries whose cached file is gone are left out.
                if (!f.exists()) continue;
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                try (FileInputStream is = new FileInputStream(f)) {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                }
                // The whole file is held in memory, and base64 grows it by a third: 3 MB becomes a
                // 4 MB string.
                String b64 = Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
                out.put(new JSONObject()
                        .put("name", m.optString("name"))
                        .put("type", m.optString("type"))
                        .put("size", m.optLong("size"))
                        .put("dataUrl", "data:" + m.optString("type") + ";base64," + b64));
            }
            return out.toString();
        } catch (Exception e) {
            // Any failure discards the entries built so far and returns an empty array.
            return "[]";
        }
    }

    static void clear(Context c) {
        File[] fs = dir(c).listFiles();
        // Deletes every file in the folder, not only the ones listed in the metadata.
        if (fs != null) for (File f : fs) f.delete();
        Prefs.p(c).edit().remove("shared_meta").apply();
    }

    private SharedFiles() {}
}
