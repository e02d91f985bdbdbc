package com.sydalio.android;

final class ALInternal$13 implements android.view.View.OnClickListener {

	final /*synthetic*/ com.sydalio.android.ALInternal this$0;

	ALInternal$13(com.sydalio.android.ALInternal outer) {

		this.this$0 = outer;
	}

	@Override
	public final void onClick(android.view.View v) {

		android.widget.Spinner spinner = (android.widget.Spinner) this.this$0.overlay
				.findViewById(com.sydalio.android.R.id.sydalio_spinner_screentag_select);
		// Selected item becomes the screen tag; with nothing selected, null is passed on
		// unchanged.
		String tag = spinner.getSelectedItem() != null
				? (String) spinner.getSelectedItem() : null;
		// The third argument comes from Flutter detection on each click, not once.
		this.this$0.uploadScreenshot(tag, null, com.sydalio.android.ALDeviceUtil.detectSydalioFlutter(),
				new com.sydalio.android.ALInternal$13$1(this, tag));
	}
}
