/*
 * Answers every Health Connect action as unavailable: available reports "false", request and read
 * reply with an error, and init does nothing.
 */
package com.torritix.app;

import android.app.Activity;
import android.content.Context;

/** Stand-in for Health Connect; not available in this build. */
final class HealthHelper {

    static void init(Activity a) {}

    static String available(Context c) { return "false"; }

    static void request(Activity a, String types, Features.Reply reply) {
        reply.send(Features.err("Health Connect is not in this app"));
    }

    static void read(Activity a, String type, long from, long to, Features.Reply reply) {
        reply.send(Features.err("Health Connect is not in this app"));
    }

    private HealthHelper() {}
}
