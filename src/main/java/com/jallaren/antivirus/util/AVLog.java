package com.jallaren.antivirus.util;

import android.util.Log;

/**
 * Debug logging over android.util.Log; a null tag logs under "AVLog".
 */
public class AVLog {
	private static final String TAG = "AVLog";

	public static void d(String tag, String msg) {
		Log.d(tag == null ? TAG : tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		Log.v(tag == null ? TAG : tag, String.valueOf(msg));
	}
}
