package com.sydalio.android;

final class ALInternal$12 implements java.lang.Runnable {

	final /*synthetic*/ java.util.List val$views;
	final /*synthetic*/ boolean val$statusAndNav;
	final /*synthetic*/ com.sydalio.android.ScreenshotCallback val$callback;
	final /*synthetic*/ String val$tag;
	final /*synthetic*/ com.sydalio.android.ALInternal this$0;

	/**
	 * Keeps what captureAndUpload needs; the root windows are not stored but read when the task
	 * runs.
	 */
	ALInternal$12(com.sydalio.android.ALInternal outer, String tag, java.util.List views, boolean statusAndNav,

	com.sydalio.android.ScreenshotCallback callback) {

		this.this$0 = outer;
		this.val$tag = tag;
		this.val$views = views;
		this.val$statusAndNav = statusAndNav;
		this.val$callback = callback;
	}

	@Override
	public final void run() {

		// Window list is taken when the task executes, not when it was queued, so it matches the
		// screen at capture time.
		java.util.List rootViews = com.sydalio.android.ALDeviceUtil.getVisibleWindowViews();
		com.sydalio.android.ALInternal.captureAndUpload(this.this$0, rootViews, this.val$tag, this.val$views, this.val$statusAndNav,
				this.val$callback);
	}
}
