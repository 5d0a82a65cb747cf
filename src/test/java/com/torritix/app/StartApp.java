/*
 * Launches MainActivity once under Robolectric, with native graphics and a fixed 360×640 dp
 * screen, using whatever settings ship with the app. After letting the main looper run 4 s, it
 * prints the loaded URL, the toolbar title and which main views are visible, then draws the root
 * view into target/start.png.
 */
package com.torritix.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app in its host, Robolectric, with the shipped config (README: the start command). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            // Four seconds covers the splash and the work posted at startup, so the report shows
            // the settled screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            System.out.println("loaded:  " + shadowOf((WebView) a.findViewById(R.id.web)).getLastLoadedUrl());
            System.out.println("toolbar: " + ((MaterialToolbar) a.findViewById(R.id.toolbar)).getTitle());
            // names and ids are parallel arrays and must stay the same length and order.
            String[] names = {"toolbar", "swipe", "web", "progress", "offline", "maintenance", "chatFab",
                    "socialFab", "bottomNav", "nav"};
            int[] ids = {R.id.toolbar, R.id.swipe, R.id.web, R.id.progress, R.id.offline, R.id.maintenance,
                    R.id.chatFab, R.id.socialFab, R.id.bottomNav, R.id.nav};
            StringBuilder shown = new StringBuilder();
            // isShown is true only if the view and all its ancestors are visible.
            for (int i = 0; i < ids.length; i++)
                if (a.findViewById(ids[i]).isShown()) shown.append(' ').append(names[i]);
            System.out.println("showing:" + shown);
            View root = a.findViewById(R.id.root);
            // createBitmap throws for a zero width or height, so root must already have been laid
            // out.
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            // The relative path resolves against the working directory, and the target folder must
            // already exist.
            File out = new File("target/start.png");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("screenshot: " + out.getAbsolutePath());
        }
    }
}
