/*
 * Base class for Volley requests that carry a form parameter map. For GET, the parameters go into
 * the URL's query string when the request is built. For other methods, getParams hands them to
 * Volley as the form body. Subclasses only convert the raw response, and any exception they throw
 * reaches the error listener as a ParseError.
 */
package com.alnelin.net;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.alnelin.util.StringHelper;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 带表单参数的Volley请求基类，GET请求把参数放到URL的查询串中，解析失败交给错误监听器。
 * @param <T> 响应数据类型
 */
public abstract class Request<T> extends com.android.volley.Request<T> {

    private final Response.Listener<T> mListener;
    private final Map<String, String> mParams;

    public Request(int method, String url, Map<String, String> params,
            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // buildUrl is static because it runs inside the super call, before any field is set.
        super(method, buildUrl(method, url, params), errorListener);
        mListener = listener;
        mParams = params;
    }

    private static String buildUrl(int method, String url, Map<String, String> params) {
        if (method != Method.GET || params == null || params.isEmpty()) {
            return url;
        }
        // Uri.Builder encodes each key and value. For example, a GET to a base URL with
        // {noticeId=5} becomes base?noticeId=5, added after any query the URL already had.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParams;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            return parseResponse(response);
        } catch (Exception e) {
            // Any exception becomes a ParseError, so the error listener is called instead of the
            // response listener.
            return Response.error(new ParseError(e));
        }
    }

    /**
     * 把响应转换成需要的数据类型，抛出的异常作为ParseError交给错误监听器
     */
    protected abstract Response<T> parseResponse(NetworkResponse response) throws Exception;

    @Override
    protected void deliverResponse(T response) {
        // A null listener quietly drops successful responses.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    protected JSONObject parseJSONObject(String json) throws JSONException {
        // An empty body parses as an empty object here, and as an empty array in parseJSONArray,
        // instead of failing.
        return new JSONObject(StringHelper.isEmpty(json) ? "{}" : json);
    }

    protected JSONArray parseJSONArray(String json) throws JSONException {
        return new JSONArray(StringHelper.isEmpty(json) ? "[]" : json);
    }
}
