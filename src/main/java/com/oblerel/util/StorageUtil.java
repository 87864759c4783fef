/*
 * Builds and creates an app cache folder at external storage root / package name / dirName.
 */
package com.oblerel.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtil {

	public static String getExternalStorageDirectory() {
		File externalStorageDirectory = Environment.getExternalStorageDirectory();
		return externalStorageDirectory.getAbsolutePath();
	}

	public static File getCacheDirectory(Context context,String dirName) {
		// A File is returned whether or not mkdirs succeeded, so it may not exist on disk.
		File appCacheDir = new File(getExternalStorageDirectory() + File.separator + context.getPackageName() + File.separator + dirName);
		if (!appCacheDir.exists()) {
			appCacheDir.mkdirs();
		}
		return appCacheDir;
	}
}
