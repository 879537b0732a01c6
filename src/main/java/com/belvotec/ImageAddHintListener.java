/*
 * Toasts a prompt to pick a target project, resets the current project and opens the list;
 * intentUri stays set, so ProjectItemClickListener adds to whichever project is clicked.
 */
package com.belvotec;

import android.content.DialogInterface;
import android.widget.Toast;

class ImageAddHintListener implements
		DialogInterface.OnClickListener {
	final BelvoTec montage;
	
	ImageAddHintListener(
			BelvoTec montage) {
		this.montage = montage;
	}

	public void onClick(DialogInterface dialog, int id) {
		Toast toast = Toast.makeText(montage.getApplicationContext(),"Select the project you want to add the image to", Toast.LENGTH_LONG);
		toast.show();
		montage.resetProject();
		montage.openProjectList();
	}	
}
