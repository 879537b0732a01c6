package com.belvotec;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class HelpLinkListener implements View.OnClickListener {
	final BelvoTec activity;
	HelpLinkListener(BelvoTec activity){
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		String url = activity.getString(R.string.help_url);
		// Checked case-insensitively over the first seven characters only.
		if(!url.substring(0,"http://".length()).equalsIgnoreCase("http://"))
			url = "http://" + url;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		activity.startActivity(i);
	}
}
