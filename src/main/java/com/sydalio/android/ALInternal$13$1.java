package com.sydalio.android;

final class ALInternal$13$1 implements com.sydalio.android.ScreenshotCallback {

	final /*synthetic*/ String val$tag;
	final /*synthetic*/ com.sydalio.android.ALInternal$13 this$1;

	ALInternal$13$1(com.sydalio.android.ALInternal$13 outer, String tag) {

		this.this$1 = outer;
		this.val$tag = tag;
	}

	@Override
	public void execute(Object uploadSuccess) {

		// Unboxing cast: a null or non-Boolean argument throws here before anything is logged.
		boolean success = (boolean) uploadSuccess;
		java.lang.String logMessage = success
				? "Successfully uploaded screenshot for tag: " + this.val$tag
				+ "!"
				: "Failed to upload screenshot!";
				com.sydalio.android.ALLogger.log(logMessage);
		// Message is logged first, then shown as a short toast on the UI thread.
		com.sydalio.android.ALInternal.runOnUi(this.this$1.this$0, new com.sydalio.android.ALInternal$13$1$1(this, logMessage));

	}
}
