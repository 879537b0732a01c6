package com.belvotec;

import android.view.View;

class LayerAddClickListener implements View.OnClickListener {
	final BelvoTec montage;

	LayerAddClickListener(
			BelvoTec montage) {
		this.montage = montage;
	}

	public void onClick(View source) {
		// Runs the same command as the basket button in ProjectListPanel.
		montage.runCommand(BelvoTec.CMD_PURCHASES);
	}
}
