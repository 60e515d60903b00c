/*
 * Launches the app's launcher activity under Robolectric against a WmsServer and saves a PNG of
 * the first screen it draws. The host is written through Host.writeHost before the activity is
 * built, so the app reads that address when it starts. When -Dwms.host is absent, a server is
 * started here and stopped once the picture is written.
 */
package com.telnolor.adgwmsapp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.telnolor.adgwmsapp.models.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.WmsServer;

/**
 * Starts the app as the launcher would: the manifest's launcher activity, under Robolectric, with
 * the host setting pointing at the server stand-in (-Dwms.host=127.0.0.1:PORT for one already
 * running, else one started here), and writes a PNG of the first screen (-Dpng=path).
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String address = System.getProperty("wms.host");
        // A server is started here, and stopped at the end, only when no address was given.
        WmsServer server = address == null ? WmsServer.start(0) : null;
        Host host = new Host();
        host.local_host = address != null ? address : "127.0.0.1:" + server.port();
        Host.writeHost(host);

        Context context = RuntimeEnvironment.getApplication();
        // The intent comes from the package manager, so the activity the manifest marks as
        // launcher is the one started.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idles the main looper 100 times with 20 ms sleeps, about two seconds, so background work
        // can post its results before the screen is drawn.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size and is drawn with the native graphics
        // mode the class annotation selects.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getName() + " against " + host.local_host + "; first screen: " + png);
        if (server != null) server.stop();
    }
}
