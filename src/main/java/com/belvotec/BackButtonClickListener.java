/*
 * Sends clicks on the project list's back button to the activity's own back-press handling.
 */
package com.belvotec;

import android.view.View;

class BackButtonClickListener implements View.OnClickListener {
	final ProjectListPanel p;

	BackButtonClickListener(
			ProjectListPanel p) {
		this.p = p;
	}

	public void onClick(View source) {
		p.montage.onBackPressed();
	}
}
