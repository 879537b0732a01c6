package com.belvotec;

import android.content.DialogInterface;

/**
 * Confirming the dialog removes the selected layer.
 */
class ActionDialogListener implements DialogInterface.OnClickListener {
	final BelvoTec activity;
	ActionDialogListener(BelvoTec activity){
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int id) {
		activity.removeSelectedLayer();
	}
}
