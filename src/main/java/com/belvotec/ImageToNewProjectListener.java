/*
 * Like adding to the current project, except the project is reset and the edit mode set to COMP
 * before handleIntent receives the pending URI.
 */
package com.belvotec;

import android.content.DialogInterface;

class ImageToNewProjectListener implements DialogInterface.OnClickListener {
	final BelvoTec montage;
	
	ImageToNewProjectListener(
			BelvoTec montage) {
		this.montage = montage;
	}

	public void onClick(DialogInterface dialog, int id) {
		montage.resetProject();
		montage.setEditMode(EditMode.COMP);
		montage.handleIntent(montage.intentUri, -1);
		montage.intentUri = null;
		montage.setScreen(ViewMode.EDIT);
	}	
}
