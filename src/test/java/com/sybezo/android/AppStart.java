package com.sybezo.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the app in Robolectric as the launcher would, with the
 * server-address setting pointed at -Dapp.base, prints the screen's text and writes
 * target/start-screen.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends Harness {
    @Override public void startStub() {}
    @Override public void stopStub() {}

    @Test public void start() throws Exception {
        prefs().edit().putString("base", System.getProperty("app.base")).commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context().getPackageName());
        String name = context().getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        launcher.setClassName(context(), name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app = (MainActivity) Robolectric.buildActivity(Class.forName(name).asSubclass(android.app.Activity.class), launcher).setup().get();
        idle(1500);
        System.out.println("---- " + name + " on " + System.getProperty("app.base") + " ----\n" + screen() + "----");
        View root = app.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screenshot: target/start-screen.png");
    }
}
