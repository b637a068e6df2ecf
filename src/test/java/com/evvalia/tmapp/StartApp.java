package com.evvalia.tmapp;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.evvalia.tmapp.data.TMCode;
import com.evvalia.tmapp.db.TMDB;
import com.evvalia.tmapp.db.TMDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.device.DeviceStandIn;

/**
 * The start command of the README, not a test of a job (surefire runs it only when named): a
 * device stand-in on loopback, saved in the app's list as a user would add it, then the app as a
 * launcher starts it (RDApplication first, then the manifest's LAUNCHER activity). After it has
 * settled, the screen is saved to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        DeviceStandIn device = new DeviceStandIn(System.getProperty("start.type", "PAPro"))
                .setPort(0).setSearchPorts(-1, 0).start();
        TMDevice saved = TMCode.createP2PDevice(device.getUrl());
        saved.name = device.getType() + " stand-in";
        saved.type = device.getType();
        saved.uid = device.getUid();
        TMDB.getDB().insertDevice(saved);

        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(app, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();

        // Let it settle: the saved device is probed and its online dot drawn.
        long settle = Long.getLong("start.settle", 3000);
        long end = System.currentTimeMillis() + settle;
        Waits.until(settle + 1000, () -> System.currentTimeMillis() > end);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
        device.close();
    }
}
