package com.sydalio.android;

final class ALInternal$3 implements android.view.View.OnClickListener {

	final /*synthetic*/ android.widget.EditText val$key;
	final /*synthetic*/ android.widget.EditText val$value;
	final /*synthetic*/ com.sydalio.android.ALInternal this$0;

	ALInternal$3(com.sydalio.android.ALInternal outer, android.widget.EditText keyText,

	android.widget.EditText valueText) {

		this.this$0 = outer;
		this.val$key = keyText;
		this.val$value = valueText;
	}

	@Override
	public final void onClick(android.view.View v) {

		// Both fields are read at click time, so edits made after setup are included.
		String key = this.val$key.getText().toString();
		String value = this.val$value.getText().toString();
		// Saving comes before hiding.
		com.sydalio.android.ALInternal.saveSetting(this.this$0, key, value);
		com.sydalio.android.ALInternal.hideOverlay(this.this$0);
	}
}
