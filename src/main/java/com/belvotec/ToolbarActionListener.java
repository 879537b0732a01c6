package com.belvotec;

import android.view.View;

class ToolbarActionListener implements View.OnClickListener {
	final BelvoTec activity;
	ToolbarActionListener(BelvoTec activity){
		this.activity = activity;
	}
	@Override
	public void onClick(View arg0) {
		// Every press sends command 59.
		activity.runCommand(59);
	}
}
