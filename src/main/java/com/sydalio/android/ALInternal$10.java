package com.sydalio.android;

final class ALInternal$10 implements java.lang.Runnable {

	final /*synthetic*/ String val$tag;
	final /*synthetic*/ byte[] val$screenshot;
	final /*synthetic*/ boolean val$statusAndNav;
	final /*synthetic*/ com.sydalio.android.ScreenshotCallback val$callback;
	final /*synthetic*/ com.sydalio.android.ALInternal this$0;

	ALInternal$10(com.sydalio.android.ALInternal outer, String tag, byte[] screenshot, boolean statusAndNav,
			com.sydalio.android.ScreenshotCallback callback) {

		this.this$0 = outer;
		this.val$tag = tag;
		this.val$screenshot = screenshot;
		this.val$statusAndNav = statusAndNav;
		this.val$callback = callback;
	}

	@Override
	public final void run() {

		// Runs on the worker thread; a missing capture counts as a failed upload.
		boolean success = false;
		if (this.val$screenshot != null) {
			try {
				org.json.JSONObject postData = new org.json.JSONObject();
				postData.put("did", com.sydalio.android.ALDeviceUtil.deviceId);
				postData.put("sdkVersion", com.sydalio.android.Sydalio.sdkVersion());
				postData.put("tag", this.val$tag);
				postData.put("languageName",
						com.sydalio.android.ALDeviceUtil.preferences
						.getString("SydalioLanguage",
								com.sydalio.android.ALDeviceUtil.languageCode));
				postData.put("statusAndNav", this.val$statusAndNav);
				postData.put("screenshot",
						android.util.Base64.encodeToString(this.val$screenshot, android.util.Base64.NO_WRAP));
				success = this.this$0.requestSigned("POST", "uploadScreenshot", postData.toString()) != null;
			} catch (org.json.JSONException json) {
				com.sydalio.android.ALLogger.error("Error - Error creating JSONObject", json);
			}
		}
		this.val$callback.execute(success);
	}
}
