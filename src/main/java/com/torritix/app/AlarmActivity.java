/*
 * Builds an alarm screen in code from the intent's title, text and optional link extras, then
 * rings the device's default alarm sound until the user ends it. Stop, Open and Back all lead to
 * stop(), which silences the tone, clears notification 7700 and finishes the activity, so every
 * way out leaves the same state.
 */
package com.torritix.app;

import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

/** Full-screen alarm: shows its title and text and rings until Stop (or Open, with a link). */
public class AlarmActivity extends AppCompatActivity {

    private Ringtone tone;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the window.
        setTheme(R.style.Theme_W2D);
        super.onCreate(savedInstanceState);
        String link = getIntent().getStringExtra("link");

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setBackgroundColor(0xFF0B1020);
        TextView title = new TextView(this);
        title.setText("⏰ " + getIntent().getStringExtra("title"));
        title.setTextColor(0xFFFFFFFF); title.setTextSize(28); title.setGravity(Gravity.CENTER);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("text"));
        text.setTextColor(0xFFDDDDDD); text.setTextSize(18); text.setGravity(Gravity.CENTER);
        col.addView(title);
        col.addView(text);
        Button stop = new Button(this);
        stop.setText("Stop");
        stop.setOnClickListener(v -> stop());
        col.addView(stop);
        // The Open button appears only when a non-empty link extra came with the intent.
        if (link != null && !link.isEmpty()) {
            Button open = new Button(this);
            open.setText("Open");
            open.setOnClickListener(v -> {
                // Sends Notif.open's pending intent for the link under the same 7700 code; a
                // failed send is ignored so the alarm still stops.
                try { Notif.open(this, link, 7700).send(); } catch (Exception ignored) {}
                stop();
            });
            col.addView(open);
        }
        setContentView(col);
        // Back is taken over so that leaving the screen cannot leave the tone ringing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { stop(); }
        });

        // getRingtone can return null when no alarm sound is available; the screen then shows
        // silently.
        tone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        if (tone != null) {
            tone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            // Looping needs API 28; on older versions the tone plays through once.
            if (Build.VERSION.SDK_INT >= 28) tone.setLooping(true);
            tone.play();
        }
    }

    private void stop() {
        if (tone != null) tone.stop();
        NotificationManagerCompat.from(this).cancel(7700);
        finish();
    }

    @Override protected void onDestroy() {
        // Covers the activity ending without stop(), so the tone never outlives the screen.
        if (tone != null) tone.stop();
        super.onDestroy();
    }
}
