package com.belvotec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * A modal generic dialog with Ok.
 */
class AlertWindow {
	/**
	 * Shows the dialog on the UI thread of the given activity.
	 * Nothing is shown if the context or the activity is null.
	 * @param text The text content of the window
	 * @param c The context of this window
	 * @param activity The activity whose UI thread shows the dialog
	 */
	public AlertWindow(String text, Context c, Activity activity){
		// When either argument is null, the message is only logged and no dialog is shown.
		if(c == null || activity == null){
			BelvoTec.log("context == null || activity == null in AlertWindow");
		}else{
			activity.runOnUiThread(new AlertRunnable(this, c, text));
		}
	}
	
	/**
	 * Shows the dialog on the calling thread.
	 * @param text The text content of the window
	 * @param c The context of this window
	 */
	public AlertWindow(String text, Context c){
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setMessage(text).setCancelable(false).setPositiveButton("ok", null);
		AlertDialog alert = builder.create();
		alert.show();
	}
}
