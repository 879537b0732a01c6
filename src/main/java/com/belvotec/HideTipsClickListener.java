/*
 * Dialog button handler that turns off the activity's showTips flag and does nothing else.
 */
package com.belvotec;

import android.content.DialogInterface;

class HideTipsClickListener implements DialogInterface.OnClickListener {
	final BelvoTec montage;

	HideTipsClickListener(
			BelvoTec montage) {
		this.montage = montage;
	}

	public void onClick(DialogInterface dialog, int id) {
		montage.showTips = false;
	}
}
