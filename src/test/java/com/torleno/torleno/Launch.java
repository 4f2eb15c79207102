/*
 * Starts MainActivity under Robolectric through setup and window focus, builds and starts
 * MainService from the service intent the activity asked for, and opens LinkActivity with a VIEW
 * intent when the link property is set. It then runs the main looper for three seconds of
 * simulated time so posted work settles, prints every captured log line, and draws the decor view
 * into a bitmap saved as target/screen.png.
 */
package com.torleno.torleno;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric, as Android would run it: `mvn -q test -Dtest=Launch`, with
 * an optional -Dlink=URI handed to LinkActivity. Prints the log and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void run() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // Robolectric only records startService, so the service is built here by hand; if no
        // service intent was recorded, this step is skipped.
        Intent service = shadowOf(activity).getNextStartedService();
        if (service != null)
            Robolectric.buildService(MainService.class, service).create().startCommand(0, 1);
        String link = System.getProperty("link");
        if (link != null && !link.isEmpty())
            Robolectric.buildActivity(LinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            System.out.println(item.type + " " + item.tag + ": " + item.msg);

        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
