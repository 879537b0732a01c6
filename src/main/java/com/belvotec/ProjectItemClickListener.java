/*
 * Grid click handler for the project list that records the clicked position as the current project
 * index, then either adds to the clicked project or shows its action menu.
 */
package com.belvotec;

import android.view.View;
import android.widget.AdapterView;

class ProjectItemClickListener implements AdapterView.OnItemClickListener {
		final ProjectListPanel projectList;
		private final String[] entries;

		ProjectItemClickListener(
				ProjectListPanel projectList, String[] entries) {
			this.projectList = projectList;
			this.entries = entries;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public void onItemClick(AdapterView parent, View v, int position, long id) {
			// Positions outside the entry array are ignored.
			if (position >= 0 && position < entries.length) {
				projectList.montage.projectIndex = position;
				String name = entries[position];
				// A pending merge source or intent URI makes the clicked project a target, so it
				// goes straight to addToProject.
				if(projectList.montage.projectToMerge.length() > 0 || projectList.montage.intentUri != null)
					projectList.montage.addToProject(name);
				else
					projectList.montage.showProjectMenu(name);
			}
		}
	}
