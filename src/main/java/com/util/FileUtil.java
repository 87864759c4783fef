/*
 * Singleton helper that turns a picked Uri into a local File and posts a file to the server.
 * getFile tries a file path first, then the media DATA column, and otherwise copies the content
 * into the cache directory, so callers get a File or an exception.
 */
package com.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.oblerel.util.HttpUtil;
import com.oblerel.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;

public class FileUtil {
	private static FileUtil instance;

	public static synchronized FileUtil get() {
		if (instance == null) {
			instance = new FileUtil();
		}
		return instance;
	}

	// SD卡根目录
	public String getSDFileRoot() {
		return StorageUtil.getExternalStorageDirectory();
	}

	/**
	 * Uri转文件：file://直接取路径；content://先查DATA列，查不到则把内容复制到缓存目录
	 */
	public File getFile(Context context, Uri uri) throws Exception {
		if ("file".equals(uri.getScheme())) {
			return new File(uri.getPath());
		}
		Cursor cursor = null;
		try {
			// The projection holds only DATA, so column 0 below is that path.
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		} catch (Exception e) {
			// 没有DATA列的提供者，走下面的复制
		}
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					String path = cursor.getString(0);
					// A recorded path is used only if the file still exists; otherwise the method
					// falls through to copying.
					if (path != null && new File(path).exists()) {
						return new File(path);
					}
				}
			} finally {
				cursor.close();
			}
		}
		// Each copy is named by the current millisecond and stays in the cache directory after the
		// method returns.
		File file = new File(context.getCacheDir(), "uri_" + System.currentTimeMillis());
		InputStream in = context.getContentResolver().openInputStream(uri);
		OutputStream out = new FileOutputStream(file);
		try {
			HttpUtil.copy(in, out, null);
		} finally {
			in.close();
			out.close();
		}
		return file;
	}

	/**
	 * 上传文件(multipart，字段名photo)，返回服务器应答
	 */
	public String upload(String url, File file) throws Exception {
		// The form map is empty, so the request carries only the file part.
		return HttpUtil.doPost(url, new HashMap<String, String>(), Collections.singletonMap("photo", file));
	}
}
