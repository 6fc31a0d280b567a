package com.zalrito.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * The device that Robolectric plays for the tests and the start: a camera flash on camera "0",
 * a home screen, and waits bounded in time for the app's own threads.
 */
public final class Device {

    public static final String CAMERA = "0";

    private Device() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the device a camera flash: the system feature and camera "0" with a flash unit. */
    public static void withFlash() {
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameraManager()).addCamera(CAMERA, characteristics);
    }

    public static CameraManager cameraManager() {
        return (CameraManager) context().getSystemService(Context.CAMERA_SERVICE);
    }

    public static boolean torchOn() {
        return shadowOf(cameraManager()).getTorchMode(CAMERA);
    }

    /** The drawable resource that an ImageView shows. */
    public static int imageOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Runs the main looper until the condition holds, failing after about five seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (int tries = 0; tries < 1000; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * The home screen's part that Robolectric's AppWidgetManager lacks: an update for the
     * provider reaches each of its placed widgets.
     */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }
}
