/*
 * Updates the activity's loading dialog from messages carrying progress in arg1 and a status
 * string in obj. A value of 100 or more, or a negative one, dismisses dialog 0 and stops the
 * progress thread; a negative one also shows an error toast. With no dialog the thread is stopped
 * at once.
 */
package com.belvotec;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class ProgressHandler extends Handler {  // for updating the loading dialog
	final BelvoTec activity;
	ProgressHandler(BelvoTec activity){
		super();
		this.activity = activity;
	}
	@Override
	public void handleMessage(Message msg) {
		int progress = msg.arg1;
		String text = (String)msg.obj + "\n\n";
		// Tips are added only for non-negative progress, so the logged error text has none.
		if(progress>=0){
			text+="Tip 1: Make AUTOCUT faster by drawing the 2 strokes close together.\n";
			text+="Tip 2: After AUTOCUT, use ERASE & UNERASE to refine the cut-out.\n";
		}
		if(activity.loadingDialog == null) {
			activity.progressThread.setRunning(0);
		}else{
			activity.loadingDialog.setProgress(progress);
			activity.loadingDialog.setMessage(text);
			if (progress >= 100 || progress< 0) {
				// dismissDialog throws IllegalArgumentException when dialog 0 was never shown; it
				// is ignored so the thread still gets stopped.
				try {
					activity.dismissDialog(0);
				}
				catch (IllegalArgumentException e) {
					// Do nothing.
				}
				activity.progressThread.setRunning(0);
			}
			if (progress<0){
				BelvoTec.log("In handleMessage() : "+text);
				Toast.makeText(activity.getApplicationContext(), "Sorry, an error occurred in autocut.", Toast.LENGTH_LONG).show();
			}
		}
	}
}
