/*
 * Implements a home-screen widget whose button switches the camera flash on and off as a torch.
 * onUpdate points each widget's button at a broadcast with a custom action. onReceive reads a
 * boolean from the default shared preferences to pick the on or off path, then stores the opposite
 * value and swaps the button icon on every instance. From API 23 it sets torch mode on the first
 * id from CameraManager; below that it opens the legacy Camera, picks a flash mode and runs a
 * preview on an off-screen texture. The static camera fields hold the hardware handles between
 * broadcasts, and onDisabled switches the light off when the last widget is removed.
 */
package com.zalrito.flashlight;

import androidx.preference.PreferenceManager;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.widget.RemoteViews;

import java.io.IOException;
import java.util.List;

public class FlashlightWidget extends AppWidgetProvider {

    /**
     * Static because each broadcast is handled by a new receiver instance, so this handle outlives
     * the broadcast that opened it and can be released by a later one.
     */
    public static Camera camera;

    /**
     * Static for the same reason, and set to null after every switch-off so the next switch-on
     * fetches it again through initCameraManager.
     */
    public static CameraManager cameraManager;
    public Camera.Parameters parameters; //legacy params
    /**
     * Only element 0 is ever passed to setTorchMode.
     */
    public String[] cameraIds;

    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;
    /**
     * Key of the stored on/off flag, which is what carries the state from one click to the next.
     */
    public String prefKey = "flashlight_widget";

    /**
     * Local copy of the stored flag, reloaded at the start of onReceive and onDisabled.
     */
    public boolean flashlightOn = false;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.flashlight_widget);
            // Explicit intent back to this provider, so a button tap arrives in onReceive.
            Intent myIntent = new Intent(context, FlashlightWidget.class);

            myIntent.setAction("COM_ZALRITO_FLASHLIGHT");

            // Request code 0 and the same action are used for every widget id, so all buttons
            // share one PendingIntent and one toggle.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, 0);

            remoteViews.setOnClickPendingIntent(R.id.widget_button, pendingIntent);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Lets the base class still dispatch the standard widget broadcasts such as update and
        // disabled.
        super.onReceive(context, intent);

        if ("COM_ZALRITO_FLASHLIGHT".equals(intent.getAction())) {

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.flashlight_widget);

            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing key reads as false, so the first tap takes the switch-on path.
            flashlightOn = preferences.getBoolean(prefKey, false);

            if (!flashlightOn) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    initCameraManager(context);
                    // Returning here skips both saving the flag and changing the icon, so the
                    // widget stays in the off state when there are no ids or access fails.
                    if (!turnTorchOn()) return;
                } else {
                    // Drops any handle kept from an earlier switch-on before opening a new one.
                    if (camera != null) camera.release();
                    try {
                        camera = Camera.open();
                        parameters = camera.getParameters();
                    } catch (Exception e) {
                        // The camera is busy or missing: the torch and the stored flag stay off.
                        return;
                    }

                    // Parameters are read again here, so they are null whenever the camera is.
                    parameters = camera != null ? camera.getParameters() : null;
                    List<String> flashModes = parameters != null ? parameters.getSupportedFlashModes() : null;
                    if (camera != null && parameters != null) {
                        if (flashModes != null) {
                            // Torch mode is preferred and FLASH_MODE_ON is the fallback; if
                            // neither is listed, the flash mode is left unchanged but the preview
                            // still starts.
                            if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {

                                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                camera.setParameters(parameters);

                            } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {

                                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                                camera.setParameters(parameters);
                            }
                        }

                        try {
                            // The preview needs an output target, and an off-screen texture
                            // supplies one without any visible view.
                            camera.setPreviewTexture(new SurfaceTexture(0));
                        } catch (IOException e) {
                            //ignore
                        }

                        camera.startPreview();
                    }

                }

                // The icon and the stored flag change together, so the next tap takes the
                // switch-off branch.
                views.setImageViewResource(R.id.widget_button, R.drawable.widget_icon_active);
                editor = preferences.edit();
                editor.putBoolean(prefKey, true);
                editor.apply();

            } else {


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // This receiver instance starts with no ids, so they are read again from the
                    // manager left over from switch-on.
                    if (cameraManager != null) this.cameraIds = getCameraIds();
                    turnTorchOff();
                    cameraManager = null;
                } else {
                    // The flash mode is set to off before the handle is released.
                    turnOffLegacyFlash();
                    if (camera != null) {
                        camera.release();
                        camera = null;
                    }
                }

                views.setImageViewResource(R.id.widget_button, R.drawable.widget_icon);
                editor = preferences.edit();
                editor.putBoolean(prefKey, false);
                editor.apply();
            }


            // Updates every instance of this provider, not just the tapped one, so all of them
            // show the same icon.
            ComponentName componentName = new ComponentName(context, FlashlightWidget.class);
            AppWidgetManager.getInstance(context).updateAppWidget(componentName, views);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onDisabled(Context context) {


        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        flashlightOn = preferences.getBoolean(prefKey, false);
        // Runs the same steps as the switch-off branch in onReceive, but only when the stored flag
        // says the light is on.
        if (flashlightOn) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (cameraManager != null) this.cameraIds = getCameraIds();
                turnTorchOff();
                cameraManager = null;
            } else {
                turnOffLegacyFlash();
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
            }
            // Resetting the flag makes a widget added later start from the off state.
            editor = preferences.edit();
            editor.putBoolean(prefKey, false);
            editor.apply();
        }
    }

    @Override
    public void onEnabled(Context context) {

    }

    @SuppressLint("NewApi")
    public void initCameraManager(Context context) {
        // Cleared first, so no earlier manager is left in place if the lookup throws.
        cameraManager = null;

        try {
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        } catch (IllegalArgumentException e) {
            // Rethrown as an unchecked exception, which leaves onReceive before the flag or the
            // icon changes.
            throw new IllegalStateException(
                    "Failed to register with camera service. please try again", e);
        }
        cameraIds = getCameraIds();
    }

    // Keeps the current ids when there is no camera manager or the list cannot be read
    @SuppressLint("NewApi")
    private String[] getCameraIds() {
        String[] ids = cameraIds;
        try {
            if (cameraManager != null) {
                ids = cameraManager.getCameraIdList();
            }
        } catch (CameraAccessException e) {
            //ignored
        }
        return ids;
    }

    public void turnOffLegacyFlash() {
        try {
            // Parameters are read again from the camera so the off mode is applied on top of its
            // current settings.
            if (camera != null && parameters != null) {
                parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                camera.stopPreview();
            }
        } catch (Exception e) {
            //ignored
        }
    }

    @SuppressLint("NewApi")
    public void turnTorchOff() {
        try {
            // Returns without effect when no ids were read.
            if (cameraIds == null) return;
            cameraManager.setTorchMode(cameraIds[0], false);
        } catch (CameraAccessException e) {
            //ignored
        }
    }

    @SuppressLint("NewApi")
    public boolean turnTorchOn() {
        try {
            // A false result tells onReceive to keep the widget in the off state.
            if (cameraIds == null) return false;
            cameraManager.setTorchMode(cameraIds[0], true);
        } catch (CameraAccessException e) {
            return false;
        }
        return true;
    }
}
