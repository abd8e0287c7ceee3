/*
 * A single Robolectric run that starts BackendStub on port 8080, launches MainActivity, logs in
 * through the real dialog, waits until a latency reading and the latency button are both shown,
 * then draws the window into target/screen.png. Screen size and density come from the @Config
 * qualifiers, and native graphics mode makes the drawing produce real pixels.
 */
package com.lantatec.vpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, `mvn -q test -Dtest=Launch`: starts the backend stand-in on 127.0.0.1:8080,
 * starts MainActivity, logs in with the stand-in's demo account and saves the screen to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class Launch {
    @Test public void start() throws Exception {
        BackendStub backend = new BackendStub(8080);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View screen = activity.getWindow().getDecorView();
            NodesScreenTest.fillLogin(screen, backend.url(), "demo-pass");
            // Waits until some view reads "N ms" and the latency button text is back, meaning a
            // measurement has finished.
            NodesScreenTest.waitUntil(() -> NodesScreenTest.find(screen, "\\d+ ms") != null && NodesScreenTest.find(screen, "测延迟") != null);
            // The bitmap matches the decor view's laid-out size.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("Saved target/screen.png; backend stand-in at " + backend.url());
        } finally {
            // Runs even when a step fails, so port 8080 is released.
            backend.stop();
        }
    }
}
