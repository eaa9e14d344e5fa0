/*
 * Opens external pages and exposes the APN proxy helper.
 */
package com.jallaren.antivirus.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jallaren.antivirus.common.CommonMethod;

import java.net.Proxy;

public class NqUtil {
	private static final String FEEDBACK_URL = "http://www.vendor.example/feedback";

	public static Proxy getApnProxy(Context context) {
		// Returns null when the APN has no proxy host.
		return CommonMethod.getApnProxy(context);
	}

	/** Opens the feedback page in the browser. */
	public static void clickAdviceFeedback(Activity activity) {
		// startActivity throws ActivityNotFoundException if no app can view the link.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FEEDBACK_URL)));
	}
}
