/*
 * Runs the device flash as a steady torch, as a strobe whose speed comes from a seek bar, or as a
 * repeating SOS pattern, and offers a screen-light mode that recolours the background instead. On
 * API 23 and up it works through Camera2Controller and the CameraManager; below that it uses
 * LegacyCameraController and android.hardware.Camera. Clicks start short worker threads: the flash
 * button calls openCamera, which starts a TorchThread, or stopCamera; the SOS button and the seek
 * bar call startFlashing, which replaces the single StrobeTask thread that alternates turnLightOn
 * and turnLightOff. Coordination goes mostly through public flags shared by the UI thread and
 * these workers, and FlashCheckTask sets hasFlash, which gates the lifecycle cleanup.
 */
package com.zalrito.flashlight;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.flashlight.helpers.ErrorDialogListener;
import app.flashlight.helpers.FlashingStopRunnable;
import app.flashlight.helpers.StrobeCancelRunnable;
import app.flashlight.helpers.StrobeStartRunnable;
import app.flashlight.helpers.camera.Camera2Controller;
import app.flashlight.helpers.camera.LegacyCameraController;

/**
 * Suppresses deprecation warnings for android.hardware.Camera, AsyncTask, the system UI visibility
 * flags, Resources.getColor and the pre-O vibrate overload used below.
 */
@SuppressWarnings("deprecation")
public class FlashlightActivity extends AppCompatActivity implements View.OnClickListener {

    // Constants
    public static final int defaultLevel = 0;

    // Variables
    public Context context;

    public ImageView flashImage;
    public ImageButton flashButton, sosButton;
    public SeekBar speedBar;
    public Vibrator vibrator;
    public RelativeLayout screenLightLayout;

    // Camera / Torch control
    public LegacyCameraController legacyCameraController;
    /**
     * openCamera assigns a fresh controller on each call, but only the one matching the running
     * API level, so on a given device the other field stays null.
     */
    public Camera2Controller camera2Controller;

    // Threads
    public Thread strobeThread;
    /**
     * openCamera replaces this on each torch-on; stopCamera dereferences it, so stopCamera needs
     * openCamera to have run at least once.
     */
    public TorchThread torchThread;

    /**
     * turnLightOn and turnLightOff set this even when the controller call threw, so it records the
     * last requested state.
     */
    public volatile boolean torchOn = false;
    /**
     * Written on FlashCheckTask's background thread, then read in onPostExecute, onStop, onDestroy
     * and the screen-light toggle.
     */
    public boolean hasFlash = false; // if there is no just stop
    /**
     * Milliseconds StrobeTask sleeps before each toggle, chosen by SpeedListener; any value above
     * 1000, such as the 1001 for progress 0, makes startFlashing cancel strobing instead.
     */
    public long strobeInterval = 0;
    /**
     * StrobeTask's loops continue only while this is true; clearing it from another thread ends
     * them at their next check.
     */
    public volatile boolean strobeRunning = false;
    /**
     * StrobeTask runs its strobe loop only when strobeMode is set and sosMode is not, and its SOS
     * loop only in the reverse case; with both or neither set, it goes straight to cleanup.
     */
    public boolean sosMode = false, strobeMode = false;
    public volatile boolean torchThreadRunning = false; // status to crash the thread

    /**
     * Stays 0 below API 19; otherwise it is set once in onCreate and applied again in onResume and
     * onWindowFocusChanged to restore full screen.
     */
    public int systemUiFlags;

