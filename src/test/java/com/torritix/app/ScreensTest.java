/*
 * Robolectric tests that drive MainActivity through the screens and behaviours its settings switch
 * on. Each test stores settings with set, launches the activity with start, then clicks views,
 * calls the WebView's clients, menus and dialogs directly and checks Robolectric shadows for
 * loaded URLs, started intents, toasts and reload or back counts. The act, web and app fields are
 * inherited from Harness. Settings are stored before start so the new activity builds its screen
 * from them, and a second start gives a fresh activity.
 */
package com.torritix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends Harness {

    /**
     * Looked up again on every call, so it follows act when a test restarts or replaces the
     * activity.
     */
    private ViewGroup root() { return act.findViewById(R.id.root); }

    /**
     * The start URL is already loaded while the splash still covers the screen; idling 2600 ms on
     * the main looper runs past the splash, after which the tagline is gone, the toolbar carries
     * the app title and pull-to-refresh is enabled.
     */
    @Test public void startShowsSplashThenStartPage() throws Exception {
        set("splash_tagline", "Fresh every day");
        start();
        assertEquals("https://example.com/", shadowOf(web).getLastLoadedUrl());
        assertTrue(text(root()).contains("Torritix\nFresh every day"));
        idle(2600);
        assertFalse(text(root()).contains("Fresh every day"));
        assertEquals("Torritix", ((MaterialToolbar) act.findViewById(R.id.toolbar)).getTitle());
        assertTrue(act.findViewById(R.id.swipe).isEnabled());
    }

    /**
     * With the toolbar hidden but the drawer on, the toolbar still gets a navigation icon, so the
     * drawer setting is applied even to a toolbar that is not shown.
     */
    @Test public void settingChangedBeforeStartChangesScreen() throws Exception {
        set("toolbar", false);
        set("drawer", true);
        start();
        assertEquals(View.GONE, act.findViewById(R.id.toolbar).getVisibility());
        assertNotNull(((MaterialToolbar) act.findViewById(R.id.toolbar)).getNavigationIcon());
    }

    @Test public void navigationKeepsSiteLinksInsideAndOpensOthersOutside() throws Exception {
        set("open_external", true);
        start();
        WebViewClient c = shadowOf(web).getWebViewClient();
        assertFalse(c.shouldOverrideUrlLoading(web, req("https://www.example.com/a", true)));
        assertFalse(c.shouldOverrideUrlLoading(web, req("https://accounts.google.com/signin", true)));
        assertNull(nextStarted());
        assertTrue(c.shouldOverrideUrlLoading(web, req("https://other.org/x", true)));
        assertEquals("https://other.org/x", nextStarted().getDataString());
        assertTrue(c.shouldOverrideUrlLoading(web, req("mailto:a@b.c", true)));
        assertEquals("mailto:a@b.c", nextStarted().getDataString());
        assertTrue(c.shouldOverrideUrlLoading(web, req("https://play.google.com/store/apps", true)));
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
    }

    @Test public void intentLinkWithoutItsAppOpensTheFallbackPage() throws Exception {
        start();
        shadowOf(app).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, req("intent://scan/#Intent;scheme=zxing;"
                + "package=com.example.none;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fscanner;end", true)));
        assertEquals("https://example.com/scanner", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Clearing every network in the shadow ConnectivityManager makes needs_internet show the
     * offline panel and load nothing. Retry then hides the panel and loads the start URL even
     * though the networks stay cleared.
     */
    @Test public void offlineScreenRetries() throws Exception {
        set("needs_internet", true);
        shadowOf(app.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        start();
        assertEquals(View.VISIBLE, act.findViewById(R.id.offline).getVisibility());
        assertNull(shadowOf(web).getLastLoadedUrl());
        act.findViewById(R.id.retry).performClick();
        assertEquals(View.GONE, act.findViewById(R.id.offline).getVisibility());
        assertEquals("https://example.com/", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Share and the fullscreen toggle join refresh for three items, with ids 1 refresh, 2 share
     * (wrapped in ACTION_CHOOSER) and 3 fullscreen. For the toggle the test only checks that the
     * item is handled.
     */
    @Test public void toolbarMenuRefreshesSharesAndTogglesFullscreen() throws Exception {
        set("menu_share", true);
        set("fs_toggle", true);
        start();
        Menu m = ((MaterialToolbar) act.findViewById(R.id.toolbar)).getMenu();
        assertEquals(3, m.size());
        m.performIdentifierAction(1, 0);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        m.performIdentifierAction(2, 0);
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        assertTrue(m.performIdentifierAction(3, 0));
    }

    @Test public void drawerItemsOpenLinksInfoChatAndExit() throws Exception {
        set("drawer", true);
        set("menu_links", new JSONArray("[[\"*\",\"Shop\",\"/shop\"]]"));
        set("menu_info", true);
        set("chat", true);
        set("tawk_url", "https://chat.example.net/room");
        set("chat_where", "menu");
        set("menu_exit", true);
        start();
        Menu m = ((NavigationView) act.findViewById(R.id.nav)).getMenu();
        assertEquals("* Shop|App information|Live chat|Exit",
                (m.getItem(0).getTitle() + "|" + m.getItem(1).getTitle() + "|" + m.getItem(2).getTitle()
                        + "|" + m.getItem(3).getTitle()).replaceAll("[^A-Za-z*| ]", "").replaceAll(" +", " ").replace("| ", "|").trim());
        m.performIdentifierAction(0, 0);
        assertEquals("https://example.com/shop", shadowOf(web).getLastLoadedUrl());
        m.performIdentifierAction(1, 0);
        // The information dialog shows the app's version name.
        assertTrue(dialogText().contains("Version 7.8"));
        m.performIdentifierAction(2, 0);
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat intent is replayed into a real ChatActivity to check that it loads tawk_url
        // with JavaScript and DOM storage on, and that back finishes it.
        ChatActivity ca = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        android.webkit.WebView cw = (android.webkit.WebView) ((ViewGroup) ca.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://chat.example.net/room", shadowOf(cw).getLastLoadedUrl());
        assertTrue(cw.getSettings().getJavaScriptEnabled() && cw.getSettings().getDomStorageEnabled());
        ca.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(ca.isFinishing());
        assertEquals(View.GONE, act.findViewById(R.id.chatFab).getVisibility());
        m.performIdentifierAction(3, 0);
        assertTrue(act.isFinishing());
    }

    /**
     * The purchase entry is the last drawer item. Under Robolectric the purchase flow ends with
     * the not-completed toast.
     */
    @Test public void removeAdsPurchaseIsNotCompleted() throws Exception {
        set("drawer", true);
        set("iap", true);
        set("ads", true);
        set("iap_premium_id", "premium");
        set("iap_menu_label", "Remove ads");
        start();
        Menu m = ((NavigationView) act.findViewById(R.id.nav)).getMenu();
        m.performIdentifierAction(m.size() - 1, 0);
        assertEquals("Purchase not completed.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * tabs rows are [icon, title, path], one child view per tab; the second tab loads its path
     * against the start URL.
     */
    @Test public void bottomNavTabsAndBrowserButtons() throws Exception {
        set("bottom_nav", true);
        set("tabs", new JSONArray("[[\"A\",\"Home\",\"/\"],[\"B\",\"News\",\"/news\"]]"));
        start();
        ViewGroup nav = act.findViewById(R.id.bottomNav);
        assertEquals(View.VISIBLE, nav.getVisibility());
        assertEquals(2, nav.getChildCount());
        nav.getChildAt(1).performClick();
        assertEquals("https://example.com/news", shadowOf(web).getLastLoadedUrl());

        set("bottom_type", "browser");
        start();
        nav = act.findViewById(R.id.bottomNav);
        assertEquals(5, nav.getChildCount());
        shadowOf(web).setCanGoBack(true);
        nav.getChildAt(0).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    /**
     * social maps a network key to a handle, and social_where "float" puts it behind a floating
     * button. Choosing the first list entry opens a link that keeps only the digits of the number:
     * "+1 555 0100" becomes 15550100.
     */
    @Test public void floatingButtonsOpenChatAndSocialLinks() throws Exception {
        set("chat", true);
        set("tawk_url", "https://chat.example.net/room");
        set("social", new org.json.JSONObject("{\"whatsapp\":\"+1 555 0100\"}"));
        set("social_where", "float");
        start();
        act.findViewById(R.id.chatFab).performClick();
        assertEquals(ChatActivity.class.getName(), nextStarted().getComponent().getClassName());
        View social = act.findViewById(R.id.socialFab);
        assertEquals(View.VISIBLE, social.getVisibility());
        social.performClick();
        dialog().getListView().performItemClick(null, 0, 0);
        assertEquals("https://wa.me/15550100", nextStarted().getDataString());
    }

    @Test public void linksFromOutsideOpenInTheApp() throws Exception {
        set("scheme", "torritix");
        set("share_target", true);
        set("privacy_url", "https://example.com/privacy");
        start(new Intent().putExtra("link", "https://example.com/news/1"));
        assertEquals("https://example.com/news/1", shadowOf(web).getLastLoadedUrl());
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("torritix://item/7?x=1")));
        assertEquals("https://example.com/item/7?x=1", shadowOf(web).getLastLoadedUrl());
        start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "a b"));
        assertEquals("https://example.com/?w2d_shared=a%20b", shadowOf(web).getLastLoadedUrl());
        start(new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE"));
        assertEquals("https://example.com/privacy", shadowOf(web).getLastLoadedUrl());
        // act still refers to the activity from the last start, so the new intent reaches an
        // activity that is already running rather than a newly created one.
        Robolectric.buildActivity(MainActivity.class).setup(); // push tap while running
        act.onNewIntent(new Intent().putExtra("link", "https://example.com/push"));
        assertEquals("https://example.com/push", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * resolveActivity checks that the manifest's intent filters route both the custom scheme and
     * the https link to MainActivity. The last two characters of each link, 12 and 13, pick the
     * event path that is expected to load.
     */
    @Test public void deepLinksAndAppLinksReachTheApp() throws Exception {
        for (String n : new String[]{"torritix://event/12", "https://example.com/event/13"}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(n)).addCategory(Intent.CATEGORY_BROWSABLE);
            assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
            start(view);
            assertEquals("https://example.com/event/" + n.substring(n.length() - 2), shadowOf(web).getLastLoadedUrl());
        }
    }

    /**
     * registerInputStream makes the content URI readable through the shadow resolver. The page is
     * only told that files are waiting through the w2d_shared_files=1 flag and then pulls them
     * through the bridge as base64 data URLs ("hello" becomes aGVsbG8=). After shared.clear the
     * list is empty.
     */
    @Test public void sharedFilesOpenTheAppAndReachThePage() throws Exception {
        set("share_files", true);
        Uri file = Uri.parse("content://media.example/doc/1");
        shadowOf(app.getContentResolver()).registerInputStream(file,
                new java.io.ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)));
        start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file));
        assertEquals("https://example.com/?w2d_shared_files=1", shadowOf(web).getLastLoadedUrl());
        JSONArray files = new JSONArray(call("shared.files", "{}"));
        assertEquals("data:application/octet-stream;base64,aGVsbG8=", files.getJSONObject(0).getString("dataUrl"));
        assertEquals("true", call("shared.clear", "{}"));
        assertEquals("[]", call("shared.files", "{}"));
    }

    /**
     * Binding to port 0 on loopback lets the system pick a free port. Every path answers the same
     * JSON with status 200 and its exact byte length.
     */
    private static HttpServer serve(String json) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            byte[] b = json.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        return s;
    }

    /**
     * The remote fetch does not finish inside start, so the loop polls up to 300 times 10 ms,
     * about 3 s, until the app has written "remote_start". Each turn idles the main looper so
     * results posted back to it can run. The server is stopped in finally even if start or the
     * wait throws.
     */
    private void startWithRemote(String json) throws Exception {
        HttpServer s = serve(json);
        try {
            set("remote_mode", "json");
            set("remote_json_url", "http://127.0.0.1:" + s.getAddress().getPort() + "/remote.json");
            start();
            for (int i = 0; i < 300 && Prefs.p(app).getString("remote_start", null) == null; i++) {
                Thread.sleep(10);
                idle(0);
            }
        } finally { s.stop(0); }
    }

    /**
     * A single remote document replaces the start URL, shows the maintenance panel with its text,
     * and after the extra 3300 ms shows the announcement dialog.
     */
    @Test public void remoteConfigChangesStartUrlAndShowsMaintenanceAndAnnouncement() throws Exception {
        startWithRemote("{\"start_url\":\"https://example.com/v2\",\"maintenance\":\"Back soon\","
                + "\"announcement\":{\"id\":\"a1\",\"text\":\"New menu\"}}");
        assertEquals("https://example.com/v2", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, act.findViewById(R.id.maintenance).getVisibility());
        assertTrue(text(act.findViewById(R.id.maintenance)).contains("Back soon"));
        idle(3300);
        assertTrue(dialogText().contains("New menu"));
    }

    /**
     * A min_version_code above the installed version forces the update dialog; its positive button
     * opens the store page for the app's package id.
     */
    @Test public void remoteConfigForcesUpdate() throws Exception {
        startWithRemote("{\"min_version_code\":99999999}");
        assertTrue(dialogText().contains("Update required"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.torritix.app", nextStarted().getDataString());
    }

    /**
     * The consent dialog appears after 1600 ms, and accepting it stores privacy_ok = true.
     */
    @Test public void privacyConsentIsAskedUntilAccepted() throws Exception {
        set("privacy_accept", true);
        set("privacy_url", "https://example.com/privacy");
        start();
        idle(1600);
        assertTrue(dialogText().contains("accept our privacy policy"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Prefs.p(app).getBoolean("privacy_ok", false));
    }

    /**
     * The controller is kept so the test can stop and restart the same activity. The first eight
     * taps enter 1234 twice, to create and then confirm the PIN. With pin_relock at 0, a stop and
     * restart brings the lock back, back does not finish the activity behind it, and a wrong PIN
     * leaves the lock up with an error.
     */
    @Test public void pinLockCreateUnlockWrongPinAndRelock() throws Exception {
        set("pin_lock", true);
        set("pin_relock", 0);
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class).setup();
        act = c.get();
        assertTrue(text(root()).contains("Create a 4-digit PIN"));
        for (String k : "12341234".split("")) tap(root(), k);
        assertFalse(text(root()).contains("PIN"));
        c.pause().stop();
        c.restart().start().resume();
        assertTrue(text(root()).contains("Enter your PIN"));
        act.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(act.isFinishing());
        for (String k : "9999".split("")) tap(root(), k);
        assertTrue(text(root()).contains("Wrong PIN, try again"));
        for (String k : "1234".split("")) tap(root(), k);
        assertFalse(text(root()).contains("PIN"));
    }

    /**
     * The stored PIN is Prefs.hash of the package name followed by the digits, so "1234" unlocks.
     * CAMERA is granted beforehand so the page's video request needs no system prompt; location is
     * not, so loc.get makes the activity ask for it. The answer is an all-zero array, which is
     * PERMISSION_GRANTED for every permission. After each round trip a real stop and restart must
     * still show the lock.
     */
    @Test public void pinLockRelocksAfterThePagesPermissionRequests() throws Exception {
        set("pin_lock", true);
        set("pin_relock", 0);
        set("loc_mode", "app");
        set("permissions", new JSONArray("[\"camera\",\"location\"]"));
        grant(Manifest.permission.CAMERA);
        Prefs.p(app).edit().putString("pin", Prefs.hash("com.torritix.app1234")).apply();
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class).setup();
        act = c.get();
        web = act.findViewById(R.id.web);
        for (String k : "1234".split("")) tap(root(), k);
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://example.com"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] r) {}
            public void deny() {}
        });
        idle(0);
        c.pause().stop();
        c.restart().resume();
        assertTrue(text(root()).contains("Enter your PIN"));
        for (String k : "1234".split("")) tap(root(), k);
        send("loc.get", "{}", "g");
        idle(0);
        c.pause();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        c.resume();
        c.pause().stop();
        c.restart().resume();
        assertTrue(text(root()).contains("Enter your PIN"));
    }

    /**
     * Once the shadow BiometricManager reports that it can authenticate, the lock screen shows the
     * biometric button's emoji.
     */
    @Test public void pinLockOffersBiometricUnlock() throws Exception {
        set("pin_lock", true);
        set("pin_bio", true);
        Prefs.p(app).edit().putString("pin", Prefs.hash("com.torritix.app1234")).apply();
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(android.hardware.biometrics.BiometricManager.class)))
                .setCanAuthenticate(true);
        start();
        assertTrue(text(root()).contains("\uD83D\uDC46"));
    }

    /**
     * Back is handled in a fixed order: an open drawer closes first without going back, then web
     * history is used, and only with no history is the exit dialog shown, whose positive button
     * finishes the activity.
     */
    @Test public void backClosesDrawerThenGoesBackThenAsksToExit() throws Exception {
        set("drawer", true);
        set("exit_confirm", true);
        start();
        DrawerLayout d = act.findViewById(R.id.drawer);
        d.openDrawer(androidx.core.view.GravityCompat.START, false);
        shadowOf(web).setCanGoBack(true);
        act.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        d.closeDrawer(androidx.core.view.GravityCompat.START, false);
        act.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        act.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(dialogText().contains("Exit Torritix?"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(act.isFinishing());
    }

    /**
     * custom_css and custom_js are injected on every finished page. user_scripts rows are [path,
     * script] and run only where the page path matches, so /shop/1 gets shopOnly() and /news does
     * not.
     */
    @Test public void customCssJsAndMatchingUserScriptsAreInjected() throws Exception {
        set("custom_css", "body{color:red}");
        set("custom_js", "siteWide()");
        set("user_scripts", new JSONArray("[[\"/shop\",\"shopOnly()\"]]"));
        start();
        pageFinished("https://example.com/shop/1");
        assertTrue(lastJs().contains("body{color:red}") && lastJs().contains("siteWide()") && lastJs().contains("shopOnly()"));
        pageFinished("https://example.com/news");
        assertFalse(lastJs().contains("shopOnly()"));
    }

    /**
     * A download starts one DownloadManager request. The chooser is launched for a result, and the
     * returned data URI is passed to the page's callback. Because camera and location are both
     * listed and granted, the page's video request is granted with the same resource string and
     * the location prompt is allowed; each answer is posted, hence idle(0).
     */
    @Test public void downloadsFileChooserAndPagePermissions() throws Exception {
        set("permissions", new JSONArray("[\"camera\",\"location\"]"));
        grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        shadowOf(web).getDownloadListener().onDownloadStart("https://example.com/f.pdf", "ua", "", "application/pdf", 10);
        assertEquals(1, shadowOf(app.getSystemService(android.app.DownloadManager.class)).getRequestCount());

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> cb = u -> picked[0] = u;
        assertTrue(chrome.onShowFileChooser(web, cb, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        }));
        Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/1")));
        assertEquals("content://x/1", picked[0][0].toString());

        String[] granted = new String[1];
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://example.com"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] r) { granted[0] = r[0]; }
            public void deny() { granted[0] = "denied"; }
        });
        idle(0);
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted[0]);
        boolean[] geo = new boolean[1];
        chrome.onGeolocationPermissionsShowPrompt("https://example.com", (o, allow, retain) -> geo[0] = allow);
        idle(0);
        assertTrue(geo[0]);
    }

    /**
     * The fullscreen video view is added to root; back calls the page's hide callback and detaches
     * the view. With pip on, the finished page gets script mentioning video.state, and the pip
     * bridge call returns true.
     */
    @Test public void fullscreenVideoAndPictureInPicture() throws Exception {
        set("pip", true);
        start();
        View video = new View(act);
        boolean[] hidden = new boolean[1];
        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertSame(root(), video.getParent());
        act.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        pageFinished("https://example.com/");
        assertTrue(lastJs().contains("video.state"));
        assertEquals("true", call("pip", "{}"));
    }

    /**
     * A dev build shows the shake hint toast. One accelerometer reading of 30 on x with gravity on
     * z counts as a shake and reloads exactly once.
     */
    @Test public void devBuildReloadsOnShake() throws Exception {
        set("source_type", "dev");
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        start();
        assertEquals("Live dev build: shake to reload", ShadowToast.getTextOfLatestToast());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(acc).setValues(new float[]{30f, 0f, 9.8f}).build());
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    /**
     * The second argument of req marks main-frame requests. An ad host on a sub-request gets an
     * empty body (the first read returns -1), while other hosts and main-frame loads return null
     * so the WebView fetches them normally.
     */
    @Test public void adBlockEmptiesAdSubRequestsOnly() throws Exception {
        set("adblock", true);
        start();
        WebViewClient c = shadowOf(web).getWebViewClient();
        WebResourceResponse r = c.shouldInterceptRequest(web, req("https://pagead2.googlesyndication.com/ad.js", false));
        assertEquals(-1, r.getData().read());
        assertNull(c.shouldInterceptRequest(web, req("https://cdn.example.com/app.js", false)));
        assertNull(c.shouldInterceptRequest(web, req("https://doubleclick.net/", true)));
    }

    /**
     * A bundled site loads from the appassets.androidplatform.net domain. Both the page and the
     * bridge script are answered by shouldInterceptRequest, and once the page has finished, bridge
     * calls such as toast work from that local origin.
     */
    @Test public void bundledSiteIsServedFromTheApp() throws Exception {
        set("source_type", "bundled");
        start();
        String index = "https://appassets.androidplatform.net/www/index.html";
        assertEquals(index, shadowOf(web).getLastLoadedUrl());
        WebViewClient c = shadowOf(web).getWebViewClient();
        assertTrue(read(c.shouldInterceptRequest(web, req(index, true))).contains("<h1>Torritix</h1>"));
        String bridge = read(c.shouldInterceptRequest(web, req("https://appassets.androidplatform.net/__w2d/bridge.js", false)));
        assertTrue(bridge.contains("window.W2D="));
        pageFinished(index);
        assertEquals("true", call("toast", "{\"text\":\"local\"}"));
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8; transferTo needs Java 9 or later.
     */
    private static String read(WebResourceResponse r) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        r.getData().transferTo(out);
        return out.toString("UTF-8");
    }

    /**
     * With integrity checks and blocking on, having that package installed in the shadow package
     * manager brings up the blocking dialog, and its button finishes the activity.
     */
    @Test public void rootedPhoneIsBlocked() throws Exception {
        set("integrity", true);
        set("integrity_block", true);
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(app.getPackageManager()).installPackage(magisk);
        start();
        assertTrue(dialogText().contains("can't run on a rooted or modified phone"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(act.isFinishing());
    }

    /**
     * Ads are switched on, but the test expects the app to start with no ad service: the rewarded
     * bridge calls report not ready and an error object, and the bottom ad container stays empty.
     */
    @Test public void adsOnStartsWithoutAnAdService() throws Exception {
        set("ads", true);
        start();
        idle(3000);
        assertEquals("false", call("rewardedReady", "{}"));
        assertTrue(call("showRewarded", "{}").startsWith("{\"error\""));
        assertEquals(0, ((ViewGroup) act.findViewById(R.id.adBottom)).getChildCount());
    }
}
