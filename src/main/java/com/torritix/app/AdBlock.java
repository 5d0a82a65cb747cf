package com.torritix.app;

import java.util.Locale;

/** Known ad and tracking hosts, whose sub-requests get an empty answer. */
final class AdBlock {

    private static final String[] HOSTS = {
        "doubleclick.net", "googlesyndication.com", "googleadservices.com", "google-analytics.com",
        "googletagmanager.com", "googletagservices.com", "adservice.google.com", "amazon-adsystem.com",
        "adnxs.com", "criteo.com", "taboola.com", "outbrain.com", "scorecardresearch.com",
        "moatads.com", "adcolony.com", "applovin.com", "unityads.unity3d.com", "pubmatic.com",
    };

    /** The host or one of its parent domains is on the list; false for null. */
    static boolean blocked(String host) {
        if (host == null) return false;
        String h = host.toLowerCase(Locale.ROOT);
        for (String ad : HOSTS) if (h.equals(ad) || h.endsWith("." + ad)) return true;
        return false;
    }

    private AdBlock() {}
}
