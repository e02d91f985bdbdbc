/*
 * Robolectric tests of starting the SDK and of the overlay's controls: init must put the overlay
 * on screen, Close and Save hide it, and an accelerometer shake shows it again. A fake
 * accelerometer is registered before each test so the SDK finds one, and Sydalio.internal is
 * cleared so init builds a new instance each time.
 */
package com.sydalio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/** The start, and the overlay with its buttons and the shake gesture. */
@RunWith(RobolectricTestRunner.class)
public class SydalioTest {

    private Activity activity;
    private Sensor accelerometer;

    @Before
    public void setUp() {
        Sydalio.internal = null;
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registered before init, so the sensor manager already lists an accelerometer when the
        // SDK starts.
        shadowOf(sensorManager()).addSensor(accelerometer);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static SensorManager sensorManager() {
        return (SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
    }

    private ALInternal start(Context context) {
        Sydalio.init(context);
        // Idles the main looper so any work init queued there has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return Sydalio.internal;
    }

    /**
     * Values of 30, 0 and 9.8 give a total of about 31.6 m/s², over three times gravity.
     */
    private void shake() {
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {30f, 0f, 9.8f}).build());
    }

    @Test
    public void initShowsOverlayAndLoadsSettingsAndDeviceFacts() {
        ALInternal internal = start(activity);

        assertTrue(WindowManagerGlobal.getInstance().getWindowViews().contains(internal.overlay));
        assertEquals(View.VISIBLE, internal.overlay.getVisibility());
        assertEquals("example-app", internal.config.appId);
        assertEquals("http://127.0.0.1:47861", internal.serverUrl);
        assertEquals("android", ALDeviceUtil.platform);
        assertEquals(activity.getPackageName(), ALDeviceUtil.bundleIdentifier);
        // screenSize is the stored width and height joined by x.
        assertEquals(ALDeviceUtil.screenWidth + "x" + ALDeviceUtil.screenHeight, ALDeviceUtil.screenSize);
        assertTrue(ALDeviceUtil.screenWidth > 0);
    }

    @Test
    public void closeSaveAndShakeDriveTheOverlay() {
        ALInternal internal = start(activity);
        ALOverlay overlay = internal.overlay;

        overlay.findViewById(R.id.sydalio_button_close).performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        shake();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shake(); // within a second of the last shake: ignored
        assertEquals(View.VISIBLE, overlay.getVisibility());

        ((EditText) overlay.findViewById(R.id.sydalio_edit_key)).setText("SydalioLanguage");
        ((EditText) overlay.findViewById(R.id.sydalio_edit_value)).setText("de");
        // Save writes the key field's text as a preference holding the value field's text, then
        // hides the overlay.
        overlay.findViewById(R.id.sydalio_button_save).performClick();
        assertEquals("de", ALDeviceUtil.preferences.getString("SydalioLanguage", null));
        assertEquals(View.GONE, overlay.getVisibility());

        // Advancing the clock two seconds takes the next shake past the one-second quiet period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shake();
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void initWithApplicationContextRetriesOntoTheCurrentActivity() {
        // An application context cannot host the overlay, so none exists right after init.
        ALInternal internal = start(activity.getApplicationContext());
        assertNull(internal.overlay);

        // A second later the SDK has retried and attached the overlay to the current activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(activity, internal.overlay.getContext());
        assertTrue(internal.overlay.isAttachedToWindow());
    }
}
