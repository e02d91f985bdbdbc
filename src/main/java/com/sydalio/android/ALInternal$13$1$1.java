package com.sydalio.android;

final class ALInternal$13$1$1 implements java.lang.Runnable {

	final /*synthetic*/ String val$logMessage;
	final /*synthetic*/ com.sydalio.android.ALInternal$13$1 this$2;

	ALInternal$13$1$1(com.sydalio.android.ALInternal$13$1 outer, String logMessage) {

		this.this$2 = outer;
		this.val$logMessage = logMessage;
	}

	@Override
	public final void run() {

		// A Toast needs a Looper thread, which is why this is posted through runOnUi.
		android.widget.Toast.makeText(
				this.this$2.this$1.this$0.context.getApplicationContext(),
				this.val$logMessage, android.widget.Toast.LENGTH_SHORT).show();
	}
}
