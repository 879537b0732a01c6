package com.belvotec;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows the dialog of an AlertWindow when run on the UI thread
 */
class AlertRunnable implements Runnable {
	final AlertWindow window;
	private final String message;
	private final Context context;
	
	AlertRunnable(AlertWindow window, Context c, String text) {
		this.window = window;
		this.context = c;
		this.message = text;
	}
	/**
	 * Must run on the UI thread; AlertWindow posts it there with runOnUiThread.
	 */
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message).setCancelable(false).setPositiveButton("ok", null);
		AlertDialog alert = builder.create();
		alert.show();
		
	}
}
