package com.sydalio.android;

final class ALInternal$6 implements java.lang.Runnable {

	final /*synthetic*/ android.content.Context val$context;
	final /*synthetic*/ com.sydalio.android.ALInternal this$0;

	ALInternal$6(com.sydalio.android.ALInternal outer, android.content.Context context) {

		this.this$0 = outer;
		this.val$context = context;
	}

	@Override
	public final void run() {

		// First overlay attempt; the counter starts at 1 and grows on each retry.
		com.sydalio.android.ALInternal.initOverlay(this.this$0, this.val$context, 1);
	}
}
