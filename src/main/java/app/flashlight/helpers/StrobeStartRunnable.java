package app.flashlight.helpers;

import com.zalrito.flashlight.FlashlightActivity;
import com.zalrito.flashlight.R;

/**
 * Run on the UI thread when the strobe starts: the flash image shows the strobe image.
 */
public class StrobeStartRunnable implements Runnable {

    public FlashlightActivity activity;

    public StrobeStartRunnable(FlashlightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.flashImage.setImageResource(R.drawable.flashlight_strobe_drawable_on);
    }
}
