package com.lantatec.vpn;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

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
            NodesScreenTest.find(screen, "登录账号").performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((TextView) NodesScreenTest.find(dialog.getWindow().getDecorView(), "后台地址")).setText(backend.url());
            ((TextView) NodesScreenTest.find(dialog.getWindow().getDecorView(), "账号")).setText("demo");
            ((TextView) NodesScreenTest.find(dialog.getWindow().getDecorView(), "密码")).setText("demo-pass");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            NodesScreenTest.waitUntil(() -> NodesScreenTest.find(screen, "\\d+ ms") != null && NodesScreenTest.find(screen, "测延迟") != null);
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("Saved target/screen.png; backend stand-in at " + backend.url());
        } finally {
            backend.stop();
        }
    }
}
