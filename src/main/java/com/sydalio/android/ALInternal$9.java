package com.sydalio.android;

final class ALInternal$9 implements com.sydalio.android.ScreenshotCallback<java.lang.Object> {

	final /*synthetic*/ com.sydalio.android.ALInternal this$0;

	ALInternal$9(com.sydalio.android.ALInternal outer) {

		this.this$0 = outer;
	}

	@Override
	public void execute(Object NA) {

		// Argument is ignored; the gesture only toggles the overlay.
		com.sydalio.android.ALLogger.log("Executing gesture callback - toggleOverlay");
		this.this$0.toggleOverlay();
	}
}
