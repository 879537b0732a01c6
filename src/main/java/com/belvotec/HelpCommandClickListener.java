/*
 * Click handler that forwards any click on its view to the activity as the help command.
 */
package com.belvotec;

import android.view.View;

class HelpCommandClickListener implements View.OnClickListener {
	final BelvoTec activity;
	HelpCommandClickListener(BelvoTec activity){
		this.activity = activity;
	}
	@Override
	public void onClick(View arg0) {
		activity.runCommand(BelvoTec.CMD_HELP);
	}
}
