/*
 * Dialog button handler that cancels the clicked dialog whatever the button id, holding the
 * activity it was built with.
 */
package com.belvotec;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {
	final BelvoTec activity;
	DialogCancelListener(BelvoTec activity){
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}										
}
