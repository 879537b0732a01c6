/*
 * Click handler that opens the feedback address from the string resources through an ACTION_VIEW
 * intent, adding the mailto: scheme when the value lacks it.
 */
package com.belvotec;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class FeedbackEmailListener implements View.OnClickListener {
	final BelvoTec activity;
	FeedbackEmailListener(BelvoTec activity){
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		String url = activity.getString(R.string.feedback_release_email);
		// Compares only the first seven characters, ignoring case, so a value already starting
		// with MAILTO: is left unchanged.
		if(!url.substring(0,"mailto:".length()).equalsIgnoreCase("mailto:"))
			url = "mailto:" + url;
		Intent emailIntent = new Intent(Intent.ACTION_VIEW);
		emailIntent.setData(Uri.parse(url));
		activity.startActivity(emailIntent);
	}
}
