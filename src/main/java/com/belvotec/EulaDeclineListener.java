/*
 * Handles the licence dialog's decline button by finishing the owner's activity and then exiting
 * the process outright.
 */
package com.belvotec;

import android.content.DialogInterface;

/** Exit the activity. */
class EulaDeclineListener implements DialogInterface.OnClickListener {

	final EulaDialog owner;

	EulaDeclineListener(EulaDialog owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		owner.activity.finish();
		System.exit(0);
	}
}
