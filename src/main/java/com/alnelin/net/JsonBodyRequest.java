/*
 * Sends a JSON body through Volley's JsonObjectRequest and carries cookies between requests via
 * the shared CookiesHelper. Each response's cookies are stored before its body is parsed, and each
 * request's headers hold the cookies stored so far. An empty body yields an empty JSONObject.
 * Decoding or JSON failures become a ParseError, which reaches the error listener.
 */
package com.alnelin.net;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.alnelin.util.CookiesHelper;
import com.alnelin.util.HttpHelper;
import com.alnelin.util.StringHelper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json body 请求，Body为Json数据，自动处理Cookie。
 * @see JsonObjectRequest
 */
public class JsonBodyRequest extends com.android.volley.toolbox.JsonObjectRequest {

	/**
	 * Kept separately because deliverResponse is overridden here and calls it directly.
	 */
	private Response.Listener<JSONObject> mListener;
	private CookiesHelper mCookiesHelper;

	public JsonBodyRequest(int method, String url, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
		mListener = listener;
		// A single shared helper, so cookies saved from one response are sent on later requests of
		// this class.
		mCookiesHelper = CookiesHelper.getInstance();
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Response<JSONObject> result = null;
		try {
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));

			// 保存Cookie
			mCookiesHelper.saveCookie(HttpHelper.getCookieMap(response.headers));

			// The cookies were already stored above, so a body that then fails to parse still
			// leaves its cookies saved.
			result = Response.success(pargJSONObject(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// An unsupported charset and bad JSON both end as a ParseError result rather than a
			// thrown exception.
			result = Response.error(new ParseError(e));
		} catch (JSONException je) {
			result = Response.error(new ParseError(je));
		}
		return result;
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		mListener.onResponse(response);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// A fresh map holding at most the Cookie header replaces any default headers, so no other
		// headers are added here.
		Map<String, String> headers = new HashMap<String, String>();
		// 有保存的Cookie时，加入Cookie
		String cookieStr = mCookiesHelper.getCookies();
		if (!TextUtils.isEmpty(cookieStr)) {
			headers.put("Cookie", cookieStr);
		}
		return headers;
	}

	// 吧String转换成JSONObject，空字符串按"{}"处理
	private JSONObject pargJSONObject(String json) throws JSONException {
		String s = StringHelper.isEmpty(json) ? "{}" : json;
		return new JSONObject(s);
	}

}
