package app.flashlight.helpers;

import com.zalrito.flashlight.FlashlightActivity;
import com.zalrito.flashlight.R;

/**
 * Run on the UI thread when any flashing stops: the flash image shows the off image.
 */
public class FlashingStopRunnable implements Runnable {

    public FlashlightActivity activity;

    public FlashingStopRunnable(FlashlightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.flashImage.setImageResource(R.drawable.flashlight_drawable_off);
    }
}
