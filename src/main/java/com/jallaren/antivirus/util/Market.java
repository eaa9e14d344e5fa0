package com.jallaren.antivirus.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Market {
	private static final String MORE_APPS_URL = "market://search?q=pub:Jallaren";

	/** Opens the market on the maker's other apps. */
	public static void MoreApps(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MORE_APPS_URL)));
	}
}
