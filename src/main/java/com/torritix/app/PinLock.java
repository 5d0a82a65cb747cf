/*
 * Draws a full-screen keypad over root and checks four-digit entries in key(). With no stored PIN,
 * the first entry is kept in entered and a matching second entry stores its salted hash. With a
 * stored PIN, the hash of the entry is compared with the stored one. unlock() removes the overlay
 * and records the time, and showing stops show() from adding a second overlay.
 */
package com.torritix.app;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

/**
 * A native PIN lock drawn over the WebView. The PIN is stored as a SHA-256
 * hash salted with the package name; biometrics can unlock it when enabled.
 */
final class PinLock {

    private final AppCompatActivity activity;
    private final FrameLayout root;
    /**
     * The overlay panel while it is attached; null after unlock().
     */
    private View view;
    private TextView title, dots;
    /**
     * Holds up to four typed digits; entered holds the first of the two entries made while
     * creating a PIN.
     */
    private final StringBuilder typed = new StringBuilder();
    private String entered = null;
    boolean showing = false;

    PinLock(AppCompatActivity a, FrameLayout r) { activity = a; root = r; }

    private boolean hasPin() { return Prefs.p(activity).getString("pin", null) != null; }

    void show() {
        if (showing) return;
        showing = true;
        // Clears input left from an earlier showing.
        typed.setLength(0);
        entered = null;
        // Converts dp to px, e.g. 68 dp at density 2.0 gives 136 px.
        final float d = activity.getResources().getDisplayMetrics().density;

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Config.color(activity, "color_primary", 0xFF3B5BFD), 0xFF0B1020}));
        // Clickable so that touches on the panel don't reach the views beneath it.
        panel.setClickable(true);

        title = new TextView(activity);
        title.setTextColor(Color.WHITE); title.setTextSize(20); title.setGravity(Gravity.CENTER);
        dots = new TextView(activity);
        dots.setTextColor(Color.WHITE); dots.setTextSize(30); dots.setLetterSpacing(0.4f); dots.setGravity(Gravity.CENTER);
        dots.setPadding(0, (int) (12 * d), 0, (int) (18 * d));
        panel.addView(title);
        panel.addView(dots);

        // Keypad
        GridLayout g = new GridLayout(activity);
        g.setColumnCount(3);
        // Twelve keys in three columns make four rows; the tenth cell is the biometric key or an
        // empty placeholder that keeps "0" in the middle.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", bioAvailable() ? "\uD83D\uDC46" : "", "0", "\u232B"};
        for (final String k : keys) {
            TextView t = new TextView(activity);
            t.setText(k);
            t.setTextColor(Color.WHITE);
            t.setTextSize(24);
            t.setGravity(Gravity.CENTER);
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            // An empty placeholder gets a transparent background and no click listener.
            gd.setColor(k.isEmpty() ? 0 : 0x22FFFFFF);
            t.setBackground(gd);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = lp.height = (int) (68 * d);
            int m = (int) (9 * d);
            lp.setMargins(m, m, m, m);
            t.setLayoutParams(lp);
            if (!k.isEmpty()) t.setOnClickListener(v -> key(k));
            g.addView(t);
        }
        panel.addView(g, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        view = panel;
        root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        refresh();
        // Biometrics are offered at once only when a PIN already exists.
        if (hasPin() && bioAvailable()) showBiometric();
    }

    private void refresh() {
        // Three titles: stored PIN, first entry while creating, and the confirming entry.
        title.setText(hasPin() ? "Enter your PIN"
                : (entered == null ? "Create a 4-digit PIN" : "Enter the PIN again"));
        StringBuilder sb = new StringBuilder();
        // Always four marks, one of them filled for each digit typed so far.
        for (int i = 0; i < 4; i++) sb.append(i < typed.length() ? "\u25CF" : "\u25CB");
        dots.setText(sb.toString());
    }

    private void key(String k) {
        if (k.equals("\u232B")) {
            if (typed.length() > 0) typed.setLength(typed.length() - 1);
            refresh();
            return;
        }
        if (k.equals("\uD83D\uDC46")) { showBiometric(); return; }
        // Extra taps after four digits are ignored.
        if (typed.length() >= 4) return;
        typed.append(k);
        refresh();
        if (typed.length() < 4) return;

        String pin = typed.toString();
        // Cleared before checking, so the next attempt starts empty whatever the outcome.
        typed.setLength(0);
        // The hash is taken over package name plus PIN, e.g. the package name followed by "1234".
        String salt = activity.getPackageName();
        if (!hasPin()) {                      // no PIN yet — create one
            // The first entry is kept and the title switches to the confirming prompt.
            if (entered == null) { entered = pin; refresh(); }
            else if (entered.equals(pin)) {
                Prefs.p(activity).edit().putString("pin", Prefs.hash(salt + pin)).apply();
                unlock();
            } else { entered = null; title.setText("PINs didn't match. Try again"); }
        } else if (Prefs.hash(salt + pin).equals(Prefs.p(activity).getString("pin", ""))) {
            unlock();
        } else {
            title.setText("Wrong PIN, try again");
            // After 900 ms the normal title and empty marks come back; a mismatch while creating
            // has no such delay and keeps its message.
            refreshLater();
        }
    }

    private void refreshLater() { dots.postDelayed(this::refresh, 900); }

    private boolean bioAvailable() {
        // Needs both the pin_bio config flag and a device that can do weak biometrics.
        return Config.bool(activity, "pin_bio")
                && BiometricManager.from(activity).canAuthenticate(
                        BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    private void showBiometric() {
        // With no PIN yet nothing happens, so biometrics cannot skip creating one.
        if (!hasPin()) return;
        BiometricPrompt bp = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                new BiometricPrompt.AuthenticationCallback() {
                    // Only success is handled; a failed or cancelled prompt leaves the overlay up
                    // for the PIN.
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) { unlock(); }
                });
        bp.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.app_name))
                .setSubtitle("Unlock the app")
                .setNegativeButtonText("Use PIN")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .build());
    }

    private void unlock() {
        showing = false;
        if (view != null) root.removeView(view);
        view = null;
        // Stores the unlock time in epoch milliseconds.
        Prefs.p(activity).edit().putLong("unlocked_at", System.currentTimeMillis()).apply();
    }
}
