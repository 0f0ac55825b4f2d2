/*
 * Sends API calls through one Volley request queue that every instance shares. request builds a
 * POST StringRequest whose form body is the given map, and it decodes the reply with the charset
 * from the response headers, falling back to UTF-8. The body goes to onSuccess, and any Volley
 * error is turned into a readable message for onError. Requests are not cached, are never retried
 * and time out after 30 seconds.
 */
package com.w38s.utils;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import id.konter.R;

/**
 * Sends API requests: an HTTP POST of the params as a form body. The reply body or the error
 * message reaches the callback on the main thread.
 */
public class ApiClient {

    public interface ApiCallback {
        void onSuccess(String responseBody);

        void onError(String message);
    }

    /**
     * Created on first use and shared for the life of the process; the synchronized getter keeps
     * two threads from creating two queues.
     */
    private static RequestQueue requestQueue;

    private final Context context;

    public ApiClient(Context context) {
        // The application context is kept, so neither the client nor the shared queue holds on to
        // an activity.
        this.context = context.getApplicationContext();
    }

    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    public void request(String url, final Map<String, String> params, final ApiCallback callback) {
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(errorMessage(error));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map into the POST body; the caller's map is used as
                // passed.
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The charset comes from the Content-Type header and defaults to "UTF-8" when
                    // the header names none.
                    String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                    return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    // A charset name the platform does not know ends up at the error listener as a
                    // VolleyError.
                    return Response.error(new VolleyError(e));
                }
            }
        };
        // An order must not be sent twice, so a request is never retried.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Without caching, every call reaches the server rather than being answered from a stored
        // reply.
        request.setShouldCache(false);
        getRequestQueue(context).add(request);
    }

    private String errorMessage(VolleyError error) {
        // An HTTP status is checked first; for example, a 500 reply yields server_error with
        // {CODE} replaced by "500". After that come a timeout, then Volley's own message, then a
        // generic connection failure.
        if (error.networkResponse != null) {
            return context.getString(R.string.server_error).replace("{CODE}", String.valueOf(error.networkResponse.statusCode));
        }
        if (error instanceof TimeoutError) {
            return context.getString(R.string.connection_timeout);
        }
        if (error.getMessage() != null) {
            return error.getMessage();
        }
        return context.getString(R.string.connection_failed);
    }
}
