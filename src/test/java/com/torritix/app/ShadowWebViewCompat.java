package com.torritix.app;

import android.webkit.WebView;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A WebView that can inject scripts at document start and keep an object to chosen origins'
 * frames, which the sandbox's WebView cannot. Keeps the origins and the listener the app hands in.
 */
@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    static Set<String> origins;
    static WebViewCompat.WebMessageListener listener;

    @Implementation
    protected static ScriptHandler addDocumentStartJavaScript(WebView web, String script, Set<String> rules) { return null; }

    @Implementation
    protected static void addWebMessageListener(WebView web, String name, Set<String> rules, WebViewCompat.WebMessageListener l) {
        origins = rules;
        listener = l;
    }

    @Implements(WebViewFeature.class)
    public static class Features {
        @Implementation
        protected static boolean isFeatureSupported(String feature) {
            return !feature.equals(WebViewFeature.ALGORITHMIC_DARKENING) || android.os.Build.VERSION.SDK_INT >= 33;
        }
    }
}
