package com.sydalio.android;

final class ALInternal$11 implements java.lang.Runnable {

	final /*synthetic*/ com.sydalio.android.ScreenshotCallback<java.util.List<String>> val$callback;
	final /*synthetic*/ com.sydalio.android.ALInternal this$0;

	ALInternal$11(com.sydalio.android.ALInternal outer,
			com.sydalio.android.ScreenshotCallback<java.util.List<String>> callback) {

		this.this$0 = outer;
		this.val$callback = callback;
	}

	@Override
	public final void run() {

		// Runs on the worker thread; a failed request or an unreadable answer gives null.
		java.util.List<String> screentags = null;
		String response = this.this$0.requestSigned("GET", "screenTags", "");
		if (response != null) {
			try {
				org.json.JSONArray array = new org.json.JSONArray(response);
				screentags = new java.util.ArrayList<String>();
				for (int i = 0; i < array.length(); i++) {
					screentags.add(array.getString(i));
				}
			} catch (org.json.JSONException json) {
				com.sydalio.android.ALLogger.error("Error - Could not read screen tags %s", response, json);
				screentags = null;
			}
		}
		this.val$callback.execute(screentags);
	}
}
