package app.flashlight.helpers;

import com.zalrito.flashlight.FlashlightActivity;

/**
 * Run on the UI thread when the speed bar cancels the strobe: like any stop, the off image shows.
 */
public class StrobeCancelRunnable extends FlashingStopRunnable {

    public StrobeCancelRunnable(FlashlightActivity activity) {
        super(activity);
    }
}
