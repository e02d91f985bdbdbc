package com.sydalio.android;

final class ALInternal$4$1 implements com.sydalio.android.ScreenshotCallback {

	final /*synthetic*/ String val$jiraIssue;
	final /*synthetic*/ com.sydalio.android.ALInternal$4 this$1;

	ALInternal$4$1(com.sydalio.android.ALInternal$4 outer, String jiraIssue) {

		this.this$1 = outer;
		this.val$jiraIssue = jiraIssue;
	}

	@Override
	public void execute(Object uploadSuccess) {

		// Unboxing cast: a null or non-Boolean argument throws.
		boolean success = (boolean) uploadSuccess;
		// Failure text refers to the screenshot, since this callback exists only after the server
		// returned the issue.
		String logMessage = success
				? "Successfully created issue: " + this.val$jiraIssue + "!"
				: "Failed to upload screenshot!";
				com.sydalio.android.ALLogger.log(logMessage);
				com.sydalio.android.ALInternal.runOnUi(this.this$1.this$0, new com.sydalio.android.ALInternal$4$1$1(this, logMessage));

	}
}
