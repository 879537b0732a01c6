/*
 * Dialog button handler that only cancels its dialog; the stored activity reference is not read
 * here.
 */
package com.belvotec;

import android.content.DialogInterface;

class CancelDialogListener5 implements DialogInterface.OnClickListener {
	final BelvoTec montage;

	CancelDialogListener5(
			BelvoTec montage) {
		this.montage = montage;
	}

	public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
	}
}
