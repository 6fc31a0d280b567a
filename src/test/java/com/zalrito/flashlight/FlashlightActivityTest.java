/*
 * Drives FlashlightActivity under Robolectric on the device that Device simulates, and checks the
 * torch of camera "0", the flash image, the SOS and strobe flags and the enabled state of the
 * controls after each user action. Each test starts the activity with or without a flash, acts
 * through the buttons, the screen light or the speed bar, and then polls with Device.waitFor. The
 * activity changes the torch and the image on its own threads, so an assertion made right after a
 * click could run too early. The @After step tears the activity down so that its threads stop.
 */
package com.zalrito.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FlashlightActivityTest {

    /**
     * Kept so that the teardown and single tests can drive lifecycle steps; activity is the
     * instance that it built.
     */
    private ActivityController<FlashlightActivity> controller;
    private FlashlightActivity activity;

    private void start() {
        // setup() runs create, start, resume and visible in one call, so the start-up check begins
        // here and nothing is waited for.
        controller = Robolectric.buildActivity(FlashlightActivity.class).setup();
        activity = controller.get();
    }

    /** Starts on a device with a flash and waits for the start-up check to light the torch. */
    private void startWithFlash() {
        Device.withFlash();
        start();
        // Both the torch and the on image must agree before a test goes on, so each test begins
        // after the start-up check has finished both effects.
        Device.waitFor("the torch on at start", () -> Device.torchOn() && image() == R.drawable.flashlight_drawable_on);
    }

    @After
    public void destroy() {
        // Stops the torch and strobe threads of the activity.
        if (!activity.isDestroyed())
            controller.pause().stop().destroy();
    }

    private int image() {
        return Device.imageOf(activity.flashImage);
    }

    /** Moves the speed bar as a user does, to the given step. */
    private void userSets(int step) {
        Bundle arguments = new Bundle();
        // The accessibility action sets the bar as a user drag does, so the bar's listener sees
        // the change as coming from the user.
        arguments.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, step);
        // A disabled seek bar refuses this action and returns false, so the test fails here rather
        // than waiting in vain.
        assertTrue(activity.speedBar.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, arguments));
    }

    /** Waits until the torch of camera "0" has gone off and on again. */
    private void waitForFlashing() {
        // Waiting for off and then on proves one full flash cycle; waiting for on alone would pass
        // at once on the torch lit at start.
        Device.waitFor("the torch off", () -> !Device.torchOn());
        Device.waitFor("the torch on", Device::torchOn);
    }

    private void waitForStrobeEnd() {
        // Waits for the thread itself to end, which can come later than the off image.
        Device.waitFor("the flashing to end", () -> !activity.strobeThread.isAlive());
    }

    private void assertSteadyOff() {
        assertFalse(Device.torchOn());
        assertFalse(activity.strobeRunning);
        // The torch, the strobe flag and the image must all show off; a check of one alone could
        // miss a strobe thread that is still running.
        assertEquals(R.drawable.flashlight_drawable_off, image());
    }

    @Test
    public void startWithFlashSwitchesTheTorchOn() {
        startWithFlash();
        assertTrue(activity.torchOn);
    }

    @Test
    public void startWithoutFlashDisablesControlsAndOkCloses() {
        // Without Device.withFlash the device has no flash feature and no camera, so the activity
        // takes the no-flash path.
        start();
        // The alert appears only after the start-up check, so the test polls for it.
        Device.waitFor("the alert", () -> ShadowDialog.getLatestDialog() != null);
        assertFalse(activity.flashButton.isEnabled());
        assertFalse(activity.sosButton.isEnabled());
        assertFalse(activity.speedBar.isEnabled());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.text_error),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.text_hardware_support),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The screen light, switched off again, leaves the controls disabled without a flash.
        View screenLight = activity.findViewById(R.id.screen_light_view);
        screenLight.performClick();
        // Two clicks switch the screen light on and off again; the controls must stay disabled
        // because there is no flash.
        screenLight.performClick();
        assertFalse(activity.flashButton.isEnabled());

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The Ok button finishes the activity, so isFinishing turns true.
        Device.waitFor("the activity to finish", activity::isFinishing);
    }

    @Test
    public void mainButtonTogglesTheTorch() {
        startWithFlash();
        activity.flashButton.performClick();
        Device.waitFor("the torch off", () -> !Device.torchOn() && image() == R.drawable.flashlight_drawable_off);
        activity.flashButton.performClick();
        Device.waitFor("the torch on", () -> Device.torchOn() && image() == R.drawable.flashlight_drawable_on);
    }

    @Test
    public void mainButtonDuringSosOnlyStopsIt() {
        startWithFlash();
        activity.sosButton.performClick();
        waitForFlashing();
        // During SOS the main button only ends the flashing: afterwards the torch stays off
        // instead of lighting, and sosMode clears.
        activity.flashButton.performClick();
        Device.waitFor("the off image", () -> image() == R.drawable.flashlight_drawable_off);
        waitForStrobeEnd();
        assertSteadyOff();
        assertFalse(activity.sosMode);
    }

    @Test
    public void sosButtonFlashesThePatternAndStops() {
        startWithFlash();
        activity.sosButton.performClick();
        // The strobe image shows before the first flash cycle is awaited.
        Device.waitFor("the strobe image", () -> image() == R.drawable.flashlight_strobe_drawable_on);
        waitForFlashing();
        activity.sosButton.performClick();
        Device.waitFor("the off image", () -> image() == R.drawable.flashlight_drawable_off);
        waitForStrobeEnd();
        assertSteadyOff();
    }

    @Test
    public void sosButtonDuringStrobeCancelsIt() {
        startWithFlash();
        userSets(5);
        waitForFlashing();
        activity.sosButton.performClick();
        Device.waitFor("the off image", () -> image() == R.drawable.flashlight_drawable_off);
        waitForStrobeEnd();
        assertSteadyOff();
        assertFalse(activity.sosMode);
        // Pressing SOS during a strobe also puts the speed bar back to step 0.
        assertEquals(0, activity.speedBar.getProgress());
    }

    @Test
    public void speedBarStrobesAndStepZeroStops() {
        startWithFlash();
        userSets(5);
        // Read with no wait, so the listener must set the interval before the action returns; step
        // 5 gives 50.
        assertEquals(50, activity.strobeInterval);
        Device.waitFor("the strobe image", () -> image() == R.drawable.flashlight_strobe_drawable_on);
        waitForFlashing();
        // Two cycles in a row prove that the strobe keeps running and does not stop after one
        // flash.
        waitForFlashing();
        // Dragging on through a step leaves one strobe thread, not two.
        Thread first = activity.strobeThread;
        userSets(4);
        // Checked at once with no wait: the old thread must have ended by the time the change to
        // step 4 returns.
        assertFalse(first.isAlive());
        waitForFlashing();
        // Step 0 stops the strobe, as the assertions below require.
        userSets(0);
        Device.waitFor("the off image", () -> image() == R.drawable.flashlight_drawable_off);
        waitForStrobeEnd();
        assertSteadyOff();
    }

    @Test
    public void screenLightColoursTheScreenAndVibrates() {
        startWithFlash();
        View screenLight = activity.findViewById(R.id.screen_light_view);
        screenLight.performClick();
        assertEquals(activity.getColor(R.color.screenLight), ((ColorDrawable) activity.screenLightLayout.getBackground()).getColor());
        assertEquals(View.INVISIBLE, activity.flashImage.getVisibility());
        assertEquals(View.INVISIBLE, activity.speedBar.getVisibility());
        assertFalse(activity.flashButton.isEnabled() || activity.sosButton.isEnabled() || activity.speedBar.isEnabled());
        // One click on the screen light gives a vibration of 16 milliseconds.
        assertEquals(16, shadowOf(activity.vibrator).getMilliseconds());

        screenLight.performClick();
        assertEquals(activity.getColor(R.color.colorPrimaryDark), ((ColorDrawable) activity.screenLightLayout.getBackground()).getColor());
        assertEquals(View.VISIBLE, activity.flashImage.getVisibility());
        assertEquals(View.VISIBLE, activity.speedBar.getVisibility());
        assertTrue(activity.flashButton.isEnabled() && activity.sosButton.isEnabled() && activity.speedBar.isEnabled());
    }

    @Test
    public void fullScreenAndStopReleasesAStrobingTorch() {
        startWithFlash();
        int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Masking keeps only these two flags, so other bits of the visibility value do not matter.
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);
        userSets(5);
        waitForFlashing();
        // Destroying while strobing must switch the torch off and end the thread; the @After step
        // then skips teardown.
        controller.pause().stop().destroy();
        waitForStrobeEnd();
        assertFalse(Device.torchOn());
        assertFalse(activity.strobeRunning);
    }
}
