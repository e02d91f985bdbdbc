package com.sydalio.android;

final class ALInternal$8 implements java.lang.Runnable {

	final /*synthetic*/ com.sydalio.android.ALInternal this$0;

	ALInternal$8(com.sydalio.android.ALInternal outer) {

		this.this$0 = outer;
	}

	@Override
	public final void run() {

		// Process-wide static switch that applies to every WebView, not just one.
		android.webkit.WebView.setWebContentsDebuggingEnabled(true);
	}
}
