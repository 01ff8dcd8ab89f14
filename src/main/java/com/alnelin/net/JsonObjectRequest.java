/*
 * Turns a response body into a JSONObject for Volley. The body is decoded with the charset from
 * the response headers and passed to parseJSONObject from the base Request class. The result
 * carries cache headers, and exceptions are left to the base class to handle.
 */
package com.alnelin.net;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import org.json.JSONObject;

/**
 * 解析JSON格式的Volley请求
 */
public class JsonObjectRequest extends Request<JSONObject> {

	/**
	 * 带参数POST请求
	 * @param url   请求URI
	 * @param params 参数表
	 * @param listener 响应监听器
	 * @param errorListener 错误监听器
	 */
    public JsonObjectRequest(String url, Map<String, String> params,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The short form always sends the parameters as a POST.
        super(com.android.volley.Request.Method.POST, url, params, listener, errorListener);
    }

    /**
     * 带参数请求
     */
    public JsonObjectRequest(int method, String url,
            Map<String, String> params, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    /**
     * 响应转成JSONObject格式处理
     */
    @Override
    protected Response<JSONObject> parseResponse(NetworkResponse response) throws Exception {
		// Decoding uses the header charset, or ISO-8859-1 when the Content-Type header names none.
		String jsonString = new String(response.data,
				HttpHeaderParser.parseCharset(response.headers));
		// The cache entry is built from the response headers so that Volley can reuse the result
		// within their limits.
		return Response.success(parseJSONObject(jsonString),
				HttpHeaderParser.parseCacheHeaders(response));
    }

}
