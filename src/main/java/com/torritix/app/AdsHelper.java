package com.torritix.app;

import android.app.Activity;
import android.widget.FrameLayout;

import org.json.JSONObject;

/** Stand-in for the ad network; not available in this build, so no ad ever shows. */
final class AdsHelper {

    static void init(Activity a, FrameLayout slot, JSONObject config) {}

    static void showOpen(Activity a, boolean firstLaunch) {}

    static void onPageLoaded(Activity a) {}

    static void setEnabled(boolean on) {}

    static void destroy() {}

    static boolean rewardedReady() { return false; }

    static void showRewarded(Activity a, Features.Reply reply) {
        reply.send(Features.err("Ads are not in this app"));
    }

    private AdsHelper() {}
}
