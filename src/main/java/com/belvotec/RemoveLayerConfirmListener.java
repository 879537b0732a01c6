/*
 * Dialog button handler that, on any button press, asks the activity to remove its currently
 * selected layer.
 */
package com.belvotec;

import android.content.DialogInterface;

class RemoveLayerConfirmListener implements DialogInterface.OnClickListener {
	final BelvoTec activity;
	RemoveLayerConfirmListener(BelvoTec activity){
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int id) {
		activity.removeSelectedLayer();
	}
}
