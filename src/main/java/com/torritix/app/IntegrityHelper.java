package com.torritix.app;

import android.content.Context;

import java.util.function.Consumer;

/** Stand-in for Play Integrity; not available in this build, so there is never a token. */
final class IntegrityHelper {

    static void token(Context c, String nonce, String project, Consumer<String> done) {
        done.accept(null);
    }

    private IntegrityHelper() {}
}
