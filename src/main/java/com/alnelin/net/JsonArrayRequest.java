/*
 * Turns a response body into a JSONArray for Volley. The body is decoded with the charset named in
 * the response headers and passed to parseJSONArray from the base Request class. Volley's cache
 * headers are attached to the result. Any exception from decoding or parsing is thrown back to the
 * base class.
 */
package com.alnelin.net;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 解析JSON数组格式的Volley请求
 */
public class JsonArrayRequest extends Request<JSONArray> {

	/**
	 * 带参数POST请求
	 * @param url   请求URI
	 * @param params 参数表
	 * @param listener 响应监听器
	 * @param errorListener 错误监听器
	 */
    public JsonArrayRequest(String url, Map<String, String> params,
            Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // The short form always sends the parameters as a POST.
        super(com.android.volley.Request.Method.POST, url, params, listener, errorListener);
    }

    /**
     * 带参数请求
     */
    public JsonArrayRequest(int method, String url, Map<String, String> params,
            Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    /**
     * 响应转成JSONArray格式处理
     */
    @Override
    protected Response<JSONArray> parseResponse(NetworkResponse response)
            throws UnsupportedEncodingException, JSONException {
		// Volley's parseCharset reads the charset from the Content-Type header and falls back to
		// ISO-8859-1 when none is given.
		String jsonString = new String(response.data, HttpHeaderParser
				.parseCharset(response.headers));
		// The cache entry comes from the response headers, so Volley's cache keeps to the server's
		// caching rules for this result.
		return Response.success(parseJSONArray(jsonString),
				HttpHeaderParser.parseCacheHeaders(response));
    }

}
