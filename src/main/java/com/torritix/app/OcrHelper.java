package com.torritix.app;

import android.graphics.Bitmap;

/** Text recognition; not available in this build. */
final class OcrHelper {

    /**
     * Always replies with an error, so the caller still gets its one reply.
     */
    static void recognize(Bitmap bmp, Features.Reply reply) {
        reply.send(Features.err("Text recognition is not in this app"));
    }

    private OcrHelper() {}
}
