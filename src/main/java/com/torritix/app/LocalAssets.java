/*
 * Serves pages on the WebViewAssetLoader default domain under /www/ from the app's assets: handles
 * decides whether a URI is such a page, and serve answers it.
 */
package com.torritix.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader;

/** The bundled site, https://appassets.androidplatform.net/www/… served from assets/www. */
final class LocalAssets {

    static boolean handles(Uri u) {
        // Matches only https on the loader's default domain with a path under /www/; a null Uri
        // gives false.
        return u != null && "https".equals(u.getScheme())
                && WebViewAssetLoader.DEFAULT_DOMAIN.equals(u.getHost())
                && u.getPath() != null && u.getPath().startsWith("/www/");
    }

    static WebResourceResponse serve(Context c, Uri u) {
        // A new loader is built on each call; with assets mounted at "/", /www/index.html maps to
        // assets/www/index.html.
        return new WebViewAssetLoader.Builder()
                .addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(c))
                .build().shouldInterceptRequest(u);
    }

    private LocalAssets() {}
}
