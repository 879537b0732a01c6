/*
 * Hands the pending intent URI to handleIntent with index -1, clears the URI so it is not handled
 * again, and shows the edit screen.
 */
package com.belvotec;

import android.content.DialogInterface;

class ImageToCurrentProjectListener implements DialogInterface.OnClickListener {
	final BelvoTec montage;
	
	ImageToCurrentProjectListener(BelvoTec montage) {
		this.montage = montage;
	}

	public void onClick(DialogInterface dialog, int id) {
		montage.handleIntent(montage.intentUri, -1);
		montage.intentUri = null;
		montage.setScreen(ViewMode.EDIT);
	}
}
