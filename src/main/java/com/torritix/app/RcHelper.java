/*
 * Stub bridge: init() does nothing, and call() answers every method with an error reply, whatever
 * it is given.
 */
package com.torritix.app;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

/** RevenueCat bridge; not available in this build. */
final class RcHelper {

    static void init(Context c) {
    }

    static void call(Activity act, String method, JSONObject p, Features.Reply reply) {
        reply.send(Features.err("RevenueCat is not in this app"));
    }

    private RcHelper() {}
}
