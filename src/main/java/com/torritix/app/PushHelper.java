package com.torritix.app;

import android.app.Application;

/** Push hooks; no push provider in this build. */
public final class PushHelper {

    /**
     * Stays as declared; init and requestPermission do nothing.
     */
    static volatile String pendingLink;

    public static void init(Application app, String defaultChannel) {
    }

    public static void requestPermission() {
    }

    private PushHelper() {}
}
