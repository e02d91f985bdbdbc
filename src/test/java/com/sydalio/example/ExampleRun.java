/*
 * Runs ExampleActivity end to end against the server stub and prints what the stub received: the
 * issues, each upload's tag and image size, the screen tags and the last toast. Pumping the
 * loopers lets the SDK's startup and the issue request finish before printing.
 */
package com.sydalio.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sydalio.stub.SydalioServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * Runs the example app as its host would, against the server stub: mvn test -Dtest=ExampleRun.
 * Robolectric stands in for the device; the PNGs the stub receives go to target/example-screenshots.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void reportIssue() throws Exception {
        File pngDir = new File("target/example-screenshots");
        // The stub writes the PNGs it receives into this folder, so the folder must exist first.
        pngDir.mkdirs();
        SydalioServerStub stub = new SydalioServerStub(47861, "example-app", "example-secret", "EX",
                List.of("Home"), pngDir);
        try {
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            runLoopers();
            activity.reportButton.performClick();
            runLoopers();

            System.out.println("Issues the stub created: " + stub.issues);
            for (SydalioServerStub.Upload upload : stub.uploads) {
                System.out.println("Screenshot the stub received: tag " + upload.request.getString("tag") + ", "
                        + upload.image.getWidth() + "x" + upload.image.getHeight());
            }
            System.out.println("Screen tags now: " + stub.screenTags);
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        } finally {
            // Stops the stub even when the run throws, freeing its port.
            stub.stop();
        }
    }

    private static void runLoopers() {
        for (int i = 0; i < 3; i++) {
            // Idles every looper, so the SDK's worker is pumped without a reference to it; three
            // rounds cover the hops between threads.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }
}
