/*
 * Click handler that asks the activity to upload its log and does nothing else.
 */
package com.belvotec;

import android.view.View;

class UploadLogClickListener implements View.OnClickListener {
	final BelvoTec montage;

	UploadLogClickListener(
			BelvoTec montage) {
		this.montage = montage;
	}

	public void onClick(View source) {
		montage.uploadLog();
	}
}
