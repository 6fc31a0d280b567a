package app.flashlight.helpers.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

/**
 * Torch control through Camera2 (API 23 and later): the torch of the first camera id.
 */
@SuppressLint("NewApi")
public class Camera2Controller {

    public CameraManager cameraManager;
    private String[] cameraIds;

    public Camera2Controller(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Reads the camera ids. Keeps the current ones when there is no camera manager or the list
     * cannot be read.
     */
    public void prepare() {
        try {
            if (cameraManager != null)
                cameraIds = cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            //ignored
        }
    }

    public void turnOn() throws CameraAccessException {
        setTorchMode(true);
    }

    public void turnOff() throws CameraAccessException {
        setTorchMode(false);
    }

    private void setTorchMode(boolean enabled) throws CameraAccessException {
        if (cameraIds == null) return;
        // Only the first camera id is used.
        cameraManager.setTorchMode(cameraIds[0], enabled);
    }
}
