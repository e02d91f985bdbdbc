/*
 * Builds the SDK at construction: it reads the config from ALDeviceUtil, starts a worker
 * HandlerThread, registers a shake listener, and posts the first overlay attempt to the main
 * looper. Work moves between two threads. Overlay setup, capture, toasts, dialogs and spinner
 * updates go through runOnUi; screen tag loading, screenshot upload and issue creation go through
 * worker. Each result comes back through a ScreenshotCallback, and the callback posts to the UI
 * again. The shared state is the overlay field, which initOverlay sets and the click listeners and
 * ScreenTagsCallback read. Nested tasks reach this instance through chains of outer fields.
 */
package com.sydalio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The running SDK. It gathers the device facts and settings, puts the overlay on the app's screen,
 * listens for the shake gesture, and does the network work on one worker thread. Its callbacks and
 * tasks are the nested classes below.
 */
final class ALInternal {

    /**
     * With the delay below, creation stops after about 4.5 s. Attempt 1 runs at once, and attempts
     * 2 to 10 each wait 500 ms, which makes nine waits.
     */
    private static final int maxOverlayAttempts = 10;
    private static final long overlayRetryDelayMs = 500;

    final Context context;
    final SdkConfig config;
    final String serverUrl;
    /**
     * Null until initOverlay has added the window. It is written on the main thread, and
     * ScreenTagsCallback also reads it from the worker.
     */
    ALOverlay overlay;

    /**
     * Bound to the main looper, so every task posted here runs on the UI thread, whatever thread
     * posts it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** A Looper thread that runs all network work in order. */
    final Handler worker;

    ALInternal(Context context) {
        this.context = context;
        // This instance is discarded; the next lines read the static sdkConfig of ALDeviceUtil, so
        // that must be set once the constructor call returns.
        new ALDeviceUtil(context);
        config = ALDeviceUtil.sdkConfig;
        serverUrl = config.serverUrl;
        HandlerThread workerThread = new HandlerThread("SydalioWorker");
        workerThread.start();
        worker = new Handler(workerThread.getLooper());

        // WebView calls belong on the UI thread, so the debugging switch is posted to ui instead
        // of being called here.
        runOnUi(this, new EnableWebViewDebugging(this));
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Without a Handler argument, sensor events arrive on the main thread. Each sample goes to
        // ALGestureDetector, and its ShakeCallback toggles the overlay.
        sensorManager.registerListener(new ALGestureDetector(new ShakeCallback(this)),
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        // Posted rather than called, so the first attempt runs on the main thread after the
        // constructor has returned.
        ui.post(new FirstOverlayAttempt(this, context));
    }

    static void runOnUi(ALInternal internal, Runnable task) {
        // Nested classes and worker code use this to hop to the main thread; tasks run in the
        // order they are posted.
        internal.ui.post(task);
    }

    /**
     * Adds the overlay as a window of its own on the activity and loads the screen tags into its
     * spinner. Without an activity, or when the window cannot be added, it tries again with the
     * current activity after a delay, up to maxOverlayAttempts.
     */
    static void initOverlay(ALInternal internal, Context context, int attempt) {
        // A plain Context, or null, fails this check and goes straight to the retry branch.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Each attempt builds a fresh overlay; if addView fails, that overlay and its
            // listeners are simply dropped.
            ALOverlay overlay = new ALOverlay(activity);
            overlay.findViewById(R.id.sydalio_button_close).setOnClickListener(new CloseClickListener(internal));
            overlay.findViewById(R.id.sydalio_button_save).setOnClickListener(new SaveClickListener(internal,
                    overlay.findViewById(R.id.sydalio_edit_key),
                    overlay.findViewById(R.id.sydalio_edit_value)));
            overlay.findViewById(R.id.sydalio_button_screenshot).setOnClickListener(new ScreenshotClickListener(internal));
            // The adapter gets a mutable ArrayList so ShowScreenTags can later clear and add
            // through it; an adapter over a fixed array would reject those calls.
            Spinner spinner = overlay.findViewById(R.id.sydalio_spinner_screentag_select);
            spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
                    new ArrayList<String>()));

