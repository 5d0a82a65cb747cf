package com.torritix.app;

import androidx.appcompat.app.AppCompatActivity;

/** Barcode scanner; not available in this build. */
final class ScannerHelper {

    interface Result { void onCode(String code); }

    ScannerHelper(AppCompatActivity a) {}

    /**
     * Reports a null code at once, meaning no scan result.
     */
    void scan(Result r) { r.onCode(null); }
}
