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
		File appCacheDir = null;
		String cacheDirPath = getExternalStorageDirectory() + File.separator + context.getPackageName() + File.separator + dirName;
		appCacheDir = new File(cacheDirPath);
		if (!appCacheDir.exists()) {
			appCacheDir.mkdirs();
		}
		return appCacheDir;
	}
}