            // A panel window on the activity's window manager: full width, as tall as its content,
            // and pinned to the bottom by gravity. FLAG_NOT_TOUCH_MODAL lets touches outside it
            // reach the activity.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.BOTTOM;
            try {
                // addView signals a window that cannot be attached with a RuntimeException; that
                // case is logged and falls through to the retry below.
                activity.getWindowManager().addView(overlay, params);
                // Set only after addView succeeds, so overlay never refers to a view without a
                // window.
                internal.overlay = overlay;
                // Queued after overlay is set, so ScreenTagsCallback finds it non-null when the
                // tags arrive.
                internal.worker.post(new LoadScreenTagsTask(internal, new ScreenTagsCallback(internal)));
                return;
            } catch (RuntimeException e) {
                ALLogger.warn("Could not add the overlay, attempt %s: %s", attempt, e);
            }
        }
        // Example: when attempt 3 fails, OverlayRetry runs 500 ms later and calls with 4; when
        // attempt 10 fails, the error is logged and nothing more is posted.
        if (attempt < maxOverlayAttempts) {
            internal.ui.postDelayed(new OverlayRetry(internal, attempt), overlayRetryDelayMs);
        } else {
            ALLogger.error("Error - No activity for the overlay after %s attempts", attempt);
        }
    }

    static void hideOverlay(ALInternal internal) {
        // GONE hides the overlay but keeps the window attached, so toggleOverlay can show it
        // again; with no overlay yet, nothing happens.
        if (internal.overlay != null) {
            internal.overlay.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the overlay; without one, it is created on the current activity.
     */
    void toggleOverlay() {
        // A shake before any overlay exists starts attempt 1 with the current activity instead of
        // toggling.
        if (overlay == null) {
            initOverlay(this, ALDeviceUtil.getCurrentActivity(), 1);
        } else {
            overlay.setVisibility(overlay.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    static void saveSetting(ALInternal internal, String key, String value) {
        // Values are stored exactly as typed, including an empty key or value; apply writes to
        // disk in the background.
        ALDeviceUtil.preferences.edit().putString(key, value).apply();
    }

    /**
     * Captures on the UI thread, then uploads on the worker; views, when given, are captured
     * instead of the root windows.
     */
    void uploadScreenshot(String tag, List<View> views, boolean statusAndNav, ScreenshotCallback callback) {
        // This method only posts. The capture runs later on the UI thread, and the callback runs
        // on the worker after the upload.
        runOnUi(this, new CaptureTask(this, tag, views, statusAndNav, callback));
    }

    static void captureAndUpload(ALInternal internal, List<View> rootViews, String tag, List<View> views,
            boolean statusAndNav, ScreenshotCallback callback) {
        // views takes over whenever it is non-null, even if empty; the root windows are captured
        // only when views is null.
        byte[] screenshot = ALDeviceUtil.captureScreenshot(views != null ? views : rootViews);
        // The capture may be null; UploadTask then reports failure without sending anything.
        internal.worker.post(new UploadTask(internal, tag, screenshot, statusAndNav, callback));
    }

    /**
     * Sends a request to the app's server method, signed as createJiraIssue is: the headers
     * timestamp and hmac, with hmacSha256(timestamp + body + timestamp, secret). Returns the
     * response body on 200, otherwise null.
     */
    String requestSigned(String method, String apiMethod, String body) {
        // Example: for serverUrl S, appId A and apiMethod screenTags the endpoint is
        // S/v3/mobile-apps/sdk/A/screenTags.
        String endpoint = serverUrl + "/v3/mobile-apps/sdk/" + config.appId + "/" + apiMethod;
        String timestamp = Long.toString(System.currentTimeMillis());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("timestamp", timestamp);
            // An empty body is still signed: for a GET the signed text is the timestamp twice, for
            // example "17" + "" + "17" gives "1717".
            connection.setRequestProperty("hmac",
                    ALDeviceUtil.hmacSha256(timestamp + body + timestamp, config.secret));
            // The output stream is opened only for a non-empty body; with setDoOutput,
            // HttpURLConnection would turn a GET into a POST.
            if (body.length() > 0) {
                byte[] bytes = body.getBytes("UTF-8");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                // The length is the UTF-8 byte count of the same array that is written, so the
                // declared length and the sent bytes agree.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream os = connection.getOutputStream();
                os.write(bytes);
                os.close();
            }
            // Sends the request and blocks until the status arrives, which is why callers run this
            // on the worker.
            int responseCode = connection.getResponseCode();
            ALLogger.debug("%s %s: StatusCode %d", method, endpoint, responseCode);
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder result = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                // readLine drops line breaks, so a multi-line answer is joined into one line; JSON
                // parsing is not affected.
                result.append(line);
            }
            in.close();
            return result.toString();
        } catch (IOException e) {
            ALLogger.error("Error - %s %s failed: %s", method, endpoint, e, e);
            return null;
        } finally {
            // Runs on every path, including the early null return on a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Attached to the close button in initOverlay.
     */
    static final class CloseClickListener implements View.OnClickListener {

        final ALInternal outer;

        CloseClickListener(ALInternal outer) {

            this.outer = outer;
        }

        @Override
        public final void onClick(View v) {

            // Click only hides the overlay; no setting is saved.
            hideOverlay(this.outer);
        }
    }

    /**
     * Attached to the save button. The value field's text is stored under the key field's text.
     */
    static final class SaveClickListener implements View.OnClickListener {

        final EditText keyText;
        final EditText valueText;
        final ALInternal outer;

        SaveClickListener(ALInternal outer, EditText keyText, EditText valueText) {

            this.outer = outer;
            this.keyText = keyText;
            this.valueText = valueText;
        }

        @Override
        public final void onClick(View v) {

            // Both fields are read at click time, so edits made after setup are included.
            String key = this.keyText.getText().toString();
            String value = this.valueText.getText().toString();
            // Saving comes before hiding.
            saveSetting(this.outer, key, value);
            hideOverlay(this.outer);
        }
    }

    /**
     * Posts an issue summary and description, then uploads a screenshot under the tag the server
     * returns.
     */
    static final class CreateJiraIssueTask implements Runnable {

        final String summary;
        final String description;
        /**
         * outer and internal are both ALInternal instances. run uses outer for posting and for the
         * screenshot upload, and internal for the config, URL and secret.
         */
        final ALInternal outer;
        final ALInternal internal;

        CreateJiraIssueTask(ALInternal outer, String summary, String description,
                ALInternal internal) {

            this.outer = outer;
            this.summary = summary;
            this.description = description;
            this.internal = internal;
        }

        @Override
        public final void run() {

            // A raw HashMap, so the JSON key order follows hash iteration, not the order of the
            // put calls.
            HashMap data = new HashMap();
            data.put("did", ALDeviceUtil.deviceId);
            data.put("sdkVersion", Sydalio.sdkVersion());
            data.put("summary", this.summary);
            data.put("description", this.description);
            // Falls back to the device languageCode when no SydalioLanguage preference is saved.
            data.put("languageName",
                    ALDeviceUtil.preferences
                    .getString("SydalioLanguage",
                            ALDeviceUtil.languageCode));
            // The same path that requestSigned builds, assembled here by hand with an extra slash
            // between serverUrl and the path.
            String apiMethod = "v3/mobile-apps/sdk/" + this.internal.config.appId
                    + "/createJiraIssue";
            String endpoint = this.internal.serverUrl + "/" + apiMethod;
            ALLogger.debug("Requesting Issue url:" + endpoint);
            JSONObject postData = new JSONObject();
            // Conversion rules: lists keep only String items; maps keep only String keys with map
            // values, and inside those only Integer values; anything else is put as is.
            Iterator keys = data.keySet().iterator();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // A JSONException on one key is logged and that key left out; the other keys are still
                // sent.
                try {
                    Object value = data.get(key);
                    if (value instanceof List) {
                        JSONArray array = new JSONArray();
                        for (Object item : (List) value) {
                            if (item instanceof String) {
                                array.put(item);
                            }
                        }
                        postData.put(key, array);
                    } else if (value instanceof HashMap) {
                        JSONObject container = new JSONObject();
                        for (Object objKey : ((HashMap) value).keySet()) {
                            if ((objKey instanceof String)
                                    && (((HashMap) value).get(objKey) instanceof HashMap)) {
                                JSONObject obj = new JSONObject();
                                HashMap map = (HashMap) ((HashMap) value).get(objKey);
                                for (Object mapKey : map.keySet()) {
                                    if ((mapKey instanceof String) && (map.get(mapKey) instanceof Integer)) {
                                        obj.put((String) mapKey, map.get(mapKey));
                                    }
                                }
                                container.put((String) objKey, obj);
                            }
                        }
                        postData.put(key, container);
                    } else {
                        // org.json removes a key when put gets a null value, so a null summary or
                        // description is left out instead of being sent as null.
                        postData.put(key, value);
                    }
                } catch (JSONException json) {
                    ALLogger.error("Error 165 - Error creating JSONObject", json.getLocalizedMessage(), json);
                }
            }

            // This exact compact string is both signed and sent; if the two differed, the hmac
            // would not match the body.
            String paramString = postData.toString();
            ALLogger.trace("Report Issue paramString: " + paramString);
            String timestamp = Long.toString(System.currentTimeMillis());
            // Signature covers timestamp + body + timestamp keyed with the config secret; the
            // timestamp header must carry the identical string.
            String hMac = ALDeviceUtil.hmacSha256(timestamp + paramString + timestamp,
                    this.internal.config.secret);
            int responseCode = -1;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(endpoint);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("timestamp", timestamp);
                urlConnection.setRequestProperty("hmac", hMac);
                urlConnection.setDoOutput(true);
                // Length counts encoded bytes, not chars, and uses the same getBytes() as the write so
                // both agree; "é" is 2 bytes in UTF-8.
                urlConnection.setFixedLengthStreamingMode(paramString.getBytes().length);
                OutputStream os = urlConnection.getOutputStream();
                os.write(paramString.getBytes());
                os.flush();
                os.close();
                responseCode = urlConnection.getResponseCode();
                ALLogger.debug("Report Issue Server code :", Integer.toString(responseCode));
                // Only 200 continues to the screenshot upload; any other code shows an alert on the
                // current activity, from the UI thread.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    StringBuilder result = new StringBuilder();
                    // No charset is given, so the platform default is used, which is UTF-8 on
                    // Android.
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String responseLine = null;
                    while ((responseLine = in.readLine()) != null) {
                        result.append(responseLine);
                    }
                    in.close();
                    String response = result.toString();
                    ALLogger.debug("Report Issue Server response : %s", response);
                    JSONObject jsonResponse = null;
                    try {
                        jsonResponse = new JSONObject(response);
                    } catch (Exception e) {
                        ALLogger.error("Error 166 - Exception while parsing response. (%s, StatusCode = %d)",
                                e.getLocalizedMessage(), responseCode, e);
                    }
                    // getString throws JSONException for a missing field, which the generic catch logs
                    // as Error 171.
                    String tag = jsonResponse.getString("tag");

                    String jiraIssue = jsonResponse.getString("jiraIssue");
                    ALLogger.debug("Created issue", jiraIssue);
                    // Flutter detection is passed as false here, unlike the overlay's upload.
                    this.outer.uploadScreenshot(tag, null, false, new IssueScreenshotCallback(this, jiraIssue));

                } else {
                    // The alert holds no state; it looks up the current activity only when it
                    // runs.
                    runOnUi(this.outer, new JiraErrorAlert());
                }
            } catch (MalformedURLException e) {
                // MalformedURLException is a subclass of IOException, so it has to be caught first
                // to get its own message.
                ALLogger.error("Error 169 - MalformedURLException %s - StatusCode %d", e, responseCode, e);
            } catch (IOException e) {
                ALLogger.error("Error 170 - IOException %s - StatusCode %d", e, responseCode, e);
                e.printStackTrace();
            } catch (Exception e) {
                // Also catches the JSONException from getString for a missing "tag" or "jiraIssue"
                // field.
                ALLogger.error("Error 171 - Exception %s - StatusCode %d", e, responseCode, e);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

        }
    }

    /**
     * Passed to uploadScreenshot, so it runs on the worker as UploadTask's callback with a
     * Boolean.
     */
    static final class IssueScreenshotCallback implements ScreenshotCallback {

        final String jiraIssue;
        final CreateJiraIssueTask outer;

        IssueScreenshotCallback(CreateJiraIssueTask outer, String jiraIssue) {

            this.outer = outer;
            this.jiraIssue = jiraIssue;
        }

        @Override
        public void execute(Object uploadSuccess) {

            // Unboxing cast: a null or non-Boolean argument throws.
            boolean success = (boolean) uploadSuccess;
            // Failure text refers to the screenshot, since this callback exists only after the server
            // returned the issue.
            String logMessage = success
                    ? "Successfully created issue: " + this.jiraIssue + "!"
                    : "Failed to upload screenshot!";
            ALLogger.log(logMessage);
            // this.outer.outer goes through CreateJiraIssueTask to reach the ALInternal that owns
            // the UI handler.
            runOnUi(this.outer.outer, new IssueToast(this, logMessage));

        }
    }

    /**
     * Reaches the context through IssueScreenshotCallback, then CreateJiraIssueTask, then
     * ALInternal. Using the application context means no activity is needed for the toast.
     */
    static final class IssueToast implements Runnable {

        final String logMessage;
        final IssueScreenshotCallback outer;

        IssueToast(IssueScreenshotCallback outer, String logMessage) {

            this.outer = outer;
            this.logMessage = logMessage;
        }

        @Override
        public final void run() {

            // Posted through runOnUi because a Toast needs a Looper thread.
            Toast.makeText(
                    this.outer.outer.outer.context.getApplicationContext(),
                    this.logMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A dialog needs an activity context, not the application one, so the activity current at run
     * time is used.
     */
    static final class JiraErrorAlert implements Runnable {

        @Override
        public final void run() {

            // Posted through runOnUi because a dialog belongs on the UI thread, not on the worker.
            new AlertDialog.Builder(ALDeviceUtil.getCurrentActivity()).setTitle("Error Creating Jira Issue")
                    .setMessage("ERROR: Jira is not connected. Please add your jira credentials to your Sydalio project settings.")
                    .setNegativeButton(android.R.string.ok, null).setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    /**
     * Carries the constructor's context to the first attempt, which runs on the main thread.
     */
    static final class FirstOverlayAttempt implements Runnable {

        final Context context;
        final ALInternal outer;

        FirstOverlayAttempt(ALInternal outer, Context context) {

            this.outer = outer;
            this.context = context;
        }

        @Override
        public final void run() {

            // First overlay attempt; the counter starts at 1 and grows on each retry.
            initOverlay(this.outer, this.context, 1);
        }
    }

    static final class OverlayRetry implements Runnable {

        /**
         * The number of the attempt that failed; run calls initOverlay with one more.
         */
        final int attempt;
        final ALInternal outer;

        OverlayRetry(ALInternal outer, int attempt) {

            this.outer = outer;
            this.attempt = attempt;
        }

        @Override
        public final void run() {

            // Retry uses whichever activity is current when it runs, with the attempt count raised by
            // one.
            initOverlay(this.outer,
                    ALDeviceUtil.getCurrentActivity(), this.attempt + 1);
        }
    }

    /**
     * Posted once from the constructor so the debugging switch is set on the UI thread.
     */
    static final class EnableWebViewDebugging implements Runnable {

        final ALInternal outer;

        EnableWebViewDebugging(ALInternal outer) {

            this.outer = outer;
        }

        @Override
        public final void run() {

            // Process-wide static switch that applies to every WebView, not just one.
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Called by ALGestureDetector on the thread that delivers sensor events. That is the main
     * thread here, so toggleOverlay touches the views on the UI thread.
     */
    static final class ShakeCallback implements ScreenshotCallback<Object> {

        final ALInternal outer;

        ShakeCallback(ALInternal outer) {

            this.outer = outer;
        }

        @Override
        public void execute(Object ignored) {

            // Argument is ignored; the gesture only toggles the overlay.
            ALLogger.log("Executing gesture callback - toggleOverlay");
            this.outer.toggleOverlay();
        }
    }

    /**
     * Built on the UI thread by captureAndUpload and run on the worker; the callback always
     * receives a Boolean.
     */
    static final class UploadTask implements Runnable {

        final String tag;
        final byte[] screenshot;
        final boolean statusAndNav;
        final ScreenshotCallback callback;
        final ALInternal outer;

        UploadTask(ALInternal outer, String tag, byte[] screenshot, boolean statusAndNav,
                ScreenshotCallback callback) {

            this.outer = outer;
            this.tag = tag;
            this.screenshot = screenshot;
            this.statusAndNav = statusAndNav;
            this.callback = callback;
        }

        @Override
        public final void run() {

            // Runs on the worker thread; a missing capture counts as a failed upload.
            boolean success = false;
            if (this.screenshot != null) {
                try {
                    JSONObject postData = new JSONObject();
                    postData.put("did", ALDeviceUtil.deviceId);
                    postData.put("sdkVersion", Sydalio.sdkVersion());
                    // A null tag drops the "tag" key, because org.json put removes a key when the
                    // value is null.
                    postData.put("tag", this.tag);
                    postData.put("languageName",
                            ALDeviceUtil.preferences
                            .getString("SydalioLanguage",
                                    ALDeviceUtil.languageCode));
                    postData.put("statusAndNav", this.statusAndNav);
                    // NO_WRAP keeps the Base64 text on one line, with no line feeds inside the
                    // JSON string.
                    postData.put("screenshot",
                            Base64.encodeToString(this.screenshot, Base64.NO_WRAP));
                    // Success means only a 200 status; the response body is not inspected.
                    success = this.outer.requestSigned("POST", "uploadScreenshot", postData.toString()) != null;
                } catch (JSONException json) {
                    ALLogger.error("Error - Error creating JSONObject", json);
                }
            }
            // Always called, also after a JSON error. It runs on the worker, so callbacks must
            // post any UI work.
            this.callback.execute(success);
        }
    }

    static final class LoadScreenTagsTask implements Runnable {

        final ScreenshotCallback<List<String>> callback;
        final ALInternal outer;

        LoadScreenTagsTask(ALInternal outer,
                ScreenshotCallback<List<String>> callback) {

            this.outer = outer;
            this.callback = callback;
        }

        @Override
        public final void run() {

            // Runs on the worker thread; a failed request or an unreadable answer gives null.
            List<String> screentags = null;
            // The answer is expected to be a JSON array of strings; for example, ["home","cart"]
            // becomes a list of two tags.
            String response = this.outer.requestSigned("GET", "screenTags", "");
            if (response != null) {
                try {
                    JSONArray array = new JSONArray(response);
                    screentags = new ArrayList<String>();
                    for (int i = 0; i < array.length(); i++) {
                        screentags.add(array.getString(i));
                    }
                } catch (JSONException json) {
                    ALLogger.error("Error - Could not read screen tags %s", response, json);
                    // Reset so a partly filled list is never passed on; one unreadable element
                    // discards every tag.
                    screentags = null;
                }
            }
            // Runs on the worker with either null or a complete list.
            this.callback.execute(screentags);
        }
    }

    static final class CaptureTask implements Runnable {

        /**
         * A raw List of views; when null, CaptureTask captures the root windows instead.
         */
        final List views;
        final boolean statusAndNav;
        final ScreenshotCallback callback;
        final String tag;
        final ALInternal outer;

        /**
         * Keeps what captureAndUpload needs; the root windows are not stored but read when the task
         * runs.
         */
        CaptureTask(ALInternal outer, String tag, List views, boolean statusAndNav,
                ScreenshotCallback callback) {

            this.outer = outer;
            this.tag = tag;
            this.views = views;
            this.statusAndNav = statusAndNav;
            this.callback = callback;
        }

        @Override
        public final void run() {

            // Window list is taken when the task executes, not when it was queued, so it matches the
            // screen at capture time.
            List rootViews = ALDeviceUtil.getVisibleWindowViews();
            captureAndUpload(this.outer, rootViews, this.tag, this.views, this.statusAndNav,
                    this.callback);
        }
    }

    static final class ScreenshotClickListener implements View.OnClickListener {

        final ALInternal outer;

        ScreenshotClickListener(ALInternal outer) {

            this.outer = outer;
        }

        @Override
        public final void onClick(View v) {

            // Read at click time. A click can only come from an overlay that initOverlay has
            // already attached and stored.
            Spinner spinner = this.outer.overlay
                    .findViewById(R.id.sydalio_spinner_screentag_select);
            // Selected item becomes the screen tag; with nothing selected, null is passed on
            // unchanged.
            String tag = spinner.getSelectedItem() != null
                    ? (String) spinner.getSelectedItem() : null;
            // The third argument comes from Flutter detection on each click, not once.
            this.outer.uploadScreenshot(tag, null, ALDeviceUtil.detectSydalioFlutter(),
                    new UploadResultCallback(this, tag));
        }
    }

    /**
     * Runs on the worker as UploadTask's callback for an upload started from the overlay button.
     */
    static final class UploadResultCallback implements ScreenshotCallback {

        final String tag;
        final ScreenshotClickListener outer;

        UploadResultCallback(ScreenshotClickListener outer, String tag) {

            this.outer = outer;
            this.tag = tag;
        }

        @Override
        public void execute(Object uploadSuccess) {

            // Unboxing cast: a null or non-Boolean argument throws here before anything is logged.
            boolean success = (boolean) uploadSuccess;
            String logMessage = success
                    ? "Successfully uploaded screenshot for tag: " + this.tag
                    + "!"
                    : "Failed to upload screenshot!";
            ALLogger.log(logMessage);
            // Message is logged first, then shown as a short toast on the UI thread.
            runOnUi(this.outer.outer, new UploadResultToast(this, logMessage));

        }
    }

    /**
     * Reaches the context through UploadResultCallback, then ScreenshotClickListener, then
     * ALInternal.
     */
    static final class UploadResultToast implements Runnable {

        final String logMessage;
        final UploadResultCallback outer;

        UploadResultToast(UploadResultCallback outer, String logMessage) {

            this.outer = outer;
            this.logMessage = logMessage;
        }

        @Override
        public final void run() {

            // A Toast needs a Looper thread, which is why this is posted through runOnUi.
            Toast.makeText(
                    this.outer.outer.outer.context.getApplicationContext(),
                    this.logMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the worker as LoadScreenTagsTask's callback, so it only posts the spinner update
     * back to the UI thread.
     */
    static final class ScreenTagsCallback implements ScreenshotCallback<List<String>> {

        final ALInternal outer;

        ScreenTagsCallback(ALInternal outer) {

            this.outer = outer;
        }

        @Override
        public void execute(List<String> screentags) {

            // Size is logged as null when the list itself is null.
            ALLogger.log(
                    "loadScreentags result %s, size %s", screentags,
                    screentags != null ? screentags.size() : null);
            // A null list or missing overlay leaves the spinner unchanged; both cases are only logged.
            if (screentags != null) {
                if (this.outer.overlay != null) {
                    runOnUi(this.outer, new ShowScreenTags(this, screentags));
                } else
                    ALLogger.log("Overlay not found!");
            } else {
                ALLogger.log("Screen Tag List returned null!");
            }
        }
    }

    static final class ShowScreenTags implements Runnable {

        final List<String> screentags;
        /**
         * The list from LoadScreenTagsTask, handed over unchanged; the adapter gets copies of its
         * items one by one.
         */
        final ScreenTagsCallback outer;

        ShowScreenTags(ScreenTagsCallback outer, List<String> screentags) {

            this.outer = outer;
            this.screentags = screentags;
        }

        @Override
        public final void run() {

            // Replaces the spinner's entries: clear, then add tags in list order.
            ArrayAdapter<String> adapter = (ArrayAdapter<String>) ((Spinner) this.outer.outer.overlay
                    .findViewById(R.id.sydalio_spinner_screentag_select))
                    .getAdapter();
            // ArrayAdapter changes must happen on the UI thread, which runOnUi provides.
            adapter.clear();
            // The cast above holds because initOverlay installs an ArrayAdapter of String on this
            // spinner and nothing else replaces it.
            for (String tag : this.screentags) {
                adapter.add(tag);
            }
        }
    }
}
