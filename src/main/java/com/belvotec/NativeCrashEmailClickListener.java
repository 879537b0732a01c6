/*
 * Opens the native-crash feedback address from string resources through an ACTION_VIEW intent so a
 * mail app can handle it.
 */
package com.belvotec;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class NativeCrashEmailClickListener implements DialogInterface.OnClickListener {
	final BelvoTec montage;

	NativeCrashEmailClickListener(
			BelvoTec montage) {
		this.montage = montage;
	}

	public void onClick(DialogInterface dialog, int id) {
		String mailUrl = montage.getString(R.string.feedback_native_crash_email);
		// Adds the mailto: scheme only when missing, ignoring case, so a bare address gains it
		// while one already starting MAILTO: is kept.
		if(!mailUrl.substring(0, "mailto:".length()).equalsIgnoreCase("mailto:"))
			mailUrl = "mailto:" + mailUrl;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(mailUrl));
		montage.startActivity(i);
	}
}
