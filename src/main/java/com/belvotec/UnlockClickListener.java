/*
 * Runs the purchases command on click, the same command the basket button sends.
 */
package com.belvotec;

import android.view.View;

class UnlockClickListener implements View.OnClickListener {
	final BelvoTec montage;

	UnlockClickListener(
			BelvoTec montage) {
		this.montage = montage;
	}

	public void onClick(View source) {
		montage.runCommand(BelvoTec.CMD_PURCHASES);
	}
}
