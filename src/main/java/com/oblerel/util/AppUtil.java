/*
 * Reads the app's version name from the package manager; NameNotFoundException goes to the caller.
 */
package com.oblerel.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtil {
	/**
	 * 当前应用的版本名
	 */
	public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}
}
