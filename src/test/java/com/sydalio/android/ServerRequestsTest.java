/*
 * Drives the SDK against a local server stub under Robolectric. Each test starts a stub with a
 * chosen secret and issue key, starts the SDK on a red activity, pumps the main and worker
 * loopers, and then checks what the stub received and what the UI showed. The stub records uploads
 * and issues, so assertions read them after the loopers settle.
 */
package com.sydalio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.sydalio.stub.SydalioServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.util.List;

/** Against the server stub: screen tags, screenshot upload and Jira issues. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {

    private Activity activity;
    private SydalioServerStub stub;
    private ALInternal internal;

    @Before
    public void setUp() {
        // init keeps an existing instance, so clearing it lets each test build a fresh one bound
        // to its own activity.
        Sydalio.internal = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        // Red content lets the captured image be checked pixel by pixel.
        content.setBackgroundColor(Color.RED);
        activity.setContentView(content);
    }

    @After
    public void tearDown() {
        // Every test calls start, so stub is set here; stopping it frees the port for the next
        // test.
        stub.stop();
    }

    private void start(String secret, String jiraKey) throws Exception {
        // Port 47861 matches the serverUrl in the settings asset; a secret other than the asset's
        // makes requests fail, and a null issue key stands for an unconnected tracker.
        stub = new SydalioServerStub(47861, "example-app", secret, jiraKey, List.of("Home", "Settings"), null);
        Sydalio.init(activity);
        internal = Sydalio.internal;
        runLoopers();
    }

    private void runLoopers() {
        // Requests hop from the main thread to the worker and back with their result; three rounds
        // let a chain of such hops finish, and the last main idle delivers the final callback.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(internal.worker.getLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Spinner spinner() {
        return (Spinner) internal.overlay.findViewById(R.id.sydalio_spinner_screentag_select);
    }

    @Test
    public void screenTagsFillTheSpinner() throws Exception {
        start("example-secret", "KEY");

        assertEquals(2, spinner().getCount());
        assertEquals("Home", spinner().getItemAtPosition(0));
        assertEquals("Settings", spinner().getItemAtPosition(1));
    }

    @Test
    public void screenshotButtonUploadsTheAppWindowsUnderTheSelectedTag() throws Exception {
        start("example-secret", "KEY");
        // Position 1 is Settings, the tag the upload must carry.
        spinner().setSelection(1);

        internal.overlay.findViewById(R.id.sydalio_button_screenshot).performClick();
        runLoopers();

        assertEquals(1, stub.uploads.size());
        assertEquals("Settings", stub.uploads.get(0).request.getString("tag"));
        BufferedImage image = stub.uploads.get(0).image;
        assertEquals(ALDeviceUtil.screenWidth, image.getWidth());
        assertEquals(ALDeviceUtil.screenHeight, image.getHeight());
        assertEquals(Color.RED, image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
        // The overlay sits at the bottom of the screen and is left out.
        assertEquals(Color.RED, image.getRGB(image.getWidth() / 2, image.getHeight() - 5));
        assertEquals("Successfully uploaded screenshot for tag: Settings!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createJiraIssueFilesTheIssueAndUploadsItsScreenshot() throws Exception {
        start("example-secret", "KEY");
        // The saved language setting is sent with the issue as languageName.
        ALInternal.saveSetting(internal, "SydalioLanguage", "fr");

        Sydalio.createJiraIssue("Button cut off", "The Save button is cut off.");
        runLoopers();

        assertEquals(1, stub.issues.size());
        assertEquals("Button cut off", stub.issues.get(0).getString("summary"));
        assertEquals("The Save button is cut off.", stub.issues.get(0).getString("description"));
        assertEquals("fr", stub.issues.get(0).getString("languageName"));
        // The screenshot after the issue is tagged issue- plus the key the stub returned, KEY-1
        // for its first issue.
        assertEquals("issue-KEY-1", stub.uploads.get(0).request.getString("tag"));
        assertEquals("Successfully created issue: KEY-1!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jiraNotConnectedShowsTheErrorAlert() throws Exception {
        start("example-secret", null);

        Sydalio.createJiraIssue("Button cut off", "The Save button is cut off.");
        runLoopers();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Error Creating Jira Issue", shadowOf(dialog).getTitle().toString());
        // Shown from the UI thread, not from the worker that ran the request.
        assertEquals(Looper.getMainLooper(), dialog.getWindow().getDecorView().getHandler().getLooper());
        // With no issue key, no screenshot follows the failed request.
        assertEquals(0, stub.uploads.size());
    }

    @Test
    public void badSecretFailsTheUploadAndLeavesTheSpinnerAsItWas() throws Exception {
        start("another-secret", "KEY");
        // With a wrong secret the tag request fails and the spinner stays empty.
        assertEquals(0, spinner().getCount());

        internal.overlay.findViewById(R.id.sydalio_button_screenshot).performClick();
        runLoopers();

        assertEquals(0, stub.uploads.size());
        assertEquals("Failed to upload screenshot!", ShadowToast.getTextOfLatestToast());
    }
}
