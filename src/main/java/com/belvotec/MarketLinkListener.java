package com.belvotec;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class MarketLinkListener implements View.OnClickListener {
	final BelvoTec activity;
	MarketLinkListener(BelvoTec activity){
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		String url = activity.getMarketUrl();
		// substring throws if the URL is shorter than 9 characters; otherwise the prefix is added.
		if(!url.substring(0,"market://".length()).equalsIgnoreCase("market://"))
			url = "market://" + url;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		activity.startActivity(i);
	}
}
