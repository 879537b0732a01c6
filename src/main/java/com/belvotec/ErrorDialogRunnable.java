/*
 * Runnable that only calls the activity's showErrorDialog, for code that schedules Runnables.
 */
package com.belvotec;

class ErrorDialogRunnable implements Runnable {
	final BelvoTec montage;

	ErrorDialogRunnable(
			BelvoTec montage) {
		this.montage = montage;
	}

	/**
	 * Shows the error dialog.
	 */
	public void run() {
		montage.showErrorDialog();
	}
}
