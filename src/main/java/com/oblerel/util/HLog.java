/*
 * Writes info-level log lines under one fixed tag.
 */
package com.oblerel.util;

import android.util.Log;

public class HLog {
	private static final String TAG = "oblerel";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}
}
