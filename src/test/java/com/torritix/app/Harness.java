package com.torritix.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts MainActivity as Android does and talks to it as the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected Application app;
    protected MainActivity act;
    protected WebView web;
    private int calls;

    @Before public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        grant(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Changes a setting before the activity starts. */
    protected void set(String key, Object value) throws Exception { Config.get(app).put(key, value); }

    protected void grant(String... permissions) { shadowOf(app).grantPermissions(permissions); }

    protected MainActivity start() { return start(null); }

    protected MainActivity start(Intent intent) {
        act = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        web = act.findViewById(R.id.web);
        return act;
    }

    /** Runs what is due on the main thread, moving the clock on by ms. */
    protected void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The WebView finished loading url (the host does not call the client by itself). */
    protected void pageFinished(String url) { shadowOf(web).getWebViewClient().onPageFinished(web, url); }

    protected String lastJs() { return shadowOf(web).getLastEvaluatedJavascript(); }

    /** The page's W2DNative.post, from the start page unless another page is showing. */
    protected void send(String action, String args, String id) {
        if (shadowOf(web).getLastEvaluatedJavascript() == null) pageFinished(Config.startUrl(app));
        ((Bridge) shadowOf(web).getJavascriptInterface("W2DNative")).post(action, args, id);
    }

    /** W2D.call(action, args) on the start page; the value handed to W2D._resolve, or null. */
    protected String call(String action, String args) throws Exception {
        String id = "c" + (++calls);
        send(action, args, id);
        String want = "W2D._resolve(" + JSONObject.quote(id) + ",";
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = lastJs();
            if (js != null && js.contains(want)) return js.substring(js.indexOf(want) + want.length(), js.length() - 1);
            Thread.sleep(10);
        }
        return null;
    }

    protected Intent nextStarted() { return shadowOf(app).getNextStartedActivity(); }

    /** A request the WebView hands its client. */
    protected static WebResourceRequest req(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** Every text shown under v, one per line. */
    protected static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Clicks the view under v that shows label. */
    protected static boolean tap(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (tap(((ViewGroup) v).getChildAt(i), label)) return true;
        return false;
    }

    protected static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    protected void press(int button) {
        dialog().getButton(button).performClick();
        idle(0);
    }

    protected static String dialogText() { return text(dialog().getWindow().getDecorView()); }
}
