/*
 * Dialog button handler that, on any button click, shows the message given at construction as a
 * long toast through the activity's application context.
 */
package com.belvotec;

import android.content.DialogInterface;
import android.widget.Toast;

class DialogToastListener implements DialogInterface.OnClickListener {
	final BelvoTec activity;
	private final String message;
	DialogToastListener(BelvoTec activity, String message){
		this.activity = activity;
		this.message = message;
	}
	@Override
	public void onClick(DialogInterface dialog, int id) {
		Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}							
}
