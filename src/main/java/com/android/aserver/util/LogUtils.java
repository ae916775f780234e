/*
 * Thin static wrappers over android.util.Log. All overloads but d(tag, msg) use the fixed tag
 * "aserver"; that one lets the caller pick the tag.
 */
package com.android.aserver.util;

import android.util.Log;

/**
 * The library's log, over android.util.Log.
 */
public class LogUtils {

	private static final String TAG = "aserver";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, msg, tr);
	}
}
