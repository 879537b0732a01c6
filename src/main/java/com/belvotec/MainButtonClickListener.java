package com.belvotec;

import android.view.View;

/**
 * Uploads the log when the button is pressed.
 */
class MainButtonClickListener implements View.OnClickListener {
	final BelvoTec montage;

	MainButtonClickListener(
			BelvoTec montage) {
		this.montage = montage;
	}

	public void onClick(View source) {
		montage.uploadLog();
	}
}
