package com.sydalio.android;

final class ALInternal$7 implements java.lang.Runnable {

	final /*synthetic*/ int val$attempt;
	final /*synthetic*/ com.sydalio.android.ALInternal this$0;

	ALInternal$7(com.sydalio.android.ALInternal outer, int attempt) {

		this.this$0 = outer;
		this.val$attempt = attempt;
	}

	@Override
	public final void run() {

		// Retry uses whichever activity is current when it runs, with the attempt count raised by
		// one.
		com.sydalio.android.ALInternal.initOverlay(this.this$0,
				com.sydalio.android.ALDeviceUtil.getCurrentActivity(), this.val$attempt + 1);
	}
}
