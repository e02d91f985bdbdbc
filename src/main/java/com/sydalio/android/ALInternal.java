package com.sydalio.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The running SDK. It gathers the device facts and settings, puts the overlay on the app's screen,
 * listens for the shake gesture, and does the network work on one worker thread. The ALInternal$N
 * classes are its callbacks; this class itself holds no anonymous class.
 */
final class ALInternal {

    private static final int maxOverlayAttempts = 10;
    private static final long overlayRetryDelayMs = 500;

    final Context context;
    final SdkConfig config;
    final String serverUrl;
    ALOverlay overlay;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /** A Looper thread that runs all network work in order. */
    final Handler worker;

    ALInternal(Context context) {
        this.context = context;
        new ALDeviceUtil(context);
        config = ALDeviceUtil.sdkConfig;
        serverUrl = config.serverUrl;
        HandlerThread workerThread = new HandlerThread("SydalioWorker");
        workerThread.start();
        worker = new Handler(workerThread.getLooper());

        runOnUi(this, new ALInternal$8(this));
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(new ALGestureDetector(new ALInternal$9(this)),
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        ui.post(new ALInternal$6(this, context));
    }

    static void runOnUi(ALInternal internal, Runnable task) {
        internal.ui.post(task);
    }

    /**
     * Adds the overlay as a window of its own on the activity and loads the screen tags into its
     * spinner. Without an activity, or when the window cannot be added, it tries again with the
     * current activity after a delay, up to maxOverlayAttempts.
     */
    static void initOverlay(ALInternal internal, Context context, int attempt) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            ALOverlay overlay = new ALOverlay(activity);
            overlay.findViewById(R.id.sydalio_button_close).setOnClickListener(new ALInternal$2(internal));
            overlay.findViewById(R.id.sydalio_button_save).setOnClickListener(new ALInternal$3(internal,
                    (EditText) overlay.findViewById(R.id.sydalio_edit_key),
                    (EditText) overlay.findViewById(R.id.sydalio_edit_value)));
            overlay.findViewById(R.id.sydalio_button_screenshot).setOnClickListener(new ALInternal$13(internal));
            Spinner spinner = (Spinner) overlay.findViewById(R.id.sydalio_spinner_screentag_select);
            spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
                    new ArrayList<String>()));

            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.BOTTOM;
            try {
                activity.getWindowManager().addView(overlay, params);
                internal.overlay = overlay;
                internal.worker.post(new ALInternal$11(internal, new ALInternal$15(internal)));
                return;
            } catch (RuntimeException e) {
                ALLogger.warn("Could not add the overlay, attempt %s: %s", attempt, e);
            }
        }
        if (attempt < maxOverlayAttempts) {
            internal.ui.postDelayed(new ALInternal$7(internal, attempt), overlayRetryDelayMs);
        } else {
            ALLogger.error("Error - No activity for the overlay after %s attempts", attempt);
        }
    }

    static void hideOverlay(ALInternal internal) {
        if (internal.overlay != null) {
            internal.overlay.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the overlay; without one, it is created on the current activity.
     */
    void toggleOverlay() {
        if (overlay == null) {
            initOverlay(this, ALDeviceUtil.getCurrentActivity(), 1);
        } else {
            overlay.setVisibility(overlay.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    static void saveSetting(ALInternal internal, String key, String value) {
        ALDeviceUtil.preferences.edit().putString(key, value).apply();
    }

    /**
     * Captures on the UI thread, then uploads on the worker; views, when given, are captured
     * instead of the root windows.
     */
    void uploadScreenshot(String tag, List<View> views, boolean statusAndNav, ScreenshotCallback callback) {
        runOnUi(this, new ALInternal$12(this, tag, views, statusAndNav, callback));
    }

    static void captureAndUpload(ALInternal internal, List<View> rootViews, String tag, List<View> views,
            boolean statusAndNav, ScreenshotCallback callback) {
        byte[] screenshot = ALDeviceUtil.captureScreenshot(views != null ? views : rootViews);
        internal.worker.post(new ALInternal$10(internal, tag, screenshot, statusAndNav, callback));
    }

    /**
     * Sends a request to the app's server method, signed as createJiraIssue is: the headers
     * timestamp and hmac, with hmacSha256(timestamp + body + timestamp, secret). Returns the
     * response body on 200, otherwise null.
     */
    String requestSigned(String method, String apiMethod, String body) {
        String endpoint = serverUrl + "/v3/mobile-apps/sdk/" + config.appId + "/" + apiMethod;
        String timestamp = Long.toString(System.currentTimeMillis());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("timestamp", timestamp);
            connection.setRequestProperty("hmac",
                    ALDeviceUtil.hmacSha256(timestamp + body + timestamp, config.secret));
            if (body.length() > 0) {
                byte[] bytes = body.getBytes("UTF-8");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream os = connection.getOutputStream();
                os.write(bytes);
                os.close();
            }
            int responseCode = connection.getResponseCode();
            ALLogger.debug("%s %s: StatusCode %d", method, endpoint, responseCode);
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder result = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                result.append(line);
            }
            in.close();
            return result.toString();
        } catch (IOException e) {
            ALLogger.error("Error - %s %s failed: %s", method, endpoint, e, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
