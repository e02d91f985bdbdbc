package com.sydalio.android;

final class ALInternal$15$1 implements java.lang.Runnable {

	final /*synthetic*/ java.util.List val$screentags;
	final /*synthetic*/ com.sydalio.android.ALInternal$15 this$1;

	ALInternal$15$1(com.sydalio.android.ALInternal$15 outer, java.util.List screentags) {

		this.this$1 = outer;
		this.val$screentags = screentags;
	}

	@Override
	public final void run() {

		// Replaces the spinner's entries: clear, then add tags in list order.
		android.widget.ArrayAdapter<String> adapter = (android.widget.ArrayAdapter<String>) ((android.widget.Spinner) this.this$1.this$0.overlay
				.findViewById(com.sydalio.android.R.id.sydalio_spinner_screentag_select))
				.getAdapter();
		// ArrayAdapter changes must happen on the UI thread, which runOnUi provides.
		adapter.clear();
		for (String tag : (java.util.List<String>) this.val$screentags) {
			adapter.add(tag);
		}
	}
}
