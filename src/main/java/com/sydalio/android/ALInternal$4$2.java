package com.sydalio.android;

import android.app.AlertDialog;

final class ALInternal$4$2 implements java.lang.Runnable {

	@Override
	public final void run() {

		// Posted through runOnUi because a dialog belongs on the UI thread, not on the worker.
		new AlertDialog.Builder(com.sydalio.android.ALDeviceUtil.getCurrentActivity()).setTitle("Error Creating Jira Issue")
		.setMessage("ERROR: Jira is not connected. Please add your jira credentials to your Sydalio project settings.")
		.setNegativeButton(android.R.string.ok, null).setIcon(android.R.drawable.ic_dialog_alert).show();
	}
}
