package com.belvotec;

import android.view.View;

class ToolbarActionListener implements View.OnClickListener {
	final BelvoTec activity;
	ToolbarActionListener(BelvoTec activity){
		this.activity = activity;
	}
	@Override
	public void onClick(View arg0) {
		activity.runCommand(BelvoTec.CMD_HELP);
	}
}
