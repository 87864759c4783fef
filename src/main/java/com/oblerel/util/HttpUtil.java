/*
 * Blocking HTTP helpers on HttpURLConnection: GET and multipart POST that return the body as UTF-8
 * text, and an APK download to external storage with progress. Every request goes through open for
 * the same timeouts, every non-200 reply ends in an IOException, and copy moves the bytes for all
 * of them. writeMultipart also fills the Volley body in MultipartOldRequest.
 */
package com.oblerel.util;

import android.app.ProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

public class HttpUtil {

	/**
	 * GET请求，返回响应体
	 */
	public static String doGet(String url) throws IOException {
		HttpURLConnection conn = open(url);
		return read(conn);
	}

	/**
	 * multipart/form-data方式提交参数和文件，返回响应体
	 */
	public static String doPost(String url, Map<String, String> params, Map<String, File> files) throws IOException {
		// A random boundary per request, where MultipartOldRequest uses a time-based one.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = open(url);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		writeMultipart(out, boundary, params, files);
		// The body must be closed before read asks for the response code.
		out.close();
		return read(conn);
	}

	/**
	 * 写出multipart/form-data请求体：参数字段，再是各个文件
	 */
	public static void writeMultipart(OutputStream out, String boundary, Map<String, String> params, Map<String, File> files) throws IOException {
		// params and files must both be non-null; an empty map contributes no parts.
		for (Map.Entry<String, String> param : params.entrySet()) {
			// Each part opens with two dashes and the boundary, then the disposition line, a blank
			// line, the value and CRLF.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
					+ "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes("UTF-8"));
		}
		for (Map.Entry<String, File> file : files.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
					+ "\"; filename=\"" + file.getValue().getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file.getValue());
			copy(in, out, null);
			in.close();
			// CRLF ends the file bytes so the next boundary starts on its own line.
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The boundary with trailing dashes marks the end of the body.
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
	}

	/**
	 * 下载安装包到外部存储，同时更新进度条
	 */
	public static File getApkFromServer(String url, ProgressDialog progressDialog) throws IOException {
		HttpURLConnection conn = open(url);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + conn.getResponseCode());
		}
		// The content length in bytes sets the bar's maximum, matching copy's byte total; it is -1
		// when the server omits the length.
		progressDialog.setMax(conn.getContentLength());
		// Named after the last path segment, so a/b/app.apk is saved as app.apk.
		File file = new File(StorageUtil.getExternalStorageDirectory(), url.substring(url.lastIndexOf('/') + 1));
		InputStream in = conn.getInputStream();
		OutputStream out = new FileOutputStream(file);
		copy(in, out, progressDialog);
		out.close();
		in.close();
		return file;
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Ten seconds each to connect and to wait for data.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		return conn;
	}

	private static String read(HttpURLConnection conn) throws IOException {
		// Any status other than 200, including other 2xx codes, becomes an IOException with the
		// code in its message.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + conn.getResponseCode());
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = conn.getInputStream();
		copy(in, body, null);
		in.close();
		return body.toString("UTF-8");
	}

	/**
	 * 复制流，有进度条时同时更新进度
	 */
	public static void copy(InputStream in, OutputStream out, ProgressDialog progressDialog) throws IOException {
		byte[] buffer = new byte[4096];
		int total = 0;
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
			total += len;
			if (progressDialog != null) {
				// Progress is the running byte count, so it lines up with setMax in
				// getApkFromServer.
				progressDialog.setProgress(total);
			}
		}
	}
}
