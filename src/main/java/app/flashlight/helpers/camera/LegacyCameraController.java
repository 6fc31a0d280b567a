/*
 * Switches the flash of a legacy camera on and off. turnOn picks torch mode, else flash-on mode,
 * and starts a preview; turnOff sets flash off and stops it. Both do nothing until camera and
 * parameters are set.
 */
package app.flashlight.helpers.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;
import java.util.List;

/**
 * Torch control through android.hardware.Camera (below API 23). The activity opens the camera
 * into camera and parameters.
 */
@SuppressWarnings("deprecation")
public class LegacyCameraController {

    public Camera camera;
    public Camera.Parameters parameters;

    public LegacyCameraController(Context context) {
    }

    public void turnOn() {
        if (camera == null || parameters == null) return;
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null) {
            // Torch mode wins over flash-on mode; if neither is listed, the mode stays as it is
            // but the preview still starts.
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
            } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                camera.setParameters(parameters);
            }
        }
        try {
            // Gives the preview a surface before startPreview; a failure here is dropped and the
            // preview is started anyway.
            camera.setPreviewTexture(new SurfaceTexture(0));
        } catch (IOException e) {
            //ignore
        }
        camera.startPreview();
    }

    public void turnOff() {
        if (camera == null || parameters == null) return;
        // Replaces the stored parameters with the camera's current ones before setting the mode to
        // off.
        parameters = camera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        camera.stopPreview();
    }

    /**
     * Releases the camera and clears the field, so that the activity opens it again.
     */
    public void release() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
