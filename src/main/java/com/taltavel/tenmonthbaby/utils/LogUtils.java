/*
 * Logs at error level in every build, unlike XLog; the one-argument form uses the tag "BabyNet".
 */
package com.taltavel.tenmonthbaby.utils;

import android.util.Log;

public class LogUtils {
	private static final String TAG = "BabyNet";

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
