package com.torritix.app;

import android.app.Activity;

import org.json.JSONArray;

/** Stand-in for Facebook Login; not available in this build. */
final class FbHelper {

    static void login(Activity a, JSONArray permissions, Features.Reply reply) {
        reply.send(Features.err("Facebook Login is not in this app"));
    }

    static void logout() {}

    private FbHelper() {}
}
