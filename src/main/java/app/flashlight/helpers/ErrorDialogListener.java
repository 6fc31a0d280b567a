package app.flashlight.helpers;

import android.content.DialogInterface;

import com.zalrito.flashlight.FlashlightActivity;

/**
 * The "Ok" of the no-flash alert: there is nothing the app can do without a flash, so it closes.
 */
public class ErrorDialogListener implements DialogInterface.OnClickListener {

    public FlashlightActivity activity;

    public ErrorDialogListener(FlashlightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
