package com.torritix.app;

import android.content.Context;

import org.json.JSONObject;

/** Background page tasks are not supported in this app. */
final class TaskHelper {
    static String schedule(Context c, JSONObject req) {
        // Always reports an error, so callers get the usual error shape.
        return Features.err("Background page tasks are not in this app");
    }
    /**
     * Does nothing, so cancelling needs no check.
     */
    static void cancel(Context c, String name) {}
    private TaskHelper() {}
}
