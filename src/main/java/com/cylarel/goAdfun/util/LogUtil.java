/*
 * Sends messages to android.util.Log under one fixed tag, one method per level; String.valueOf
 * turns a null message into the text "null".
 */
package com.cylarel.goAdfun.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log with the app's tag.
 */
public class LogUtil {

	private static final String TAG = "goAdfun";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void w(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}
}