    // Backlight
    public boolean screenLightOn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full screen / 4.4+ ONLY
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Hides the status bar with sticky immersive behaviour while keeping the layout stable
            // and laid out as if the status bar were hidden.
            systemUiFlags = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
        }

        setContentView(R.layout.activity_flashlight);

        getWindow().setBackgroundDrawable(null);

        // Assigned before FlashCheckTask starts, because openCamera reads activity.context on the
        // task's background thread and onPostExecute builds its dialog from it.
        context = this;

        // Check if capable
        new FlashCheckTask().execute();

        // These lookups run after the task starts, yet onPostExecute still finds them set, because
        // it runs on the UI thread only after onCreate returns.
        screenLightLayout = findViewById(R.id.layout_main);
        flashImage = findViewById(R.id.imageView);
        flashButton = findViewById(R.id.imageButton);
        sosButton = findViewById(R.id.sosImageButton);
        speedBar = findViewById(R.id.seekBar);
        ImageButton screenLightView = findViewById(R.id.screen_light_view);
        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        speedBar.setOnSeekBarChangeListener(new SpeedListener());
        flashButton.setOnClickListener(this);
        sosButton.setOnClickListener(this);
        screenLightView.setOnClickListener(this);
    }

    // When visible again or focused again return full screen view
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if(hasFocus) {
                getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
            }
        }
    }

    /**
     * Looks for a camera flash off the UI thread and, when one exists, opens the camera at once so
     * the app starts with the torch lit. onPostExecute then either disables the flash controls and
     * shows an error dialog, or switches the image to the lit state.
     */
    public class FlashCheckTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                hasFlash = true;
            }
            // Skips opening a second time when the torch is already lit.
            if(hasFlash && !torchOn)
                openCamera(FlashlightActivity.this);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!hasFlash) {
                flashButton.setEnabled(false);
                sosButton.setEnabled(false);
                speedBar.setEnabled(false);

                AlertDialog.Builder alert = new AlertDialog
                        .Builder(context);

                alert.setMessage(R.string.text_hardware_support);
                alert.setIcon(android.R.drawable.ic_dialog_alert);
                alert.setTitle(getResources().getString(R.string.text_error));
                alert.setPositiveButton("Ok",new ErrorDialogListener(FlashlightActivity.this));
                alert.create().show();
            } else if (torchOn) {
                flashImage.setImageResource(R.drawable.flashlight_drawable_on);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Without a flash, FlashCheckTask never opens the camera and the flash controls are
        // disabled, so there is nothing to stop.
        if(!hasFlash)
            return;

        if(strobeThread != null) {
            // If the bar was not already at defaultLevel, setProgress fires
            // SpeedListener.onProgressChanged with fromUser false, which clears strobeMode and
            // stops a lit torch.
            speedBar.setProgress(defaultLevel);
            strobeThread.isInterrupted();
            // Clearing the flag lets StrobeTask leave its loop at its next check and run its
            // cleanup.
            strobeRunning = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(!hasFlash)
            return;

        // Runs before the controllers are cleared below, since stopCamera goes through them.
        if(torchOn)
            stopCamera();

        if(strobeThread != null) {
            strobeThread.isInterrupted();
            strobeRunning = false;
        }

        // On API 23 and up, only the CameraManager reference is dropped; below that, the legacy
        // Camera is stopped and released, and the field is nulled so nothing reuses the released
        // object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            camera2Controller.cameraManager = null;
        } else {
            Camera camera = legacyCameraController.camera;
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                legacyCameraController.camera = null;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The flash and SOS actions each run on a new thread, because openCamera opens the camera
        // and startFlashing can join the previous strobe thread; view changes are posted back with
        // flashImage.post.
        Thread workThread = null;
        switch(v.getId()) {
            case R.id.imageButton:
                workThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // While a strobe or SOS runs, this button stops it instead of toggling
                            // the torch: clearing strobeRunning ends the StrobeTask loop, and
                            // startFlashing(false) clears the mode flags and posts
                            // FlashingStopRunnable.
                            if (strobeRunning) {
                                strobeRunning = false;
                                if (sosMode) {
                                    sosMode = false;
                                    startFlashing(FlashlightActivity.this, false);
                                } else if (strobeMode){
                                    strobeMode = false;
                                    // Make sure we are really don't flashing
                                    startFlashing(FlashlightActivity.this, false);
                                    speedBar.setProgress(defaultLevel);
                                }
                            } else {
                                if (!torchOn){
                                    openCamera(FlashlightActivity.this);
                                    // Checked again after openCamera, because a failed legacy
                                    // Camera.open returns without setting torchOn, so the lit
                                    // image appears only on success.
                                    if (torchOn) flashImage.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            flashImage.setImageResource(R.drawable.flashlight_drawable_on);
                                        }
                                    });
                                }
                                else {
                                    stopCamera();
                                    flashImage.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            flashImage.setImageResource(R.drawable.flashlight_drawable_off);
                                        }
                                    });
                                }
                            }
                        } catch (Exception ignored){

                        }
                    }
                });
                workThread.start();
                break;
            case R.id.sosImageButton:
                workThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Three cases: during a strobe, the SOS button only cancels the strobe;
                        // with nothing running, it starts SOS; otherwise, with SOS running, it
                        // stops it.
                        if (strobeMode) {
                            strobeMode = false;
                            strobeRunning = false;
                            // Resetting the bar fires onProgressChanged with fromUser false when
                            // the value changes, which keeps strobeMode false.
                            speedBar.setProgress(defaultLevel);
                            flashImage.post(new Runnable() {
                                @Override
                                public void run() {
                                    flashImage.setImageResource(R.drawable.flashlight_drawable_off);
                                }
                            });
                        } else if (!strobeRunning){
                            // Must be set before startFlashing, because both its branch choice and
                            // the new StrobeTask read it.
                            sosMode = true;
                            startFlashing(FlashlightActivity.this, true);
                            flashImage.post(new Runnable() {
                                @Override
                                public void run() {
                                    flashImage.setImageResource(R.drawable.flashlight_strobe_drawable_on);
                                }
                            });
                        } else {
                            strobeRunning = false;
                            sosMode = false;
                            // LOLLIPOP_MR1 is the last level below M, so this matches the
                            // legacy-camera branch used by the other version checks.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                legacyCameraController.release();
                            }
                            flashImage.post(new Runnable() {
                                @Override
                                public void run() {
                                    flashImage.setImageResource(R.drawable.flashlight_drawable_off);
                                }
                            });

                        }
                    }
                });
                workThread.start();
                break;
            case R.id.screen_light_view:
                if (!screenLightOn) {
                    // While the screen light is on, the image and seek bar are hidden and all
                    // flash controls are disabled; the torch and any strobe keep their current
                    // state.
                    screenLightLayout.setBackgroundColor(getResources().getColor(R.color.screenLight));
                    flashImage.setVisibility(View.INVISIBLE);
                    speedBar.setVisibility(View.INVISIBLE);
                    flashButton.setEnabled(false);
                    sosButton.setEnabled(false);
                    speedBar.setEnabled(false);
                    screenLightOn = true;
                } else {
                    screenLightLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    flashImage.setVisibility(View.VISIBLE);
                    speedBar.setVisibility(View.VISIBLE);
                    // Re-enabled only when a flash exists, so on devices without one the controls
                    // that onPostExecute disabled stay disabled.
                    if (hasFlash) {
                        flashButton.setEnabled(true);
                        sosButton.setEnabled(true);
                        speedBar.setEnabled(true);
                    }
                    screenLightOn = false;
                }
                break;
            default:
                return;
        }
        vibrate();
    }

    /**
     * Gives a 16 ms buzz as click feedback, using VibrationEffect on API 26 and up and the older
     * millisecond overload below.
     */
    public final void vibrate(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createOneShot(16, VibrationEffect.DEFAULT_AMPLITUDE));
        else
            vibrator.vibrate(16);
    }

    /**
     * Called from FlashCheckTask's background thread and from click threads. It builds a new
     * controller for the running API level, replaces the one stored on the activity, and then
     * starts a TorchThread that turns the light on. A failed legacy Camera.open returns early, so
     * no thread starts.
     */
    public static void openCamera(FlashlightActivity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = activity.context;
            Camera2Controller controller = new Camera2Controller(context);
            activity.camera2Controller = controller;
            controller.cameraManager = null;
            try {
                controller.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            } catch (IllegalArgumentException e) {
                // Rethrown unchecked so it reaches the caller; the flash-button thread swallows it
                // in its catch.
                throw new IllegalStateException("Failed to register with camera service", e);
            }
        } else {
            LegacyCameraController controller = new LegacyCameraController(activity.context);
            activity.legacyCameraController = controller;
            // Release a previously opened camera before opening it again
            Camera camera = controller.camera;
            if (camera != null) {
                camera.release();
            }
            try {
                controller.camera = Camera.open();
                controller.parameters = controller.camera.getParameters();
            } catch (Exception e) {
                // The camera is busy or missing: the torch stays off and torchOn false.
                return;
            }
        }
        activity.torchThread = activity.new TorchThread();
        // Must be true before the thread starts, since TorchThread's loop runs only while it
        // holds.
        activity.torchThreadRunning = true;
        activity.torchThread.start();
        activity.torchOn = true;
    }

    /**
     * Turns the light on through whichever controller matches the API level, then spins until
     * torchOn is cleared or stopCamera clears torchThreadRunning. Any exception from the
     * controller ends the thread silently.
     */
    public class TorchThread extends Thread {
        @Override
        public void run(){
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    camera2Controller.prepare();
                    camera2Controller.turnOn();
                } else {
                    legacyCameraController.turnOn();
                }
                while(torchThreadRunning){
                    if(!torchOn && torchThreadRunning)
                        return;
                    if(torchOn && !torchThreadRunning)
                        torchThread.isInterrupted();
                }
            } catch (Exception e){
            }
        }
    }

    /**
     * Turns the light off and, on legacy devices, also releases the Camera, so the next openCamera
     * or startFlashing must open it again. The flags are cleared even when the controller throws,
     * which ends TorchThread's loop.
     */
    public final void stopCamera() {
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                camera2Controller.turnOff();
            else {
                legacyCameraController.turnOff();
                legacyCameraController.release();
            }
        } catch (Exception e) {

        }
        torchThreadRunning = false;
        torchOn = false;
        torchThread.isInterrupted();
    }

    /**
     * Every progress change, whether from the user or from setProgress, sets strobeMode to
     * fromUser and stops a lit torch. Only user changes pick an interval and call startFlashing.
     * For example, progress 3 gives 500 ms, so StrobeTask keeps the light on 500 ms and off 500
     * ms, while progress 0 gives 1001, which startFlashing treats as a cancel.
     */
    public class SpeedListener implements SeekBar.OnSeekBarChangeListener{

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            strobeMode = fromUser;
            if (torchOn) {
                stopCamera();
            }
            // A user drag during SOS clears both flags, so the SOS loop's conditions fail before a
            // strobe task takes over.
            if (sosMode && strobeMode) {
                sosMode = false;
                strobeRunning = false;
            }

            if (fromUser) {
                switch (progress) {
                    case 0:
                        strobeInterval = 1001;
                        break;
                    case 1:
                        strobeInterval = 1000;
                        break;
                    case 2:
                        strobeInterval = 750;
                        break;
                    case 3:
                        strobeInterval = 500;
                        break;
                    case 4:
                        strobeInterval = 250;
                        break;
                    case 5:
                        strobeInterval = 50;
                        break;
                    default:
                        strobeInterval = 1001;
                }
                // Frees the legacy camera before startFlashing opens it again with Camera.open.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    legacyCameraController.release();
                }
                startFlashing(FlashlightActivity.this, true);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Body of the strobe thread that startFlashing creates. It checks the mode flags to pick the
     * strobe or SOS loop and, on leaving, turns a lit torch off and releases a legacy camera. An
     * interrupt from startFlashing wakes it from sleep into the catch block, which leads to the
     * same cleanup.
     */
    public class StrobeTask implements Runnable {

        /**
         * Copied from strobeInterval before each sleep; startFlashing also presets it before the
         * thread starts.
         */
        public volatile long delayMs;
        /**
         * Loop counters for the SOS pulses, kept as fields; setting one to 4 before returning puts
         * it past its loop's bound.
         */
        public int pulseIndex;
        public int letterIndex;

        @Override
        public void run() {
            try{
                if (strobeMode && !sosMode) {
                    // Each pass alternates: a lit torch stays on for strobeInterval and then goes
                    // off, and a dark one stays off for strobeInterval and then comes on.
                    while (strobeRunning && strobeMode) {

                        if (torchOn) {
                            delayMs = strobeInterval;
                            Thread.sleep(delayMs);
                            turnLightOff(FlashlightActivity.this);
                        }
                        else
                        if (!strobeRunning) {
                            strobeThread.isInterrupted();
                            return;
                        }
                        if (!torchOn) {
                            delayMs = strobeInterval;
                            Thread.sleep(delayMs);
                            turnLightOn(FlashlightActivity.this);
                        }
                    }
                    strobeRunning = false;
                }
                else if (sosMode && !strobeMode) {
                    // Traced from a dark torch, one pass gives a 1400 ms dark pause (200, 1200 and
                    // the first 200 ms wait below). Then come three 250 ms flashes, a fourth flash
                    // that the long loop ends after 950 ms, two more 950 ms flashes, and three
                    // short ones of 250, 250 and, ending at the next pass's opening wait, 200 ms.
                    // Gaps between flashes are 200 ms, giving three short, three long, three
                    // short.
                    while (strobeRunning && sosMode) {
                        // Pause before the sequence
                        Thread.sleep(200);
                        if (torchOn)
                            turnLightOff(FlashlightActivity.this);
                        Thread.sleep(1200);

                        // Short pulses
                        for (pulseIndex = 0; pulseIndex <= 3; pulseIndex++) {
                            if (torchOn) {
                                Thread.sleep(250);
                                turnLightOff(FlashlightActivity.this);
                            }
                            if (!strobeRunning) {
                                pulseIndex = 4;
                                strobeThread.isInterrupted();
                                return;
                            }
                            if (!torchOn) {
                                Thread.sleep(200);
                                turnLightOn(FlashlightActivity.this);
                            }
                        }
                        if (!strobeRunning)
                            strobeThread.isInterrupted();

                        // Long pulses
                        for (letterIndex = 1; letterIndex <= 3; letterIndex++) {
                            if (torchOn) {
                                Thread.sleep(950);
                                turnLightOff(FlashlightActivity.this);
                            }
                            if (!strobeRunning) {
                                letterIndex = 4;
                                strobeThread.isInterrupted();
                                return;
                            }
                            if (!torchOn) {
                                Thread.sleep(200);
                                turnLightOn(FlashlightActivity.this);
                            }
                        }

                        // Short pulses
                        for (pulseIndex = 2; pulseIndex <= 3; pulseIndex++) {
                            if (torchOn) {
                                Thread.sleep(250);
                                turnLightOff(FlashlightActivity.this);
                            }
                            if (!strobeRunning) {
                                pulseIndex = 4;
                                strobeThread.isInterrupted();
                                return;
                            }
                            if (!torchOn) {
                                Thread.sleep(200);
                                turnLightOn(FlashlightActivity.this);
                            }
                        }

                    }
                    strobeRunning = false;
                }
            } catch (Exception e){
            }
            // Cleanup after either loop ends or the catch runs; because it releases the legacy
            // camera, startFlashing reopens the camera before each new task.
            if (torchOn)
                turnLightOff(FlashlightActivity.this);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
                legacyCameraController.release();

        }
    }


    /**
     * With start true this stops the previous StrobeTask thread, prepares the camera and starts a
     * new one. With false it clears all three mode flags and posts FlashingStopRunnable to the UI
     * thread.
     */
    public static void startFlashing(FlashlightActivity activity, boolean start) {

        // Set first, so the strobe branch below and the new StrobeTask see the requested state.
        activity.strobeRunning = start;

        if (activity.strobeRunning) {
            // The interrupt wakes the old task from Thread.sleep into its cleanup, and join waits
            // for that cleanup to turn the light off and release a legacy camera before the camera
            // is reopened below.
            if (activity.strobeThread != null) {
                activity.strobeThread.interrupt();
                try {
                    activity.strobeThread.join();
                } catch (InterruptedException ignored) {
                }
            }
            StrobeTask runTask = activity.new StrobeTask();
            // Created now but started only at the end, after the mode flags and delayMs are
            // settled.
            activity.strobeThread = new Thread(runTask);

            // Reopen the camera before strobing
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                activity.camera2Controller.prepare();
            else {
                // Reopens the camera that the previous task's cleanup or the callers released; a
                // failed Camera.open is ignored and the task still starts.
                LegacyCameraController controller = activity.legacyCameraController;
                Camera camera = controller.camera;
                if (camera != null) {
                    camera.release();
                }
                try {
                    controller.camera = Camera.open();
                    controller.parameters = controller.camera.getParameters();
                } catch (Exception ignored) {
                }
            }

            // Strobe case: an interval above 1000 ms, as from progress 0, clears strobeMode and
            // strobeRunning and posts StrobeCancelRunnable; the thread still starts below but,
            // with neither mode set, goes straight to its cleanup. Otherwise delayMs is preset and
            // StrobeStartRunnable is posted.
            if(!activity.sosMode && activity.strobeMode) {
                activity.sosMode = false;
                Runnable runnable;
                // Boundaries for strobe light...
                if (activity.strobeInterval > 1000) {
                    activity.strobeMode = activity.strobeRunning = false;
                    runnable = new StrobeCancelRunnable(activity);
                } else {
                    runTask.delayMs = activity.strobeInterval;
                    runnable = new StrobeStartRunnable(activity);
                }
                activity.runOnUiThread(runnable);
            } else if (activity.sosMode && !activity.strobeMode){
                activity.sosMode = true;
                activity.strobeMode = false;
            }

            if(activity.strobeThread.getState().equals(Thread.State.NEW))
                activity.strobeThread.start();
        }
        else {
            // Stop path: the running task is not interrupted here, so it leaves at its next flag
            // check, possibly after finishing its current sleep.
            activity.strobeMode = activity.sosMode = activity.strobeRunning = false;
            activity.runOnUiThread(new FlashingStopRunnable(activity));
        }
    }

    /**
     * On API 23 and up, prepare runs before every turnOn. torchOn becomes true even if the
     * controller threw, so StrobeTask keeps alternating.
     */
    public static void turnLightOn(FlashlightActivity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.camera2Controller.prepare();
                activity.camera2Controller.turnOn();
            } else
                activity.legacyCameraController.turnOn();
        } catch (Exception ignored){

        }
        activity.torchOn = true;
    }

    /**
     * Like turnLightOn, this clears torchOn whether or not the controller call succeeded, and it
     * does not release the legacy camera, so the next turnLightOn can reuse it.
     */
    public static void turnLightOff(FlashlightActivity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                activity.camera2Controller.turnOff();
            else {
                activity.legacyCameraController.turnOff();
            }
        } catch (Exception ignored){

        }
        activity.torchOn = false;
    }
}
