/*
 * Cancel handler that clears the activity's pending intent URI, so a later project click is not
 * treated as adding it, then cancels the dialog.
 */
package com.belvotec;

import android.content.DialogInterface;

class ClearSelectionCancelListener implements
		DialogInterface.OnClickListener {
	final BelvoTec montage;

	ClearSelectionCancelListener(BelvoTec montage) {
		this.montage = montage;
	}

	public void onClick(DialogInterface dialog, int id) {
		montage.intentUri = null;
        dialog.cancel();
	}
	
}
