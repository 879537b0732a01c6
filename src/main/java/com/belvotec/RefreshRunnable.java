package com.belvotec;

class RefreshRunnable implements Runnable {
	final BelvoTec montage;

	RefreshRunnable(
			BelvoTec montage) {
		this.montage = montage;
	}

	/**
	 * Shows the error dialog, despite the class name.
	 */
	public void run() {
		montage.showErrorDialog();
	}
}
