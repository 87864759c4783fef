/*
 * Holds the one Volley queue for the app; init must run before addRequest or cancelAll, since the
 * queue is null until then.
 */
package com.oblerel.data;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * 全局唯一的Volley请求队列，请求按tag分组以便一起取消
 */
public class RequestManager {

    private static RequestQueue requestQueue;

    private RequestManager() {
    }

    public static void init(Context context) {
        requestQueue = Volley.newRequestQueue(context);
    }

    public static void addRequest(Request<?> request, Object tag) {
        if (tag != null) {
            // A null tag leaves the request's existing tag as it was.
            request.setTag(tag);
        }
        requestQueue.add(request);
    }

    public static void cancelAll(Object tag) {
        // Cancels every queued request carrying this tag.
        requestQueue.cancelAll(tag);
    }
}
