package com.belvotec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class EulaDialog {

	private String prefKeyPrefix = "eula_";	// a label to distinguish the preference in the default shared prefs
	BelvoTec app;
	Activity activity;

	public EulaDialog(Activity activity, BelvoTec app) {
		this.activity = activity;
		this.app = app;
	}

	/**
	 * Displays the current EULA if the user hasn't yet accepted it for this build.
	 * @return Whether the EULA for this build was already accepted.
	 */
	public boolean showEulaIfNeeded() {
		// The acceptance is stored per build number, so every new build asks again.
		String buildNumber = activity.getString(R.string.app_build_number);
		String prefKey = prefKeyPrefix + buildNumber;
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean proceed = preferences.getBoolean(prefKey, false);
		if (!proceed) {
			// Title with app name and build number
			String title = activity.getString(R.string.app_name) + " - " + buildNumber;

			// The EULA can contain URL's
			String message = activity.getString(R.string.eula,
					activity.getString(R.string.app_name),
					activity.getString(R.string.developer_name),
					activity.getString(R.string.legal_terms_url));

			// A "what's new" block appears above the EULA only when that string resource is not
			// empty.
			String updateMinorChangeDesc = "";
			if (activity.getString(R.string.update_whats_new).length() > 0) {
				updateMinorChangeDesc = activity.getString(R.string.update_whats_new_title) + "\n\n";
				updateMinorChangeDesc += activity.getString(R.string.update_whats_new) + "\n\n\n\n";
			}

			TextView showText = new TextView(activity);
			showText.setText(updateMinorChangeDesc + message);
			// Makes the web URLs in the terms and the legal terms link clickable.
			Linkify.addLinks(showText, Linkify.WEB_URLS);

			ScrollView sv = new ScrollView(activity);
			sv.setMinimumWidth(350);
			sv.setPadding(10, 10, 10, 10);
			sv.setBackgroundColor(0xFF000000);
			// Fills the dialog width and wraps the text height; the scroll view keeps long terms
			// reachable.
			sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			sv.addView(showText);

			new AlertDialog.Builder(activity)
			.setTitle(title).setView(sv)
			.setPositiveButton(android.R.string.ok, new EulaAcceptListener(this, preferences, prefKey))
			.setNegativeButton(android.R.string.cancel, new EulaDeclineListener(this)).create().show();
		}

		// Returns false while the dialog is still open, because the choice arrives later through
		// the listeners, so callers must not wait on this result.
		return proceed;
	}
}
