package com.torritix.app;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

/**
 * Stand-in for Play Billing; not available in this build. It answers unpaid: no products,
 * nothing owned, and every purchase or restore ends in an error.
 */
final class BillingHelper {

    private static final BillingHelper INSTANCE = new BillingHelper();

    static void init(Context c) {}

    static BillingHelper get(Context c) { return INSTANCE; }

    void call(Activity act, String action, JSONObject args, Features.Reply reply) {
        switch (action) {
            case "iap.products":
            case "iap.owned":
                reply.send("[]");
                return;
            case "iap.premium":
                reply.send(Prefs.p(act).getBoolean("premium", false) ? "true" : "false");
                return;
            default:
                reply.send(Features.err("In-app purchases are not in this app"));
        }
    }

    private BillingHelper() {}
}
