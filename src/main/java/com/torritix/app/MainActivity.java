/*
 * Hosts a configurable web app in one WebView and wraps it in native chrome: toolbar, optional
 * drawer, bottom tabs, floating buttons, splash, offline and maintenance screens. onCreate reads
 * flags from Config, builds that chrome, sets up the WebView clients and bridge, then loads a URL
 * taken from saved state, the launch intent or the home URL. Pages call native features through
 * W2DNative; onBridge checks the current page's host, runs the action on the UI thread and answers
 * through reply, while event pushes unrequested notices into the page. The shared suppressLock
 * flag keeps permission dialogs, pickers and external apps from counting as leaving the app for
 * the PIN lock and the app-open ad.
 */
package com.torritix.app;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Container for the splash, full-screen video views and the web view; views added here later
     * are drawn over the earlier ones.
     */
    private FrameLayout root;
    private WebView web;
    private SwipeRefreshLayout swipe;
    private ProgressBar progress;
    private View offline, splash, customView;
    private TextView maintenance;
    private WebChromeClient chrome;
    private WebChromeClient.CustomViewCallback customCb;
    private ValueCallback<Uri[]> fileCallback;
    private ActivityResultLauncher<Intent> filePicker;
    private ActivityResultLauncher<String[]> permLauncher;
    private MediaPlayer music;
    private SensorManager sensors;
    private SensorEventListener shake;
    /**
     * A page's camera or microphone request kept here while the runtime permission dialog is open,
     * then granted or denied in the ask callback.
     */
    private android.webkit.PermissionRequest pendingWebPermission;
    /**
     * Geolocation prompt callback and origin, held while the location permission dialog is open
     * and cleared once answered.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;
    /**
     * The single callback that permLauncher runs when a permission dialog returns; a second ask
     * before that result replaces it.
     */
    private Runnable afterPermissions;
    /**
     * Last URL seen in onPageStarted or onPageFinished; onBridge parses its host to decide whether
     * the calling page may use the bridge.
     */
    private String lastUrl;
    private String homeUrl, homeHost = "";
    /**
     * mainFrameError keeps the offline screen up after a failed main-frame load; userNavigated
     * stops a remote start-URL change from reloading over a page the user chose; firstLoadDone
     * makes the first-load actions run once; docStartScripts records whether the bridge script is
     * injected at document start.
     */
    private boolean mainFrameError = false, userNavigated = false, firstLoadDone = false, fullscreen = false, docStartScripts = false;
    private boolean videoPlaying = false;
    /**
     * Aspect ratio for picture-in-picture, 16:9 until a page reports its video size through the
     * video.state bridge action.
     */
    private android.util.Rational videoRatio = new android.util.Rational(16, 9);
    /**
     * Pushes a named event into the page via W2D._event. The name is quoted as a JS string, but
     * json goes in raw, so callers must pass valid JSON text such as "{}" or the output of
     * JSONObject.toString(). The call does nothing once web is null.
     */
    void event(String name, String json) {
        if (web == null) return;
        web.evaluateJavascript("window.W2D&&W2D._event(" + JSONObject.quote(name) + "," + json + ")", null);
    }
    /**
     * Launch count read from Prefs in onCreate; 1 on a first launch, which decides the push prompt
     * timing and the flag passed to the app-open ad.
     */
    private int launchNo = 1;
    private int primary;
    private DrawerLayout drawer;
    private MaterialToolbar bar;
    private LinearLayout bottomNav;
    /**
     * Main-thread handler for every delayed step here: splash timeouts, dot animation, consent and
     * push prompts, announcements and location retries.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window and inflated layout use it rather
        // than any launch theme.
        setTheme(R.style.Theme_W2D);
        super.onCreate(savedInstanceState);
        // FLAG_SECURE and keep-screen-on are window flags, so they are set before the content view
        // exists.
        if (Config.bool(this, "block_screenshots"))
            getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE, android.view.WindowManager.LayoutParams.FLAG_SECURE);
        if (Config.bool(this, "keep_awake"))
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        primary = Config.color(this, "color_primary", 0xFF3B5BFD);
        root = findViewById(R.id.root);
        web = findViewById(R.id.web);
        swipe = findViewById(R.id.swipe);
        progress = findViewById(R.id.progress);
        offline = findViewById(R.id.offline);
        maintenance = findViewById(R.id.maintenance);
        drawer = findViewById(R.id.drawer);
        bar = findViewById(R.id.toolbar);
        bottomNav = findViewById(R.id.bottomNav);

        // PinLock and ScannerHelper are built before anything that reads pin.showing, such as
        // hideSplash and autoLocation.
        pin = new PinLock(this, root);
        scanner = new ScannerHelper(this);
        // remote override of start URL (saved from remote config)
        String saved = Prefs.p(this).getString("remote_start", "");
        // A start URL saved from remote config wins over the bundled one; an empty saved value
        // means none was saved.
        homeUrl = saved.isEmpty() ? Config.startUrl(this) : saved;
        Uri startUri = Uri.parse(Config.startUrl(this));
        if (startUri.getHost() != null) homeHost = startUri.getHost().replaceFirst("^www\\.", "");

        // Order matters: colors and screen mode set toolbar visibility, the launchers must be
        // registered during onCreate before the activity starts, and features must exist before
        // the WebView bridge can dispatch to it.
        applyColors();
        applyScreenMode();
        setupLaunchers();
        features = new Features(this);
        HealthHelper.init(this);
        setupToolbarAndDrawer();
        setupBottomNav();
        setupFabs();
        setupWebView();
        showSplash();
        startMusic();

        swipe.setEnabled(Config.bool(this, "pull_refresh"));
        swipe.setColorSchemeColors(primary);
        swipe.setOnRefreshListener(() -> web.reload());
        // Pull-to-refresh only starts when the page is scrolled to the top; any positive scrollY
        // tells the layout the child can still scroll up.
        swipe.setOnChildScrollUpCallback((parent, child) -> web.getScrollY() > 0);

        if (!Config.bool(this, "progress_bar")) progress.setVisibility(View.GONE);
        findViewById(R.id.retry).setOnClickListener(v -> { offline.setVisibility(View.GONE);
            // A retry after a failed first load has no current URL, so it loads homeUrl instead of
            // reloading.
            if (web.getUrl() == null) web.loadUrl(homeUrl); else web.reload();
        });
        // res returns 0 when no drawable with that name is packaged, so the emoji placeholder
        // stays.
        int off = res("offline_image", "drawable"); // optional custom offline artwork
        if (off != 0) {
            android.widget.ImageView img = findViewById(R.id.offlineImg);
            img.setImageResource(off); img.setVisibility(View.VISIBLE);
            findViewById(R.id.offlineEmoji).setVisibility(View.GONE);
        }

        // Ads go in the top slot only when ad_pos is exactly "top"; any other value, including
        // empty, uses the bottom slot.
        FrameLayout adSlot = findViewById("top".equals(Config.str(this, "ad_pos"))
                ? R.id.adTop : R.id.adBottom);
        if (Config.bool(this, "ads")) AdsHelper.init(this, adSlot, Config.get(this));

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { onBack(); }
        });

        launchNo = Prefs.launches(this);
        askPushIfNeeded(launchNo);
        privacyConsent();
        if ("dev".equals(Config.str(this, "source_type"))) startShakeReload();
        // Remote config arrives on another thread, so applyRemote is posted to the UI thread
        // before touching views.
        Remote.fetch(this, j -> runOnUiThread(() -> applyRemote(j)));
        RcHelper.init(this);
        BillingHelper.init(this);
        // LocTracker and MediaControls hold static listeners pointing at this activity; onDestroy
        // clears both.
        LocTracker.listener = new LocTracker.Listener() {
            @Override public void onLocation(JSONObject o) {
                runOnUiThread(() -> event("w2dlocation", o.toString()));
            }
            @Override public void onError(String reason) {
                runOnUiThread(() -> event("w2dlocationerror", "{\"reason\":" + JSONObject.quote(reason) + "}"));
            }
        };
        // Position arrives in milliseconds and is sent in seconds, e.g. 12500 becomes 12.5; a
        // negative position is left out of the JSON.
        MediaControls.listener = (action, pos) -> runOnUiThread(() -> event("w2dmedia",
                "{\"action\":" + JSONObject.quote(action) + (pos >= 0 ? ",\"position\":" + (pos / 1000.0) : "") + "}"));
        // block rooted/modified devices
        if (Config.bool(this, "integrity") && Config.bool(this, "integrity_block")
                && RootCheck.rooted(this)) {
            // The dialog cannot be cancelled, so the only way out is Close, which finishes the
            // whole task.
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Not supported")
                    .setMessage(getString(R.string.app_name) + " can't run on a rooted or modified phone.")
                    .setCancelable(false).setPositiveButton("Close", (d, w) -> finishAffinity()).show();
        }
        if (Config.bool(this, "share_files")) SharedFiles.take(this, getIntent());
        if (Config.bool(this, "pin_lock")) pin.show();
        // restore the page (don't reload) after bg/rotation
        if (savedInstanceState != null) {
            // After rotation or process restore the WebView's own back stack and page are
            // restored, so no URL is loaded here.
            web.restoreState(savedInstanceState);
        } else if (Config.bool(this, "needs_internet") && !isOnline()) {
            // With needs_internet and no network, nothing is loaded and the splash is dropped so
            // the offline screen is visible.
            offline.setVisibility(View.VISIBLE); hideSplash();
        } else {
            web.loadUrl(intentUrl(getIntent(), homeUrl));
        }
        // app-start location tracking once the UI settles
        if (!"off".equals(LocTracker.mode(this))) ui.postDelayed(this::autoLocation, 3000);
    }

    /**
     * Starts automatic location tracking once no consent dialog or PIN screen is up. While blocked
     * it checks again every three seconds, at most 200 times, about ten minutes, after which
     * autoTrack runs anyway.
     */
    private void autoLocation() {
        if (isFinishing() || features == null) return;
        // don't pop a runtime permission over consent/pin screens: wait for clear
        boolean blocked = (Config.bool(this, "privacy_accept")
                && !Prefs.p(this).getBoolean("privacy_ok", false)
                && !privacyUrl().isEmpty()) || pin.showing;
        if (blocked && autoLocTries++ < 200) { ui.postDelayed(this::autoLocation, 3000); return; }
        features.autoTrack();
    }
    private int autoLocTries = 0;

    /**
     * A new intent on the running activity: shared files are stored first, then a push link, deep
     * link or file URL is loaded. With no URL but new foreign files, the page gets a w2dfiles
     * event instead.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean foreignFiles = Config.bool(this, "share_files") && SharedFiles.take(this, intent) > 0;
        String u = intentUrl(intent, null);
        if (u != null) web.loadUrl(u);   // push taps and deep links open in the web view
        else if (foreignFiles) event("w2dfiles", "{}");
        // The w2d_loc_start extra restarts tracking from an outside trigger without any
        // navigation.
        if (intent.getBooleanExtra("w2d_loc_start", false) && features != null) features.autoTrack();
    }

    private PinLock pin;
    private ScannerHelper scanner;
    private Features features;
    /**
     * suppressLock is set just before opening a screen that briefly stops this activity, such as a
     * permission dialog, picker, scanner or external app, so that stop is not recorded as leaving;
     * wentAway records a real leave for the app-open ad on return.
     */
    private boolean suppressLock = false, wentAway = false;
    /**
     * Lets other classes mark their next outside screen so it does not trigger the PIN lock.
     */
    void noLock() { suppressLock = true; }

    @Override protected void onStart() {
        super.onStart();
        // Relocks when the time since left_at reaches pin_relock seconds. With pin_relock 30,
        // being away 31000 ms relocks and 29000 ms does not; left_at 0 means no leave was ever
        // recorded.
        if (Config.bool(this, "pin_lock") && !pin.showing && !suppressLock) {
            long leftAt = Prefs.p(this).getLong("left_at", 0);
            long away = System.currentTimeMillis() - leftAt;
            if (leftAt > 0 && away >= Config.num(this, "pin_relock", 0) * 1000L) pin.show();
        }
        if (wentAway && Config.bool(this, "ads") && !pin.showing) AdsHelper.showOpen(this, false);
        if (features != null) features.appVisible(true);
        // Both flags reset here so a single suppressed stop never covers a later real one.
        wentAway = false; suppressLock = false;
    }
    @Override protected void onStop() {
        super.onStop();
        // A suppressed stop leaves left_at unchanged, so time spent in a permission dialog or
        // picker is not counted as time away.
        if (!suppressLock) Prefs.p(this).edit().putLong("left_at", System.currentTimeMillis()).apply();
        // Rotation and other configuration changes are excluded, so an app-open ad on return only
        // follows a real trip out of the app.
        wentAway = !suppressLock && !isChangingConfigurations();
        if (features != null && !isChangingConfigurations()) features.appVisible(false);
    }

    @Override protected void onResume() {
        super.onResume();
        // Permission dialogs pause without stopping the activity, so onStart would not reset the
        // flag; onResume clears it as well.
        suppressLock = false;   // a permission dialog only pauses the activity
        web.onResume();
        if (music != null && !Prefs.p(this).getBoolean("muted", false)) music.start();
        String pl = PushHelper.pendingLink;
        // A link stored by PushHelper while the activity could not load it is taken once and
        // cleared before loading.
        if (pl != null) { PushHelper.pendingLink = null; web.loadUrl(pl); }
    }
    @Override protected void onPause() {
        // With keep_audio the WebView and music keep playing in the background; otherwise both
        // pause here and onResume starts them again.
        if (!Config.bool(this, "keep_audio")) {
            web.onPause();
            if (music != null && music.isPlaying()) music.pause();
        }
        super.onPause();
    }
    /**
     * Saves the WebView back stack into the bundle that onCreate passes to restoreState.
     */
    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }



    @Override protected void onDestroy() {
        AdsHelper.destroy();
        if (features != null) features.destroy();
        // Clearing the static listeners drops their references to this destroyed activity, so
        // later location or media events are not sent to a dead WebView.
        LocTracker.listener = null;
        MediaControls.listener = null;
        if (music != null) music.release();
        if (sensors != null && shake != null) sensors.unregisterListener(shake);
        web.destroy(); super.onDestroy();
    }

    // ---------- PiP ----------
    void openOutside(String url) { openExternal(url); }  // entry point for other classes

    /**
     * Returns false below API 26, when pip is off, or when the system throws instead of entering
     * picture-in-picture.
     */
    boolean enterPip() {
        if (android.os.Build.VERSION.SDK_INT < 26 || !Config.bool(this, "pip")) return false;
        try {
            return enterPictureInPictureMode(new android.app.PictureInPictureParams.Builder()
                    .setAspectRatio(videoRatio).build());
        } catch (Exception e) { return false; }
    }
    @Override protected void onUserLeaveHint() {          // home button / swipe up
        super.onUserLeaveHint();
        // Auto-enters picture-in-picture on Home only while a page reports a playing video or a
        // full-screen video view is showing.
        if (Config.bool(this, "pip") && (videoPlaying || customView != null)) enterPip();
    }
    @Override public void onPictureInPictureModeChanged(boolean pip, android.content.res.Configuration c) {
        super.onPictureInPictureModeChanged(pip, c);
        // In picture-in-picture the toolbar, bottom tabs and ad slots are hidden so the small
        // window shows only web content; leaving it restores them, except a toolbar hidden by
        // config or kiosk mode.
        int v = pip ? View.GONE : View.VISIBLE;   // hide chrome, keep the web view
        if (Config.bool(this, "toolbar") && !"kiosk".equals(Config.str(this, "screen_mode")))
            bar.setVisibility(v);
        if (Config.bool(this, "bottom_nav")) bottomNav.setVisibility(v);
        findViewById(R.id.adTop).setVisibility(v);
        findViewById(R.id.adBottom).setVisibility(v);
        event("w2dpip", "{\"active\":" + pip + "}");
    }

    // ---------- resources ----------
    private int res(String name, String type) {
        // Looks up an optional packaged resource by name; 0 means it is not packaged, which the
        // callers use as the signal to skip that feature.
        return getResources().getIdentifier(name, type, getPackageName());
    }
    /**
     * Converts dp to pixels and truncates, e.g. 24 dp at density 2.75 gives 66 px.
     */
    private int dp(int d) { return (int) (d * getResources().getDisplayMetrics().density); }
    /**
     * Scales each RGB channel by 0.78 and drops alpha, e.g. 0xFF3B5BFD becomes red 46, green 70,
     * blue 197. Used as the default status bar shade.
     */
    private static int darker(int c) {
        return android.graphics.Color.rgb((int)(android.graphics.Color.red(c)*0.78),
                (int)(android.graphics.Color.green(c)*0.78), (int)(android.graphics.Color.blue(c)*0.78));
    }

    private void applyColors() {
        bar.setBackgroundColor(primary);
        int sb = Config.color(this, "status_color", darker(primary));
        getWindow().setStatusBarColor(sb);
    }

    /**
     * "full" hides only the status bar and "kiosk" hides all system bars, both revealed briefly by
     * a swipe; kiosk also forces the toolbar off. Also run after a full-screen video closes to put
     * the chosen mode back.
     */
    private void applyScreenMode() {
        String mode = Config.str(this, "screen_mode");
        androidx.core.view.WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        ic.setSystemBarsBehavior(androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        if ("full".equals(mode)) { ic.hide(WindowInsetsCompat.Type.statusBars()); fullscreen = true; }
        if ("kiosk".equals(mode)) { ic.hide(WindowInsetsCompat.Type.systemBars()); fullscreen = true; }
        if (!Config.bool(this, "toolbar") || "kiosk".equals(mode)) bar.setVisibility(View.GONE);
    }

    /**
     * Toggles only the status bar and flips the shared fullscreen flag, which applyScreenMode also
     * sets.
     */
    private void toggleFullscreen() {
        androidx.core.view.WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        fullscreen = !fullscreen;
        if (fullscreen) ic.hide(WindowInsetsCompat.Type.statusBars());
        else ic.show(WindowInsetsCompat.Type.statusBars());
    }

    // ---------- splash ----------
    private void showSplash() {
        // The splash is an overlay added on top of root and removed by hideSplash; it is clickable
        // so taps do not reach the WebView underneath.
        if (!Config.bool(this, "splash_on")) return;
        int color = Config.color(this, "splash_name_color", 0xFFFFFFFF);
        FrameLayout box = new FrameLayout(this);
        box.setBackgroundColor(Config.color(this, "color_splash", 0xFF0A0F1C));
        box.setClickable(true);

        int bg = res("splash_bg", "drawable");
        if (bg != 0) {
            android.widget.ImageView iv = new android.widget.ImageView(this);
            iv.setImageResource(bg); iv.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            box.addView(iv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        int video = res("splash_video", "raw");
        // A packaged splash video replaces the logo layout entirely and closes the splash when it
        // ends or fails, so the logo, name and loader settings below are not used.
        if (video != 0) {
            android.widget.VideoView vv = new android.widget.VideoView(this);
            vv.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + video));
            vv.setOnCompletionListener(mp -> hideSplash());
            vv.setOnErrorListener((mp, w, e) -> { hideSplash(); return true; });
            FrameLayout.LayoutParams vpar = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            vpar.gravity = Gravity.CENTER;
            box.addView(vv, vpar);
            vv.start();
            splash = box; root.addView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // fail-safe: never block entry even if video never ends
            ui.postDelayed(this::hideSplash, 15000);
            return;
        }

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // vertical positioning: top / middle / bottom
        String sp = Config.str(this, "splash_logo_pos");
        // Any splash_logo_pos other than "top" or "bottom", including empty, centers the logo
        // column.
        int vg = "top".equals(sp) ? Gravity.TOP : "bottom".equals(sp) ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL;
        col.setGravity(vg | Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(24), dp(110), dp(24), dp(110));

        android.widget.ImageView logo = new android.widget.ImageView(this);
        logo.setImageResource(R.drawable.splash_icon);
        col.addView(logo, new LinearLayout.LayoutParams(dp(110), dp(110)));

        if (Config.bool(this, "splash_show_name")) {
            TextView name = new TextView(this);
            name.setText(R.string.app_name); name.setTextColor(color);
            name.setTextSize(22); name.setGravity(Gravity.CENTER);
            name.setTypeface(name.getTypeface(), android.graphics.Typeface.BOLD);
            name.setPadding(0, dp(16), 0, 0);
            col.addView(name);
        }
        String tag = Config.str(this, "splash_tagline");
        if (!tag.isEmpty()) {
            TextView t = new TextView(this); t.setText(tag); t.setTextColor(color);
            t.setAlpha(0.8f); t.setTextSize(14); t.setGravity(Gravity.CENTER);
            t.setPadding(0, dp(4), 0, 0); col.addView(t);
        }
        // loading indicator (spinner, bar or dots)
        String ld = Config.str(this, "splash_loading");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(18); lp.gravity = Gravity.CENTER_HORIZONTAL;
        // "spin" shows a spinner with a Loading label and "spin2" the spinner alone; any other
        // value outside bar and dots shows no loader.
        if ("spin".equals(ld) || "spin2".equals(ld)) {
            LinearLayout r = new LinearLayout(this);
            r.setGravity(Gravity.CENTER_VERTICAL);
            ProgressBar pb = new ProgressBar(this);
            pb.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(color));
            r.addView(pb, new LinearLayout.LayoutParams(dp(26), dp(26)));
            if ("spin".equals(ld)) {
                TextView t = new TextView(this); t.setText("  Loading…"); t.setTextColor(color);
                t.setAlpha(0.85f); r.addView(t);
            }
            col.addView(r, lp);
        } else if ("bar".equals(ld)) {
            ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            pb.setIndeterminate(true);
            pb.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(color));
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(dp(140), dp(6));
            bl.topMargin = dp(18); bl.gravity = Gravity.CENTER_HORIZONTAL;
            col.addView(pb, bl);
        } else if ("dots".equals(ld)) {
            TextView dots = new TextView(this); dots.setTextColor(color); dots.setTextSize(22);
            col.addView(dots, lp);
            // The counter lives in a one-element array because the anonymous Runnable cannot
            // change a local. Every 350 ms it cycles through one, two and three dots, and it stops
            // rescheduling once hideSplash sets splash to null.
            final int[] i = {0};
            Runnable anim = new Runnable() { @Override public void run() {
                if (splash == null) return;
                dots.setText(new String[]{"•  ", "• • ", "• • •"}[(i[0]++) % 3]);
                ui.postDelayed(this, 350); }};
            ui.post(anim);
        }

        box.addView(col, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        splash = box;
        root.addView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // With splash_until_loaded the first onPageFinished closes the splash; the 10 s timer only
        // covers a first page that never finishes.
        if (!Config.bool(this, "splash_until_loaded"))
            ui.postDelayed(this::hideSplash, Config.num(this, "splash_ms", 2500));
        else ui.postDelayed(this::hideSplash, 10000); // fail-safe only
    }

    /**
     * Safe to call repeatedly: clearing splash first makes every later call return at once,
     * whichever timer or page event comes first.
     */
    private void hideSplash() {
        if (splash == null) return;
        View v = splash; splash = null;
        // app-open ad after the splash
        if (Config.bool(this, "ads") && !pin.showing) {
            // The app-open ad is delayed 300 ms after the splash closes, and launchNo <= 1 tells
            // AdsHelper whether this is the first launch.
            ui.postDelayed(() -> AdsHelper.showOpen(this, launchNo <= 1), 300);
        }
        if (Config.bool(this, "splash_fade")) {
            // With fading on, the view stays in root for 500 ms and is removed when the animation
            // ends.
            v.animate().alpha(0f).setDuration(500).withEndAction(() -> root.removeView(v)).start();
        } else root.removeView(v);
    }

    // ---------- music ----------
    private void startMusic() {
        int music = res("bg_music", "raw");
        if (music == 0) return;
        // MediaPlayer.create returns null when the resource cannot be prepared, so music stays
        // null and every music call checks for it.
        this.music = MediaPlayer.create(this, music);
        if (this.music == null) return;
        this.music.setLooping(true);
        this.music.setVolume(0.4f, 0.4f);
        if (!Prefs.p(this).getBoolean("muted", false)) this.music.start();
    }

    /**
     * Reads the old muted value and stores its opposite, so muted=false becomes true and the
     * player pauses; the toast describes the new state.
     */
    private void toggleMute() {
        boolean muted = Prefs.p(this).getBoolean("muted", false);
        Prefs.p(this).edit().putBoolean("muted", !muted).apply();
        if (music != null) { if (!muted) music.pause(); else music.start(); }
        android.widget.Toast.makeText(this, !muted ? "Music off" : "Music on", android.widget.Toast.LENGTH_SHORT).show();
    }

    // ---------- toolbar + drawer (branded; drawer optional) ----------
    private void setupToolbarAndDrawer() {
        bar.setTitle(getString(R.string.app_name));
        android.view.Menu m = bar.getMenu();
        // Item ids 1 to 4 are matched in the switch below; items whose flag is off are simply not
        // added.
        m.add(0, 1, 0, "Refresh");
        if (Config.bool(this, "menu_share")) m.add(0, 2, 1, "Share");
        if (Config.bool(this, "fs_toggle")) m.add(0, 3, 2, "Fullscreen");
        if (res("bg_music", "raw") != 0) m.add(0, 4, 3, "Music on/off");
        bar.setOnMenuItemClickListener(it -> { switch (it.getItemId()) {
            case 1: web.reload(); break;
            case 2: shareApp(); break;
            case 3: toggleFullscreen(); break;
            case 4: toggleMute(); break; } return true; });

        NavigationView nav = findViewById(R.id.nav);
        // Without the drawer it is locked shut and hidden, and the code returns before the
        // navigation icon and drawer menu are set up.
        if (!Config.bool(this, "drawer")) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED); nav.setVisibility(View.GONE); return;
        }
        bar.setNavigationIcon(R.drawable.ic_menu);
        bar.setNavigationOnClickListener(v -> drawer.openDrawer(GravityCompat.START));

        // branded header: logo + app name (menu_color customizable)
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(18), dp(40), dp(18), dp(18));
        header.setBackgroundColor(Config.color(this, "menu_color", primary));
        android.widget.ImageView logo = new android.widget.ImageView(this);
        logo.setImageResource(R.drawable.splash_icon);
        header.addView(logo, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView name = new TextView(this); name.setText(R.string.app_name);
        name.setTextColor(0xFFFFFFFF); name.setTextSize(17); name.setPadding(dp(12), 0, 0, 0);
        name.setTypeface(name.getTypeface(), android.graphics.Typeface.BOLD);
        header.addView(name);
        nav.addHeaderView(header);

        // dynamic menu: each configured link opens its URL in-app
        android.view.Menu dm = nav.getMenu();
        // Menu item ids are positions in acts, so the item listener can run acts.get(id) directly.
        java.util.List<Runnable> acts = new java.util.ArrayList<>();
        org.json.JSONArray links = Config.arr(this, "menu_links");
        // Each menu_links entry is an array of icon, label and target; non-array entries are
        // skipped and the target goes through resolve.
        for (int i = 0; i < links.length(); i++) {
            org.json.JSONArray it = links.optJSONArray(i);
            if (it == null) continue;
            String target = resolve(it.optString(2));
            add(dm, acts, (it.optString(0) + "  " + it.optString(1)).trim(),
                    () -> { userNavigated = true; web.loadUrl(target); });
        }
        // The Home entry is added only when no links are configured.
        if (links.length() == 0) add(dm, acts, "🏠  Home", () -> web.loadUrl(homeUrl));
        if (Config.bool(this, "menu_info")) add(dm, acts, "ℹ️  App information", this::appInfoDialog);
        if (Config.bool(this, "menu_privacy") && !privacyUrl().isEmpty())
            add(dm, acts, "📜  Privacy policy", () -> web.loadUrl(privacyUrl()));
        if (Config.bool(this, "menu_contact") && (!Config.str(this, "drawer_email").isEmpty()
                || !Config.str(this, "contact_phone").isEmpty()))
            add(dm, acts, "✉️  Contact us", this::contactDialog);
        if (Config.bool(this, "menu_share")) add(dm, acts, "🔗  Share app", this::shareApp);
        if (Config.bool(this, "menu_rate")) add(dm, acts, "⭐  Rate app",
                () -> openExternal("market://details?id=" + getPackageName()));
        // Socials appear in the drawer unless social_where is "float"; setupFabs shows them on a
        // floating button for "float" or "both".
        if (!"float".equals(Config.str(this, "social_where"))) {
            for (String[] sm : socials()) add(dm, acts, sm[0], () -> openExternal(sm[1]));
        }
        if (Config.bool(this, "chat") && !Config.str(this, "tawk_url").isEmpty())
            add(dm, acts, "💬  Live chat", () -> startActivity(new Intent(this, ChatActivity.class)));
        if (res("bg_music", "raw") != 0) add(dm, acts, "🎵  Music on/off", this::toggleMute);
        // The premium purchase item shows only when in-app purchase and ads are both on, a product
        // id is set and premium is not yet stored.
        if (Config.bool(this, "iap") && Config.bool(this, "ads")
                && !Config.str(this, "iap_premium_id").isEmpty()
                && !Prefs.p(this).getBoolean("premium", false))
            add(dm, acts, "✨  " + Config.str(this, "iap_menu_label"), () -> {
                // The billing screen stops the activity briefly, so the lock is suppressed first.
                suppressLock = true;
                BillingHelper.get(this).call(this, "iap.buyPremium", new JSONObject(), r -> runOnUiThread(() -> {
                    // The result string is searched for text rather than parsed; a result matching
                    // neither check shows no toast.
                    if (r.contains("\"purchased\":true"))
                        android.widget.Toast.makeText(this, "Thank you! Ads are now off.", android.widget.Toast.LENGTH_LONG).show();
                    else if (r.contains("error"))
                        android.widget.Toast.makeText(this, "Purchase not completed.", android.widget.Toast.LENGTH_SHORT).show();
                }));
            });
        if (Config.bool(this, "menu_exit")) add(dm, acts, "🚪  Exit", this::finishAffinity);
        nav.setNavigationItemSelectedListener(it -> { drawer.closeDrawer(GravityCompat.START);
            acts.get(it.getItemId()).run(); return true; });
    }
    /**
     * Uses the list size as both id and order, which keeps item ids equal to positions in the
     * action list.
     */
    private void add(android.view.Menu m, java.util.List<Runnable> a, String label, Runnable act) {
        m.add(0, a.size(), a.size(), label); a.add(act);
    }

    /**
     * Returns label and URL pairs for each non-empty social field in the fixed order of map.
     */
    private java.util.List<String[]> socials() {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        JSONObject s = Config.obj(this, "social");
        String[][] map = {{"facebook","📘  Facebook"},{"instagram","📸  Instagram"},{"x","✖️  X / Twitter"},
                {"youtube","▶️  YouTube"},{"tiktok","🎵  TikTok"},{"telegram","✈️  Telegram"},{"whatsapp","💬  WhatsApp"}};
        for (String[] m : map) {
            String v = s.optString(m[0], "").trim();
            if (!v.isEmpty()) {
                if (m[0].equals("whatsapp") && !v.startsWith("http")) v = "https://wa.me/" + v.replaceAll("[^0-9]", "");
                out.add(new String[]{m[1], v});
            }
        }
        return out;
    }

    /**
     * In "generate" mode the policy page is built from w2d_site and the package name; otherwise
     * the configured URL is used, and an empty result disables every privacy feature that checks
     * it.
     */
    private String privacyUrl() {
        return "generate".equals(Config.str(this, "privacy_mode"))
                ? Config.str(this, "w2d_site") + "/privacy.php?app=" + getPackageName()
                : Config.str(this, "privacy_url");
    }

    private void appInfoDialog() {
        String about = Config.str(this, "about_text");
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setMessage((about.isEmpty() ? "" : about + "\n\n") + "Version 7.8")
                .setPositiveButton("OK", null).show();
    }

    /**
     * Builds the list from whichever of email and phone are set; a choice whose text contains the
     * email opens mailto, anything else dials the phone.
     */
    private void contactDialog() {
        String email = Config.str(this, "drawer_email"), phone = Config.str(this, "contact_phone");
        java.util.List<String> opts = new java.util.ArrayList<>();
        if (!email.isEmpty()) opts.add("✉️  " + email);
        if (!phone.isEmpty()) opts.add("📞  " + phone);
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("Contact us")
                .setItems(opts.toArray(new String[0]), (d, i) -> {
                    String v = opts.get(i);
                    openExternal((v.contains(email) && !email.isEmpty() ? "mailto:" + email : "tel:" + phone));
                }).show();
    }

    private void shareApp() {
        Intent s = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + " — https://play.google.com/store/apps/details?id=" + getPackageName());
        startActivity(Intent.createChooser(s, "Share"));
    }

    // ---------- bottom navigation ----------
    private void setupBottomNav() {
        // Bottom tabs are either fixed browser controls or configured tabs that load URLs.
        if (!Config.bool(this, "bottom_nav")) return;
        bottomNav.setVisibility(View.VISIBLE);
        if ("browser".equals(Config.str(this, "bottom_type"))) {
            String[][] items = { {"◀", "Back"}, {"▶", "Forward"}, {"⟳", "Reload"}, {"⌂", "Home"}, {"⋯", "Share"} };
            for (int i = 0; i < items.length; i++) {
                final int idx = i;
                addTab(items[i][0], items[i][1], false, v -> {
                    // Back and Forward do nothing when the WebView has no history in that
                    // direction.
                    if (idx == 0 && web.canGoBack()) web.goBack();
                    else if (idx == 1 && web.canGoForward()) web.goForward();
                    else if (idx == 2) web.reload();
                    else if (idx == 3) web.loadUrl(homeUrl);
                    else if (idx == 4) shareCurrent();
                });
            }
            return;
        }
        org.json.JSONArray tabs = Config.arr(this, "tabs");
        // Configured tabs are capped at five and only the first starts highlighted.
        for (int i = 0; i < tabs.length() && i < 5; i++) {
            org.json.JSONArray t = tabs.optJSONArray(i);
            if (t == null) continue;
            final String u = resolve(t.optString(2));
            // Each tab loads its resolved URL and marks the navigation as the user's, so a remote
            // start-URL change will not override it.
            addTab(t.optString(0), t.optString(1), i == 0, v -> {
                selectTab(v); userNavigated = true; web.loadUrl(u);
            });
        }
    }

    /**
     * Builds one tab as a vertical layout of icon then label, with equal weight; selectTab relies
     * on the label being child 1.
     */
    private void addTab(String icon, String label, boolean selected, View.OnClickListener click) {
        LinearLayout tab = new LinearLayout(this);
        tab.setOrientation(LinearLayout.VERTICAL); tab.setGravity(Gravity.CENTER);
        tab.setClickable(true);
        TextView ic = new TextView(this); ic.setText(icon); ic.setTextSize(18); ic.setGravity(Gravity.CENTER);
        TextView lb = new TextView(this); lb.setText(label); lb.setTextSize(11); lb.setGravity(Gravity.CENTER);
        lb.setMaxLines(1);
        tab.addView(ic); tab.addView(lb);
        tab.setOnClickListener(v -> {
            if (Config.bool(this, "tap_sound")) v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
            click.onClick(v);
        });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        bottomNav.addView(tab, p);
        lb.setTextColor(selected ? primary : 0xFF7A84A8);
    }

    /**
     * Colors every tab label grey except the tapped one; each child of bottomNav must be a tab
     * made by addTab.
     */
    private void selectTab(View sel) {
        for (int i = 0; i < bottomNav.getChildCount(); i++) {
            LinearLayout tab = (LinearLayout) bottomNav.getChildAt(i);
            TextView lb = (TextView) tab.getChildAt(1);
            lb.setTextColor(tab == sel ? primary : 0xFF7A84A8);
        }
    }

    // ---------- floating action buttons (chat + social) ----------
    private void setupFabs() {
        com.google.android.material.floatingactionbutton.FloatingActionButton chatFab =
                findViewById(R.id.chatFab);
        // The chat button shows only when chat is on with a URL and chat_where is not "menu".
        if (Config.bool(this, "chat") && !Config.str(this, "tawk_url").isEmpty()
                && !"menu".equals(Config.str(this, "chat_where"))) {
            chatFab.setVisibility(View.VISIBLE);
            chatFab.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
                    Config.color(this, "chat_color", 0xFF03A84E)));
            chatFab.setOnClickListener(v -> startActivity(new Intent(this, ChatActivity.class)));
        }
        java.util.List<String[]> socials = socials();
        String where = Config.str(this, "social_where");
        com.google.android.material.floatingactionbutton.FloatingActionButton socialFab =
                findViewById(R.id.socialFab);
        if (!socials.isEmpty() && ("float".equals(where) || "both".equals(where))) {
            socialFab.setVisibility(View.VISIBLE);
            socialFab.setBackgroundTintList(android.content.res.ColorStateList.valueOf(primary));
            String[] labels = new String[socials.size()];
            for (int i = 0; i < labels.length; i++) labels[i] = socials.get(i)[0];
            // The social button opens a list of labels; the chosen index maps back to the same
            // pair in socials.
            socialFab.setOnClickListener(v -> new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Follow us")
                    .setItems(labels, (d, which) -> openExternal(socials.get(which)[1]))
                    .show());
        }
    }

    // navigation URL: absolute stays, /path resolves to bundled file or server
    private String resolve(String target) {
        if (target == null || target.isEmpty()) return homeUrl;
        if (target.startsWith("http://") || target.startsWith("https://")) return target;
        if (!target.startsWith("/")) target = "/" + target;
        if (Config.bundled(this)) return "https://appassets.androidplatform.net/www/" + target.substring(1);
        Uri su = Uri.parse(Config.startUrl(this));
        return su.getScheme() + "://" + su.getAuthority() + target;
    }

    // ---------- web ----------
    private void setupWebView() {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        boolean zoom = Config.bool(this, "zoom");
        // Pinch zoom follows the zoom flag, while on-screen zoom buttons are always hidden.
        s.setSupportZoom(zoom); s.setBuiltInZoomControls(zoom); s.setDisplayZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Local files are not opened through file: URLs; bundled pages are served through
        // shouldInterceptRequest under the asset host instead.
        s.setAllowFileAccess(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setGeolocationEnabled(Config.hasPermission(this, "location"));
        String forcedUa = Config.str(this, "user_agent");
        // A configured user agent wins; otherwise desktop mode sends a fixed desktop string, and
        // the default keeps the system agent with the app tag appended so the site can recognise
        // the app.
        if (!forcedUa.isEmpty()) s.setUserAgentString(forcedUa);
        else if (Config.bool(this, "desktop_mode"))
            s.setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Safari/537.36 W2DApp/7.8");
        else
            s.setUserAgentString(s.getUserAgentString() + " W2DApp/7.8");

        // Without keep_cache the HTTP cache is wiped on each launch; in offline_mode with no
        // network, cached copies are used before the network.
        if (!Config.bool(this, "keep_cache")) web.clearCache(true);
        s.setCacheMode(Config.bool(this, "offline_mode") && !isOnline()
                ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);
        web.setSoundEffectsEnabled(Config.bool(this, "tap_sound"));

        android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        // One Bridge instance forwards calls from either injection path below into onBridge.
        Bridge bridge = new Bridge(this::onBridge);

        // Earliest possible injection: runs before any page script.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                java.util.Set<String> origins = new java.util.HashSet<>();
                origins.add("https://appassets.androidplatform.net");
                Uri su = Uri.parse(Config.startUrl(this));
                if (su.getHost() != null && !Config.bundled(this)) {
                    String h = su.getHost().replaceFirst("^www\\.", "");
                    String sch = su.getScheme() == null ? "https" : su.getScheme();
                    origins.add(sch + "://" + h);
                    origins.add(sch + "://*." + h);
                    if (su.getPort() > 0) { origins.clear(); origins.add(sch + "://" + su.getHost() + ":" + su.getPort()); }
                }
                // Scripts and the message listener share the same origin list, so injection and
                // bridge access cover the same frames.
                WebViewCompat.addDocumentStartJavaScript(web, Bridge.js(this) + Bridge.extras(this), origins);
                // W2DNative goes only into frames from these origins, so a foreign frame inside one
                // of our pages cannot call it.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
                    WebViewCompat.addWebMessageListener(web, "W2DNative", origins, bridge);
                // Only set when both calls succeeded; an exception leaves it false so the fallback
                // injection below runs.
                docStartScripts = true;
            } catch (Exception ignored) {}
        }
        // A WebView that cannot tell frames apart gives every frame the interface; onBridge then
        // checks the page that is showing.
        if (!docStartScripts || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
            web.addJavascriptInterface(bridge, "W2DNative");

        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING))
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(s, Config.bool(this, "dark_mode"));

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Only a main-frame navigation with a user gesture counts as user navigation;
                // redirects and script navigations do not.
                if (req.isForMainFrame() && req.hasGesture()) { // real tap = user navigation
                    userNavigated = true;
                    if (Config.bool(MainActivity.this, "tap_sound")) view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                }
                return handleUrl(req.getUrl());
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Request order matters: bundled assets first, then /__w2d/ helper files, then ad
                // blocking; anything else goes to the network.
                if (LocalAssets.handles(u)) return LocalAssets.serve(MainActivity.this, u);
                if (u.getPath() != null && u.getPath().startsWith("/__w2d/")) {
                    // substring(7) drops the "/__w2d/" prefix, so "/__w2d/app.js" asks Bridge for
                    // "app.js"; a null asset falls through to the other checks.
                    WebResourceResponse asset = Bridge.asset(MainActivity.this, u.getPath().substring(7));
                    if (asset != null) return asset;
                }
                // Ad blocking only touches subresources; a blocked host gets an empty 200 text
                // response instead of a failed request.
                if (Config.bool(MainActivity.this, "adblock") && !req.isForMainFrame()
                        && AdBlock.blocked(u.getHost()))
                    return new WebResourceResponse("text/plain", "utf-8",
                            new java.io.ByteArrayInputStream(new byte[0]));
                return super.shouldInterceptRequest(view, req);
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap f) {
                // Each new page clears the error flag, so only an error during this load keeps the
                // offline view.
                mainFrameError = false; lastUrl = url;
                if (Config.bool(MainActivity.this, "progress_bar")) progress.setVisibility(View.VISIBLE);
            }
            @Override public void onPageFinished(WebView view, String url) {
                lastUrl = url;
                swipe.setRefreshing(false); progress.setVisibility(View.GONE);
                if (!mainFrameError) offline.setVisibility(View.GONE);
                // Flushing after each page stores cookies to disk so a login survives the app
                // being killed.
                android.webkit.CookieManager.getInstance().flush();
                // the extras come from the document-start script when that path is available
                if (!docStartScripts) view.evaluateJavascript(Bridge.js(MainActivity.this) + Bridge.extras(MainActivity.this), null);
                else view.evaluateJavascript(Bridge.js(MainActivity.this), null);
                injectCustom(view, url);
                // First-load actions run once per activity: close a splash that waits for the
                // page, or show the app-open ad when there is no splash.
                if (!firstLoadDone) {
                    firstLoadDone = true;
                    if (Config.bool(MainActivity.this, "splash_until_loaded")) hideSplash();
                    // without a splash, the app-open ad shows after the first load
                    if (!Config.bool(MainActivity.this, "splash_on")
                            && Config.bool(MainActivity.this, "ads") && !pin.showing)
                        AdsHelper.showOpen(MainActivity.this, launchNo <= 1);
                }
                if (Config.bool(MainActivity.this, "ads")) AdsHelper.onPageLoaded(MainActivity.this);
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest req, android.webkit.WebResourceError error) {
                // Subresource errors are ignored; a main-frame error shows the offline screen only
                // when the device has no network, otherwise the WebView's own error page stays.
                if (req.isForMainFrame()) {
                    mainFrameError = true; swipe.setRefreshing(false);
                    if (!isOnline()) { offline.setVisibility(View.VISIBLE); hideSplash(); }
                }
            }
        });

        web.setWebChromeClient(chrome = new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int p) {
                progress.setProgress(p); if (p >= 100) progress.setVisibility(View.GONE);
            }
            @Override public void onShowCustomView(View view, CustomViewCallback cb) {
                // Only one full-screen view at a time; a second request is dismissed at once
                // through its callback.
                if (customView != null) { cb.onCustomViewHidden(); return; }
                customView = view; customCb = cb;
                view.setBackgroundColor(0xFF000000);
                root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Full-screen video hides all system bars; onHideCustomView shows them and then
                // reapplies the configured screen mode.
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).hide(WindowInsetsCompat.Type.systemBars());
            }
            @Override public void onHideCustomView() {
                if (customView == null) return;
                root.removeView(customView); customView = null;
                if (customCb != null) customCb.onCustomViewHidden(); customCb = null;
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).show(WindowInsetsCompat.Type.systemBars());
                applyScreenMode();
            }
            @Override public void onReceivedTitle(WebView view, String title) {
                // Titles that start with "http" are ignored, since that is the URL shown before a
                // page supplies its own title.
                if (Config.bool(MainActivity.this, "title_from_page") && title != null && !title.startsWith("http"))
                    bar.setTitle(title);
            }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // An unanswered earlier chooser is answered with null before the new callback
                // replaces it, so the WebView is not left waiting for it.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = cb;
                try {
                    Intent i = params.createIntent();
                    if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    suppressLock = true;
                    filePicker.launch(i);
                    return true;
                } catch (android.content.ActivityNotFoundException e) { fileCallback = null; return false; }
            }
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
                // invoke's last argument false means the answer is not remembered, so the page is
                // asked again on its next request.
                if (!Config.hasPermission(MainActivity.this, "location")) { cb.invoke(origin, false, false); return; }
                if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    cb.invoke(origin, true, false);
                } else {
                    geoCallback = cb; geoOrigin = origin;
                    // Both fine and coarse location are requested; either grant lets the page use
                    // geolocation.
                    ask(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, () -> {
                        if (geoCallback != null)
                            geoCallback.invoke(geoOrigin, granted(Manifest.permission.ACCESS_FINE_LOCATION)
                                    || granted(Manifest.permission.ACCESS_COARSE_LOCATION), false);
                        geoCallback = null;
                    });
                }
            }
            @Override public void onPermissionRequest(final android.webkit.PermissionRequest req) {
                // Only camera and microphone are mapped, and only when config allows each one; a
                // request for anything else ends up denied.
                runOnUiThread(() -> {
                java.util.List<String> need = new java.util.ArrayList<>();
                for (String r : req.getResources()) {
                    if (android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r) && Config.hasPermission(MainActivity.this, "camera"))
                        need.add(Manifest.permission.CAMERA);
                    if (android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r) && Config.hasPermission(MainActivity.this, "microphone"))
                        need.add(Manifest.permission.RECORD_AUDIO);
                }
                if (need.isEmpty()) { req.deny(); return; }
                pendingWebPermission = req;
                ask(need.toArray(new String[0]), () -> {
                    java.util.List<String> ok = new java.util.ArrayList<>();
                    // After the dialog, each requested resource is granted only if its Android
                    // permission is now held, so a partial grant passes just those resources.
                    for (String r : pendingWebPermission.getResources()) {
                        if (android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r) && granted(Manifest.permission.CAMERA)) ok.add(r);
                        if (android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r) && granted(Manifest.permission.RECORD_AUDIO)) ok.add(r);
                    }
                    if (ok.isEmpty()) pendingWebPermission.deny();
                    else pendingWebPermission.grant(ok.toArray(new String[0]));
                    pendingWebPermission = null;
                });
                });
            }
        });

        web.setDownloadListener((url, ua, disp, mime, len) -> {
            // blob: and data: URLs cannot be fetched by DownloadManager, so they are refused with
            // a message.
            if (url.startsWith("blob:") || url.startsWith("data:")) {
                android.widget.Toast.makeText(this, "This download type isn't supported in the app.", android.widget.Toast.LENGTH_LONG).show();
                return;
            }
            Runnable dl = () -> {
                try {
                    DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
                    String fn = URLUtil.guessFileName(url, disp, mime);
                    r.setMimeType(mime);
                    // The page's cookies and user agent are sent with the download so files behind
                    // a login still download.
                    r.addRequestHeader("Cookie", android.webkit.CookieManager.getInstance().getCookie(url));
                    r.addRequestHeader("User-Agent", ua);
                    r.setTitle(fn);
                    r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    r.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, fn);
                    ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
                    android.widget.Toast.makeText(this, "Downloading " + fn, android.widget.Toast.LENGTH_SHORT).show();
                } catch (Exception e) { openExternal(url); }
            };
            // Only Android 9 and below need write permission for the public Downloads folder, and
            // only when the app config enables storage.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P
                    && Config.hasPermission(this, "storage") && !granted(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                ask(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, dl);
            else dl.run();
        });
    }

    // ---------- custom css / js ----------
    private void injectCustom(WebView v, String url) {
        StringBuilder js = new StringBuilder();
        String css = Config.str(this, "custom_css");
        if (!css.isEmpty())
            js.append("(function(){var s=document.getElementById('w2d-css');if(!s){s=document.createElement('style');s.id='w2d-css';(document.head||document.documentElement).appendChild(s)}s.textContent=")
              .append(JSONObject.quote(css)).append("})();");
        String custom = Config.str(this, "custom_js");
        // The newline before the closing brace keeps a trailing // comment in the custom code from
        // swallowing the catch.
        if (!custom.isEmpty()) js.append("try{").append(custom).append("\n}catch(e){console.error(e)};");
        org.json.JSONArray scripts = Config.arr(this, "user_scripts");
        for (int i = 0; i < scripts.length(); i++) {
            org.json.JSONArray it = scripts.optJSONArray(i);
            // Each user_scripts entry is a pattern and code pair; an empty pattern is skipped
            // because every URL would contain it.
            if (it == null || url == null || it.optString(0).isEmpty()) continue;
            if (url.contains(it.optString(0))) // run when the URL contains the pattern
                js.append("try{").append(it.optString(1)).append("\n}catch(e){console.error(e)};");
        }
        if (js.length() > 0) v.evaluateJavascript(js.toString(), null);
    }

    // ---------- url handling + allowed domains ----------
    private boolean handleUrl(Uri uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (scheme.equals("http") || scheme.equals("https")) {
            if (LocalAssets.handles(uri)) return false;
            String host = uri.getHost() == null ? "" : uri.getHost().replaceFirst("^www\\.", "");
            // An empty homeHost treats every host as inside; matching is exact or by subdomain, so
            // "a.shop.test" is inside "shop.test" but "badshop.test" is not.
            boolean inside = homeHost.isEmpty() || host.equals(homeHost) || host.endsWith("." + homeHost);
            // Store links always go to an outside app.
            if (host.equals("play.google.com")) { openExternal(uri.toString()); return true; }
            if ((!Config.bundled(this) && (inside || !Config.bool(this, "open_external"))) || isOAuthHost(host)) {
                return false;           // handled inside; login flows must stay in-view
            }
            openExternal(uri.toString());
            return true;
        }
        if (scheme.equals("intent")) {
            Intent i = null;
            try {
                // intent: URLs are parsed, then component and selector are cleared and BROWSABLE
                // added, so the system resolves them by action and data among browsable activities
                // only. If that fails, the page's browser_fallback_url is loaded when present.
                i = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                i.addCategory(Intent.CATEGORY_BROWSABLE); i.setComponent(null); i.setSelector(null);
                startActivity(i);
            } catch (Exception e) {
                String fb = i == null ? null : i.getStringExtra("browser_fallback_url");
                if (fb != null) web.loadUrl(fb);
            }
            return true;
        }
        // Any other scheme, such as mailto:, tel: or market:, is handed to the system.
        openExternal(uri.toString());
        return true;
    }

    private boolean isOAuthHost(String host) {
        return host.equals("accounts.google.com") || host.endsWith(".facebook.com")
                || host.equals("facebook.com") || host.equals("appleid.apple.com");
    }

    /**
     * When no app handles a market: link, it retries once with the Play Store web address; any
     * other failure shows a toast and turns suppressLock back off since no screen opened.
     */
    private void openExternal(String url) {
        try {
            suppressLock = true;   // external app/oauth/chooser isn't a "real" background
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (android.content.ActivityNotFoundException e) {
            suppressLock = false;
            if (url.startsWith("market://")) openExternal(url.replace("market://", "https://play.google.com/store/apps/"));
            else android.widget.Toast.makeText(this, "No app found to open this link.", android.widget.Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Picks the URL an intent should open, in this order: permission rationale actions go to the
     * privacy page, a push "link" extra, stored shared files, shared text, an http(s) data URI,
     * then the app's custom scheme; anything else returns fallback.
     */
    private String intentUrl(Intent i, String fallback) {
        if (i == null) return fallback;
        // Health Connect: open the page that explains this app's data use
        if ("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE".equals(i.getAction())
                || "android.intent.action.VIEW_PERMISSION_USAGE".equals(i.getAction()))
            return !privacyUrl().isEmpty() ? privacyUrl() : fallback;
        String link = i.getStringExtra("link");   // push tap carries a target URL
        if (link != null && link.startsWith("http")) return link;
        if (Config.bool(this, "share_files") && Prefs.p(this).contains("shared_meta")
                && isFileIntent(i))
            return homeUrl + (homeUrl.contains("?") ? "&" : "?") + "w2d_shared_files=1";
        if (Intent.ACTION_SEND.equals(i.getAction()) && Config.bool(this, "share_target")) {
            String shared = i.getStringExtra(Intent.EXTRA_TEXT);
            if (shared != null)
                return homeUrl + (homeUrl.contains("?") ? "&" : "?") + "w2d_shared=" + Uri.encode(shared);
        }
        Uri uri = i.getData();
        if (uri == null) return fallback;
        String s = uri.toString();
        if (s.startsWith("http")) return s;     // App Links (https) open the page directly
        String scheme = Config.str(this, "scheme");
        if (!scheme.isEmpty() && scheme.equals(uri.getScheme()))
            return resolve("/" + (uri.getHost()==null?"":uri.getHost()) + (uri.getPath()==null?"":uri.getPath()) + (uri.getQuery()!=null?"?"+uri.getQuery():""));
        return fallback;
    }

    /**
     * True for multi-file sends, single sends with a stream and views of content: or file: URIs.
     */
    private static boolean isFileIntent(Intent i) {
        String a = i.getAction();
        if (Intent.ACTION_SEND_MULTIPLE.equals(a)) return true;
        if (Intent.ACTION_SEND.equals(a)) return i.getParcelableExtra(Intent.EXTRA_STREAM) != null;
        if (Intent.ACTION_VIEW.equals(a) && i.getData() != null) {
            String s = i.getData().getScheme();
            return "content".equals(s) || "file".equals(s);
        }
        return false;
    }

    private void shareCurrent() {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, web.getUrl() == null ? homeUrl : web.getUrl()), "Share"));
    }

    /**
     * Back closes things from the top down: PIN screen, full-screen video, drawer, web history,
     * then exit. With the PIN showing, the task moves to the back instead, so Back cannot skip the
     * lock.
     */
    private void onBack() {
        if (pin.showing) { moveTaskToBack(true); return; }   // can't exit without the PIN
        if (customView != null) { chrome.onHideCustomView(); return; }
        if (drawer.isDrawerOpen(GravityCompat.START)) { drawer.closeDrawer(GravityCompat.START); return; }
        if (web.canGoBack()) { web.goBack(); return; }
        if (Config.bool(this, "exit_confirm")) {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Exit " + getString(R.string.app_name) + "?").setMessage("Are you sure you want to close the app?")
                    .setNegativeButton("Cancel", null).setPositiveButton("Exit", (d,w)-> finish()).show();
        } else finish();
    }

    // ---------- remote config (maintenance / force update / announcement) ----------
    private void applyRemote(JSONObject r) {
        if (r == null || isFinishing()) return;

        // panel changes apply WITHOUT an app update (server-driven)
        String rs = r.optString("start_url", "");
        // Only a changed start URL is stored and applied; an empty value falls back to the
        // configured start URL, and the page reloads only when the user has not navigated yet.
        if (!rs.equals(Prefs.p(this).getString("remote_start", ""))) {
            Prefs.p(this).edit().putString("remote_start", rs).apply();
            homeUrl = rs.isEmpty() ? Config.startUrl(this) : rs;
            if (!userNavigated) web.loadUrl(homeUrl);
        }
        String rc = r.optString("color", "");
        // Color.parseColor throws on text it cannot parse, which is caught so a bad color leaves
        // the current one.
        if (!rc.isEmpty()) { try { primary = android.graphics.Color.parseColor(rc); applyColors(); } catch (Exception ignored) {} }
        if (r.has("ads")) AdsHelper.setEnabled(r.optBoolean("ads", true));

        String maint = r.optString("maintenance", "");
        if (!maint.isEmpty()) {
            maintenance.setText("🛠\n\n" + maint); maintenance.setVisibility(View.VISIBLE);
            hideSplash();
        } else maintenance.setVisibility(View.GONE);

        int minCode = r.optInt("min_version_code", 0);
        // A min_version_code above this build's code 70305 shows an uncancellable update dialog
        // and returns before the announcement.
        if (minCode > 70305) {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Update required")
                    .setMessage("A newer version of " + getString(R.string.app_name) + " is available. Please update to keep using the app.")
                    .setCancelable(false)
                    .setPositiveButton("Update", (d, w) -> { openExternal("market://details?id=" + getPackageName()); finish(); })
                    .show();
            return;
        }

        JSONObject ann = r.optJSONObject("announcement");
        if (ann != null && !ann.optString("text", "").isEmpty()
                && !ann.optString("id", "").equals(Prefs.p(this).getString("ann_seen", ""))) {
            // The id is stored before the dialog shows, so each announcement id is shown at most
            // once even if the app closes before the delay ends.
            Prefs.p(this).edit().putString("ann_seen", ann.optString("id")).apply();
            ui.postDelayed(() -> {
                if (isFinishing()) return;
                new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("📢 " + getString(R.string.app_name))
                        .setMessage(ann.optString("text")).setPositiveButton("OK", null).show();
            }, 3200);
        }
    }

    // ---------- privacy consent ----------
    private void privacyConsent() {
        if (!Config.bool(this, "privacy_accept")) return;
        if (Prefs.p(this).getBoolean("privacy_ok", false)) return;
        if (privacyUrl().isEmpty()) return;
        ui.postDelayed(() -> {
            if (isFinishing()) return;
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Privacy policy")
                    .setMessage("Please read and accept our privacy policy to continue.")
                    .setCancelable(false)
                    .setNeutralButton("Read", (d, w) -> { web.loadUrl(privacyUrl());
                        privacyConsent(); })
                    .setNegativeButton("Exit", (d, w) -> finish())
                    .setPositiveButton("Accept", (d, w) -> Prefs.p(this).edit().putBoolean("privacy_ok", true).apply())
                    .show();
        }, 1500);
    }

    private void askPushIfNeeded(int launches) {
        String provider = Config.str(this, "push_provider");
        if ("off".equals(provider) || provider.isEmpty()) return;
        String when = Config.str(this, "push_ask");
        // "first" prompts on launch 1 and "third" on launch 3; any other value or launch count
        // asks nothing.
        boolean ok = ("first".equals(when) && launches == 1) || ("third".equals(when) && launches == 3);
        if (ok) ui.postDelayed(this::askPush, 4000);
    }

    private void askPush() {
        // The "os" provider asks through PushHelper; others request POST_NOTIFICATIONS directly,
        // which exists only from Android 13 (API 33).
        if ("os".equals(Config.str(this, "push_provider"))) PushHelper.requestPermission();
        else if (android.os.Build.VERSION.SDK_INT >= 33 && !granted(Manifest.permission.POST_NOTIFICATIONS))
            ask(new String[]{Manifest.permission.POST_NOTIFICATIONS}, () -> {});
    }

    // ---------- JS bridge ----------
    private void onBridge(String action, String payload, String callbackId) {
        runOnUiThread(() -> {
            // bridge only answers our own pages: domain OR a bundled file
            String cu = lastUrl == null ? "" : lastUrl;
            Uri cur = Uri.parse(cu);
            String ch = cur.getHost() == null ? "" : cur.getHost().replaceFirst("^www\\.", "");
            // The check uses the last loaded URL, so a bridge call is refused unless the current
            // page is a bundled asset or on homeHost or a subdomain of it.
            boolean allowed = LocalAssets.handles(cur) || ch.equals(homeHost) || ch.endsWith("." + homeHost);
            if (!allowed) { reply(callbackId, "{\"error\":\"not allowed on this page\"}"); return; }
            JSONObject o;
            // A missing or malformed payload becomes an empty object, so optX calls below return
            // their defaults.
            try { o = new JSONObject(payload == null ? "{}" : payload); } catch (Exception e) { o = new JSONObject(); }
            try {
                switch (action) {
                    case "share": {
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, (o.optString("text") + " " + o.optString("url")).trim()), "Share"));
                        reply(callbackId, "true"); return;
                    }
                    case "vibrate": {
                        android.os.Vibrator v = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
                        // Duration defaults to 200 ms and is clamped to 10..5000, so 9000 becomes
                        // 5000 and 0 becomes 10.
                        if (v != null) v.vibrate(android.os.VibrationEffect.createOneShot(Math.max(10, Math.min(5000, o.optInt("ms", 200))), android.os.VibrationEffect.DEFAULT_AMPLITUDE));
                        reply(callbackId, "true"); return;
                    }
                    case "flashlight": {
                        if (!Config.bool(this, "flashlight")) { reply(callbackId, "false"); return; }
                        android.hardware.camera2.CameraManager cm = (android.hardware.camera2.CameraManager) getSystemService(CAMERA_SERVICE);
                        for (String id : cm.getCameraIdList()) {
                            android.hardware.camera2.CameraCharacteristics characteristics = cm.getCameraCharacteristics(id);
                            Boolean flash = characteristics.get(android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE);
                            // The torch is switched on the first camera that reports a flash; with
                            // none it answers false.
                            if (flash != null && flash) { cm.setTorchMode(id, o.optBoolean("on")); reply(callbackId, "true"); return; }
                        }
                        reply(callbackId, "false"); return;
                    }
                    case "print": {
                        if (!Config.bool(this, "print")) { reply(callbackId, "false"); return; }
                        android.print.PrintManager pm = (android.print.PrintManager) getSystemService(PRINT_SERVICE);
                        String jn = getString(R.string.app_name);
                        pm.print(jn, web.createPrintDocumentAdapter(jn), new android.print.PrintAttributes.Builder().build());
                        reply(callbackId, "true"); return;
                    }
                    case "scan": {
                        if (!Config.bool(this, "scanner")) { reply(callbackId, "{\"error\":\"scanner not enabled\"}"); return; }
                        suppressLock = true;
                        // The scan result goes back as a quoted JS string, or null when nothing
                        // was scanned.
                        scanner.scan(result -> reply(callbackId, result == null ? "null" : JSONObject.quote(result)));
                        return;
                    }
                    case "askPush":
                        askPush(); reply(callbackId, "true"); return;
                    case "showRewarded":
                        suppressLock = true;
                        AdsHelper.showRewarded(this, r -> runOnUiThread(() -> reply(callbackId, r)));
                        return;
                    case "rewardedReady": {
                        reply(callbackId, AdsHelper.rewardedReady() ? "true" : "false");
                        return; }
                    case "appInfo": {
                        JSONObject info = new JSONObject();
                        info.put("package", getPackageName());
                        info.put("version", "7.8");
                        info.put("versionCode", 70305);
                        info.put("android", android.os.Build.VERSION.RELEASE);
                        reply(callbackId, info.toString());
                        return;
                    }
                    case "video.state":  // page reports a playing <video> for auto-PiP
                        videoPlaying = o.optBoolean("playing");
                        if (o.optInt("w") > 0 && o.optInt("h") > 0) {
                            // The ratio is clamped between 0.42 and 2.39: 1920x1080 stays as
                            // given, 3000x1000 becomes 239/100 and 400x1000 becomes 42/100.
                            double ar = (double) o.optInt("w") / o.optInt("h");
                            videoRatio = ar > 2.39 ? new android.util.Rational(239,100)
                                       : ar < 0.42 ? new android.util.Rational(42,100)
                                       : new android.util.Rational(o.optInt("w"), o.optInt("h"));
                        }
                        // From API 31 the params let the system enter picture-in-picture on Home
                        // by itself while the video plays.
                        if (android.os.Build.VERSION.SDK_INT >= 31 && Config.bool(this, "pip"))
                            setPictureInPictureParams(new android.app.PictureInPictureParams.Builder()
                                    .setAspectRatio(videoRatio).setAutoEnterEnabled(videoPlaying).build());
                        return;
                    default:
                        // Unmatched actions go to Features; when it does not claim the action, the
                        // page gets an "unknown" error.
                        if (features.handle(action, o, r -> runOnUiThread(() -> reply(callbackId, r)))) return;
                        reply(callbackId, "{\"error\":\"unknown\"}");
                }
            } catch (Exception e) { reply(callbackId, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}"); }
        });
    }

    /**
     * Resolves the page's pending call via W2D._resolve; value is inserted as raw JavaScript, so
     * it must be JSON text or a quoted string. A null id means the page expects no answer.
     */
    private void reply(String id, String value) {
        if (id == null) return;
        web.evaluateJavascript("window.W2D&&W2D._resolve(" + JSONObject.quote(id) + "," + value + ")", null);
    }

    // ---------- dev shake-to-reload ----------
    private void startShakeReload() {
        sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensors == null) return;
        android.hardware.Sensor acc = sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
        if (acc == null) return;
        final long[] last = {0};
        shake = new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent e) {
                // Acceleration magnitude in units of gravity; readings (20, 15, 10) give about
                // 2.75 and trigger a reload, while a phone at rest reads about 1.
                double g = Math.sqrt(e.values[0]*e.values[0] + e.values[1]*e.values[1] + e.values[2]*e.values[2]) / SensorManager.GRAVITY_EARTH;
                // After a reload, further shakes are ignored for 1.5 s so one shake does not
                // reload repeatedly.
                if (g > 2.6 && System.currentTimeMillis() - last[0] > 1500) {
                    last[0] = System.currentTimeMillis();
                    web.reload(); android.widget.Toast.makeText(MainActivity.this, "Reloading…", android.widget.Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onAccuracyChanged(android.hardware.Sensor s, int a) {}
        };
        sensors.registerListener(shake, acc, SensorManager.SENSOR_DELAY_UI);
        android.widget.Toast.makeText(this, "Live dev build: shake to reload", android.widget.Toast.LENGTH_LONG).show();
    }

    // ---------- permissions + pickers ----------
    private void setupLaunchers() {
        // Multiple picks arrive as ClipData and a single pick as data; a cancelled or empty result
        // sends null, which the WebView treats as no file chosen.
        filePicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (fileCallback == null) return;
            Uri[] res = null;
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                Intent d = result.getData();
                if (d.getClipData() != null) {
                    res = new Uri[d.getClipData().getItemCount()];
                    for (int i = 0; i < res.length; i++) res[i] = d.getClipData().getItemAt(i).getUri();
                } else if (d.getData() != null) res = new Uri[]{d.getData()};
            }
            fileCallback.onReceiveValue(res); fileCallback = null;
        });
        permLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
            // The pending callback is taken and cleared before running, so it runs once, and the
            // lock suppression ends with the dialog.
            Runnable r = afterPermissions; afterPermissions = null;
            suppressLock = false;
            if (r != null) r.run();
        });
    }

    // Run callback after the runtime permission dialog settles (used by WebView + runtime asks)
    private void ask(String[] perms, Runnable thenRun) {
        afterPermissions = thenRun;
        suppressLock = true;     // the OS permission dialog isn't a background
        permLauncher.launch(perms);
    }

    private boolean granted(String p) {
        return ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Counts as online when the active network reports internet capability; with no
     * ConnectivityManager it assumes online so loading is not blocked.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return true;
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
