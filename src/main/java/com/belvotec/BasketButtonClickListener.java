/*
 * Runs the purchases command when the basket button in the project list header is clicked.
 */
package com.belvotec;

import android.view.View;

class BasketButtonClickListener implements View.OnClickListener {
	final ProjectListPanel p;

	BasketButtonClickListener(
			ProjectListPanel p) {
		this.p = p;
	}

	public void onClick(View source) {
		// Runs the same command as UnlockClickListener.
		p.montage.runCommand(BelvoTec.CMD_PURCHASES);
	}
}
