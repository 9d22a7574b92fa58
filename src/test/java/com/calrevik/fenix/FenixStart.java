package com.calrevik.fenix;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches the app as Android does, under Robolectric, against the station
 * stand-in, lets the stream play a few seconds, prints what the screen shows and saves a screenshot
 * to target/fenix-screen.png. Run only on request: mvn -q test -Dtest=FenixStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FenixStart
{
    @Test
    public void start() throws Exception
    {
        Host host = new Host();
        MainActivity activity = host.launch();
        long until = SystemClock.uptimeMillis() + 5000;
        Host.until(() -> SystemClock.uptimeMillis() > until);

        System.out.println("Station: " + ((TextView) activity.findViewById(R.id.txtStationName)).getText());
        System.out.println("Status:  " + host.status() + "   (seen: " + String.join(" -> ", host.statuses) + ")");
        System.out.println("Page:    " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());

        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream png = new FileOutputStream("target/fenix-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screenshot: target/fenix-screen.png");
        host.close();
    }
}
