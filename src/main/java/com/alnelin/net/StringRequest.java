/*
 * Sends a POST to the given URL with the given parameter map and gives the listener the response
 * body as a string, decoded with the charset named in the response headers.
 */
package com.alnelin.net;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * 带参数的POST请求，响应按字符串返回
 */
public class StringRequest extends Request<String> {

    public StringRequest(String url, Map<String, String> params,
            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(com.android.volley.Request.Method.POST, url, params, listener, errorListener);
    }

    @Override
    protected Response<String> parseResponse(NetworkResponse response) throws Exception {
        // parseCharset reads the charset from the Content-Type header and uses Volley's default
        // when the header names none.
        String parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        // The cache entry is built from the response's caching headers.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
