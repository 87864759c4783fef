/*
 * Sends one Volley POST whose body is multipart/form-data: the text fields in params followed by a
 * single file under the part name filePart. getBodyContentType and getBody share the per-instance
 * boundary, and the server reply is delivered to the listener as a UTF-8 string.
 */
package com.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.oblerel.util.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

/**
 * 以multipart/form-data方式POST表单字段和一个文件
 */
public class MultipartOldRequest extends Request<String> {
	/**
	 * Fixed when the request is built, so the header and every body built for this instance use
	 * the same separator.
	 */
	private final String boundary = "----oblerel" + System.currentTimeMillis();
	private final Response.Listener<String> listener;
	private final String filePart;
	private final File file;
	private final Map<String, String> params;

	public MultipartOldRequest(String url, Response.ErrorListener errorListener,
			Response.Listener<String> listener, String filePart, File file, Map<String, String> params) {
		super(Method.POST, url, errorListener);
		this.listener = listener;
		this.filePart = filePart;
		this.file = file;
		this.params = params;
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + boundary;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// The whole body is built in memory on each call, and the file is read again every time.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// A missing or unreadable file surfaces here; it is rethrown as AuthFailureError
			// because that is the only checked exception getBody may throw. params must be
			// non-null.
			HttpUtil.writeMultipart(bos, boundary, params, Collections.singletonMap(filePart, file));
		} catch (IOException e) {
			throw new AuthFailureError("multipart body: " + e.getMessage());
		}
		return bos.toByteArray();
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		try {
			return Response.success(new String(response.data, "UTF-8"),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform's default charset if UTF-8 is not available.
			return Response.success(new String(response.data), HttpHeaderParser.parseCacheHeaders(response));
		}
	}

	@Override
	protected void deliverResponse(String response) {
		listener.onResponse(response);
	}
}
