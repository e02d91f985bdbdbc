package com.sydalio.android;

final class ALInternal$4$1$1 implements java.lang.Runnable {

	final /*synthetic*/ String val$logMessage;
	final /*synthetic*/ com.sydalio.android.ALInternal$4$1 this$2;

	ALInternal$4$1$1(com.sydalio.android.ALInternal$4$1 outer, String logMessage) {

		this.this$2 = outer;
		this.val$logMessage = logMessage;
	}

	@Override
	public final void run() {

		// Posted through runOnUi because a Toast needs a Looper thread.
		android.widget.Toast.makeText(
				this.this$2.this$1.this$0.context.getApplicationContext(),
				this.val$logMessage, android.widget.Toast.LENGTH_SHORT).show();
	}
}
