package com.sydalio.android;

final class ALInternal$15 implements com.sydalio.android.ScreenshotCallback<java.util.List<String>> {

	final /*synthetic*/ com.sydalio.android.ALInternal this$0;

	ALInternal$15(com.sydalio.android.ALInternal outer) {

		this.this$0 = outer;
	}

	@Override
	public void execute(java.util.List<String> screentagsObject) {

		// Size is logged as null when the list itself is null.
		com.sydalio.android.ALLogger.log(
				"loadScreentags result %s, size %s", screentagsObject,
				screentagsObject != null ? screentagsObject.size() : null);
		// A null list or missing overlay leaves the spinner unchanged; both cases are only logged.
		if (screentagsObject != null) {
			if (this.this$0.overlay != null) {
				com.sydalio.android.ALInternal
				.runOnUi(this.this$0, new com.sydalio.android.ALInternal$15$1(this, screentagsObject));
			} else
				com.sydalio.android.ALLogger.log("Overlay not found!");
		} else {
			com.sydalio.android.ALLogger.log("Screen Tag List returned null!");
		}
	}
}
