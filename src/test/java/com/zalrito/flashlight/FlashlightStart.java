package com.zalrito.flashlight;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (the README's start command; not part of the plain test run). Robolectric is
 * the host: on a device with a camera flash it starts the activity that the manifest's launcher
 * entry names, places the widget on a home screen, prints the torch state and saves a screenshot
 * to target/flashlight.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlashlightStart {

    @Test
    public void start() throws Exception {
        Device.withFlash();
        Intent launch = Device.context().getPackageManager()
                .getLaunchIntentForPackage(Device.context().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        FlashlightActivity activity = (FlashlightActivity) controller.get();
        Device.waitFor("the start-up check", () -> activity.hasFlash && Device.torchOn());

        int widgetId = shadowOf(AppWidgetManager.getInstance(activity))
                .createWidget(FlashlightWidget.class, R.layout.flashlight_widget);
        System.out.println("Started " + launcher.getSimpleName() + "; torch of camera " + Device.CAMERA
                + " is " + (Device.torchOn() ? "on" : "off") + "; widget " + widgetId + " placed");

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/flashlight.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/flashlight.png");
        controller.pause().stop().destroy();
    }
}
