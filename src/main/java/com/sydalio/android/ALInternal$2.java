package com.sydalio.android;

final class ALInternal$2 implements android.view.View.OnClickListener {

	final /*synthetic*/ com.sydalio.android.ALInternal this$0;

	ALInternal$2(com.sydalio.android.ALInternal outer) {

		this.this$0 = outer;
	}

	@Override
	public final void onClick(android.view.View v) {

		// Click only hides the overlay; no setting is saved.
		com.sydalio.android.ALInternal.hideOverlay(this.this$0);
	}
}
