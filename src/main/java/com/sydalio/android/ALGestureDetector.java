/*
 * Registered by ALInternal as the accelerometer listener, it scales each reading to g, takes the
 * length of the three-axis vector, and runs the callback with null when that length passes the
 * threshold and the last report is old enough.
 */
package com.sydalio.android;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Detects a shake from the accelerometer: more than 2.7 g, reported at most once a second.
 */
class ALGestureDetector implements SensorEventListener {

    private static final float shakeThresholdGravity = 2.7F;
    private static final long shakeSlopTimeMs = 1000;

    private final ScreenshotCallback<Object> callback;
    /**
     * Starting one window in the past lets the first shake fire at once: at elapsedRealtime 200,
     * 200 - (-1000) = 1200 is not below 1000.
     */
    private long lastShakeTime = -shakeSlopTimeMs;

    ALGestureDetector(ScreenshotCallback<Object> callback) {
        this.callback = callback;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        // Example: a device lying still reads about (0, 0, 9.81), which gives 1 g, so a shake
        // needs a total of about 26.5 m/s².
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        if (gForce > shakeThresholdGravity) {
            long now = SystemClock.elapsedRealtime();
            // Strong readings inside the window are dropped without touching lastShakeTime, so the
            // window counts from the last reported shake and not from the last strong reading.
            if (now - lastShakeTime < shakeSlopTimeMs) {
                return;
            }
            lastShakeTime = now;
            callback.execute(null);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
