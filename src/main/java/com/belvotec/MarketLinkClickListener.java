/*
 * Opens the activity's market URL in whatever handles an ACTION_VIEW intent for it.
 */
package com.belvotec;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class MarketLinkClickListener implements View.OnClickListener {
	final BelvoTec montage;

	MarketLinkClickListener(
			BelvoTec montage) {
		this.montage = montage;
	}

	public void onClick(View source) {
		String url = montage.getMarketUrl();
		if(!url.substring(0, "market://".length()).equalsIgnoreCase("market://"))
			url = "market://" + url;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		montage.startActivity(i);
	}
}
