/*
 * Forwards four log levels to android.util.Log, but only when the build's DEBUG flag is set.
 */
package com.taltavel.babynet;

import android.util.Log;

/**
 * Debug logging: writes to android.util.Log only in debug builds.
 */
public class XLog {

	public static void v(String tag, String msg) {
		// BuildConfig.DEBUG is a compile-time constant, so in release builds the call is skipped
		// entirely.
		if (BuildConfig.DEBUG)
			Log.v(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG)
			Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (BuildConfig.DEBUG)
			Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG)
			Log.e(tag, msg);
	}
}
