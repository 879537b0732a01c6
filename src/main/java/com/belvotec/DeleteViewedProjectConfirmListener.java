/*
 * Confirm handler for deleting the project being viewed. It first moves the view elsewhere: index
 * -1 switches to the PROJECT_LOAD screen, any other index loads path. Only after that is the named
 * project deleted from storage, and the project list and view arrows are refreshed.
 */
package com.belvotec;

import android.content.DialogInterface;
import android.widget.Toast;

class DeleteViewedProjectConfirmListener implements
		DialogInterface.OnClickListener {
	final BelvoTec montage;
	private final int index;
	private final String projectName;
	private final String path; 

	DeleteViewedProjectConfirmListener(
			BelvoTec montage, int index, String path, String projectName) {
		this.montage = montage;
		this.index = index;
		this.path = path;
		this.projectName = projectName;
	}

	public void onClick(DialogInterface dialog, int id) {
		montage.projectIndex = index;
		if(index == -1)
			montage.setScreen(ViewMode.PROJECT_LOAD);
		else
			montage.loadProject(path);
		MontageStorage.deleteProject(projectName);
		Toast toast = Toast.makeText(montage.getApplicationContext(),"Deleted project " + projectName, Toast.LENGTH_LONG);
		toast.show();
		montage.refreshProjectList();
		montage.updateViewArrows();
	}
	
}
