package com.belvotec;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * If the user agrees to the EULA then save the preference so the dialog is not shown again for this build
 */
class EulaAcceptListener implements DialogInterface.OnClickListener {

	private final SharedPreferences preferences;
	private final String acceptedKey;
	final EulaDialog owner;

	EulaAcceptListener(EulaDialog owner, SharedPreferences preferences, String acceptedKey) {
		super();
		this.owner = owner;
		this.preferences = preferences;
		this.acceptedKey = acceptedKey;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(acceptedKey,  true);
		// Writes the flag synchronously so it is saved before the news screen opens.
		editor.commit();
		dialog.dismiss();
		// Only runs after acceptance, never when the EULA was already accepted.
		owner.app.showImportantNews();
	}
}
