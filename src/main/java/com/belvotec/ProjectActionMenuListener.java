/*
 * Handles a choice from a project's action menu, where positions 0 to 5 call loadProject,
 * addToProject, renameProject, shareProject, deleteProject, or arm a merge.
 */
package com.belvotec;

import android.content.DialogInterface;

class ProjectActionMenuListener implements DialogInterface.OnClickListener {
	final BelvoTec montage;
	private final String projectName;

	ProjectActionMenuListener(
			BelvoTec montage, String projectName) {
		this.montage = montage;
		this.projectName = projectName;
	}

	public void onClick(DialogInterface dialog, int item) {
		// Any choice other than merge clears a pending merge source, so only item 5 leaves one
		// armed.
		if(item != 5)
			montage.projectToMerge = "";
		switch (item) {
		case 0:
			montage.loadProject(projectName);
			montage.projectLister.hide();
			break;
		case 1:
			montage.addToProject(projectName);
			montage.projectLister.hide();
			break;
		case 2:
			montage.renameProject(projectName);
			break;
		case 3:
			montage.shareProject(projectName);
			montage.openProjectList();
			break;
		case 4:
			montage.deleteProject(projectName);
			montage.openProjectList();
			break;
		case 5: //Merge
			// While projectToMerge is non-empty, the next project clicked in the list goes to
			// addToProject instead of this menu.
			montage.projectToMerge = projectName;
			new AlertWindow("Now select the project to merge into.", montage.montageView.getContext());
			break;
		}
	}
}
