/*
 * Opens the configured tawk_url in a full-screen WebView with JavaScript and DOM storage on, so
 * the chat widget can run and keep its state.
 */
package com.torritix.app;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

/** Live chat: the tawk_url page in its own WebView. */
public class ChatActivity extends AppCompatActivity {

    private WebView web;

    @Override protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_W2D);
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to a browser.
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        web.loadUrl(Config.str(this, "tawk_url"));
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Back first walks the chat's own history, and closes the screen only when there is
            // none.
            @Override public void handleOnBackPressed() {
                if (web.canGoBack()) web.goBack(); else finish();
            }
        });
    }

    @Override protected void onDestroy() { web.destroy(); super.onDestroy(); }
}
