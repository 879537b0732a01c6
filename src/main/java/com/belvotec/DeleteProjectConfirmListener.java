/*
 * Confirm handler for deleting a project from the list: it removes the project from storage and
 * from the grid's adapter, shows a toast naming it, then reopens the project list.
 */
package com.belvotec;

import android.content.DialogInterface;
import android.widget.Toast;

class DeleteProjectConfirmListener implements DialogInterface.OnClickListener {
	final BelvoTec montage;
	private final String projectName;

	DeleteProjectConfirmListener(BelvoTec montage, String projectName) {
		this.montage = montage;
		this.projectName = projectName;
	}

	public void onClick(DialogInterface dialog, int id) {
		MontageStorage.deleteProject(projectName);
		montage.projectLister.deleteEntry(projectName);
		Toast toast = Toast.makeText(montage.getApplicationContext(),"Deleted project " + projectName, Toast.LENGTH_LONG);
		toast.show();
		montage.openProjectList();
	}
}
