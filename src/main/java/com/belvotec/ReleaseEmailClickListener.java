/*
 * Opens the release feedback address from string resources through an ACTION_VIEW intent.
 */
package com.belvotec;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class ReleaseEmailClickListener implements View.OnClickListener {
	final BelvoTec montage;

	ReleaseEmailClickListener(
			BelvoTec montage) {
		this.montage = montage;
	}

	public void onClick(View source) {
		String mailUrl = montage.getString(R.string.feedback_release_email);
		// As for native crash mail, mailto: is prepended only when missing, compared
		// case-insensitively.
		if(!mailUrl.substring(0, "mailto:".length()).equalsIgnoreCase("mailto:"))
			mailUrl = "mailto:" + mailUrl;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(mailUrl));
		montage.startActivity(i);
	}
}
