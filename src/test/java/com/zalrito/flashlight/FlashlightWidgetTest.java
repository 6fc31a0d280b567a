/*
 * Places a FlashlightWidget on a simulated home screen and checks what a tap on its button does:
 * the broadcast it sends, the torch of camera "0", the flag stored under "flashlight_widget" in
 * the default shared preferences, and the icon. The HomeScreen shadow lets an update for the
 * provider reach the placed widget, and button() reads the icon from that widget. Each test begins
 * with a new widget on a device with a flash.
 */
package com.zalrito.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.HomeScreen.class)
public class FlashlightWidgetTest {

    private ShadowAppWidgetManager homeScreen;
    private int widgetId;

    @Before
    public void placeWidget() {
        Device.withFlash();
        homeScreen = shadowOf(AppWidgetManager.getInstance(Device.context()));
        // The id identifies the placed widget, and getViewFor uses it to find the views that the
        // widget's updates have set.
        widgetId = homeScreen.createWidget(FlashlightWidget.class, R.layout.flashlight_widget);
    }

    private ImageView button() {
        return homeScreen.getViewFor(widgetId).findViewById(R.id.widget_button);
    }

    private void tap() {
        button().performClick();
        // Idling the main looper delivers the queued broadcast, so the widget has handled it
        // before any assertion runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean storedFlag() {
        return PreferenceManager.getDefaultSharedPreferences(Device.context())
                .getBoolean("flashlight_widget", false);
    }

    @Test
    public void placedWidgetButtonSendsTheToggleBroadcast() {
        tap();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast sent is the one from the tap.
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("COM_ZALRITO_FLASHLIGHT", intent.getAction());
        assertEquals(new ComponentName(Device.context(), FlashlightWidget.class), intent.getComponent());
    }

    @Test
    public void tapTogglesTorchFlagAndIcon() {
        tap();
        assertTrue(Device.torchOn());
        assertTrue(storedFlag());
        assertEquals(R.drawable.widget_icon_active, Device.imageOf(button()));

        tap();
        assertFalse(Device.torchOn());
        assertFalse(storedFlag());
        assertEquals(R.drawable.widget_icon, Device.imageOf(button()));
    }

    @Test
    public void lastInstanceRemovedSwitchesALitTorchOff() throws Exception {
        Intent disabled = new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(Device.context(), FlashlightWidget.class));
        tap();
        Device.context().sendBroadcast(disabled);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Device.torchOn());
        assertFalse(storedFlag());

        // With the flag already false the widget leaves a torch lit elsewhere alone.
        Device.cameraManager().setTorchMode(Device.CAMERA, true);
        Device.context().sendBroadcast(disabled);
        shadowOf(Looper.getMainLooper()).idle();
        // The torch stays lit because the widget only switches off a torch that its own flag
        // records.
        assertTrue(Device.torchOn());
        assertFalse(storedFlag());
    }
}
