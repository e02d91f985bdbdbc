/*
 * A static front door: init builds one shared ALInternal and is synchronized so concurrent calls
 * cannot create two, and createJiraIssue hands its work to that instance's worker thread so the
 * caller returns at once.
 */
package com.sydalio.android;

import android.content.Context;

/**
 * The SDK's entry point for the app.
 */
public final class Sydalio {

    static ALInternal internal;

    public static String sdkVersion() {
        return "3.0.133";
    }

    /**
     * Starts the SDK once; later calls keep the running instance.
     */
    public static synchronized void init(Context context) {
        if (internal == null) {
            internal = new ALInternal(context);
        }
    }

    /**
     * Files a Jira issue through the Sydalio server on the SDK's worker thread.
     */
    public static void createJiraIssue(String summary, String description) {
        // Before init there is no worker, so the call is logged and dropped.
        if (internal == null) {
            ALLogger.error("Sydalio.init must be called before createJiraIssue");
            return;
        }
        internal.worker.post(new ALInternal.CreateJiraIssueTask(internal, summary, description, internal));
    }
}
