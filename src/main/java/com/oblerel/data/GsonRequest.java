/*
 * Wraps a Volley GET whose JSON reply Gson maps onto the given class. A reply whose retcode is
 * present and not "200" becomes a VolleyError carrying the server's retdesc as its message. An
 * HTTP error with a retdesc in its body is turned into the same kind of error, and everything else
 * keeps Volley's usual handling.
 */
package com.oblerel.data;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;

/**
 * GET请求，返回的UTF-8 JSON由Gson解析为T；retcode不是"200"时以服务器的retdesc作为错误信息
 */
public class GsonRequest<T> extends Request<T> {

    private final Gson gson = new Gson();

    private final Class<T> clazz;

    private final Response.Listener<T> listener;

    public GsonRequest(String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.clazz = clazz;
        this.listener = listener;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Parsed once as a generic object so retcode can be checked before the same tree is
            // mapped onto clazz.
            JsonObject json = gson.fromJson(new String(response.data, "UTF-8"), JsonObject.class);
            JsonElement retcode = json.get("retcode");
            // A missing retcode counts as success; retcode "500" with retdesc "busy" yields an
            // error whose getMessage is "busy".
            if (retcode != null && !"200".equals(retcode.getAsString())) {
                return Response.error(serverError(response, json));
            }
            return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonParseException | IllegalStateException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError error) {
        // HTTP错误时若返回体带retdesc，则显示服务器的信息，否则保留状态码
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                // Only retdesc is looked at here; retcode is ignored for failed HTTP replies.
                JsonObject json = gson.fromJson(new String(error.networkResponse.data, "UTF-8"), JsonObject.class);
                if (json != null && json.has("retdesc")) {
                    return serverError(error.networkResponse, json);
                }
            } catch (UnsupportedEncodingException | JsonParseException | IllegalStateException e) {
                // A body that is not JSON keeps the original error and its status code.
                return error;
            }
        }
        return error;
    }

    private static VolleyError serverError(NetworkResponse response, JsonObject json) {
        final String retdesc = json.has("retdesc") ? json.get("retdesc").getAsString() : null;
        // Keeps the network response, so the status code stays available while getMessage returns
        // retdesc, or null when the body lacks it.
        return new VolleyError(response) {
            @Override
            public String getMessage() {
                return retdesc;
            }
        };
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
