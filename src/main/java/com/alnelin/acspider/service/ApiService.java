/*
 * Base for the app's service classes: builds Volley requests, puts them on the application-wide
 * queue and turns each outcome into an AcspiderInter.Callback call with an int code. A delivered
 * response reports HTTP_OK with the parsed body, while failures go through getErrorListener, which
 * maps them to 300, 20020 or 20021 with null data. ResultHandler layers on top: it sends a
 * JSON-object request, reads the server envelope's state and data fields and calls the subclass's
 * handle with state as the code. Gson helpers turn envelope data into model objects.
 */
package com.alnelin.acspider.service;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alnelin.acspider.Application;
import com.alnelin.net.JsonArrayRequest;
import com.alnelin.net.JsonBodyRequest;
import com.alnelin.net.JsonObjectRequest;
import com.alnelin.net.StringRequest;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiService {

    private final String TAG = ApiService.class.getSimpleName();
    /**
     * The request queue is reached through this application object.
     */
    protected Application mAppContext;
    private Gson mGson;

    public ApiService() {
        mAppContext = Application.getInstance();
        mGson = new Gson();
    }

    protected RequestQueue getHttpRequestQueue() {
        return mAppContext.getRequestQueue();
    }

    protected void postApiByJsonBody(String apiUrl, JSONObject json, final AcspiderInter.Callback callback) {
        executApiByJsonBody(Request.Method.POST, apiUrl, json, callback);
    }

    protected void executApiByJsonBody(int method, String apiUrl, JSONObject json, final AcspiderInter.Callback callback) {
        JsonBodyRequest request = new JsonBodyRequest(method, apiUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.Callback(HttpURLConnection.HTTP_OK, response);
            }
        }, getErrorListener(callback));
        // 150000 ms first timeout and one retry; with multiplier 1.0 Volley doubles the timeout
        // for that retry, so a silent server can hold a request about 450 s before the error
        // listener fires. Every request builder below uses the same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(150000, 1, 1.0f));
        getHttpRequestQueue().add(request);
    }

    protected void postApiByJsonObject(String apiUrl, Map<String, String> param, final AcspiderInter.Callback callback) {
        executApiByJsonObject(Request.Method.POST, apiUrl, param, callback);
    }

    protected void getApiByJsonObject(String apiUrl, Map<String, String> param, final AcspiderInter.Callback callback) {
        executApiByJsonObject(Request.Method.GET, apiUrl, param, callback);
    }

    /**
     * ResultHandler sends every envelope call through here; the listener reports HTTP_OK whenever
     * Volley delivers a response, leaving the body's own state to the caller.
     */
    protected void executApiByJsonObject(int method, String apiUrl, Map<String, String> param, final AcspiderInter.Callback callback) {
        JsonObjectRequest request = new JsonObjectRequest(method, apiUrl, param, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.Callback(HttpURLConnection.HTTP_OK, response);
            }
        }, getErrorListener(callback));
        request.setRetryPolicy(new DefaultRetryPolicy(150000, 1, 1.0f));
        getHttpRequestQueue().add(request);
    }

    protected void postApiByJsonArray(String apiUrl, Map<String, String> param, final AcspiderInter.Callback callback) {
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, apiUrl, param, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                callback.Callback(HttpURLConnection.HTTP_OK, response);
            }
        }, getErrorListener(callback));
        request.setRetryPolicy(new DefaultRetryPolicy(150000, 1, 1.0f));
        getHttpRequestQueue().add(request);
    }

    protected void getApiByJsonArray(String apiUrl, Map<String, String> param, final AcspiderInter.Callback callback) {
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, apiUrl, param, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                callback.Callback(HttpURLConnection.HTTP_OK, response);
            }
        }, getErrorListener(callback));
        request.setRetryPolicy(new DefaultRetryPolicy(150000, 1, 1.0f));
        getHttpRequestQueue().add(request);
    }

    protected void postApiByString(String apiUrl, Map<String, String> param, final AcspiderInter.Callback callback) {
        StringRequest request = new StringRequest(apiUrl, param, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.Callback(HttpURLConnection.HTTP_OK, response);
            }
        }, getErrorListener(callback));
        request.setRetryPolicy(new DefaultRetryPolicy(150000, 1, 1.0f));
        getHttpRequestQueue().add(request);
    }

    /**
     * Only the error type picks the code: 20020 for no connection, 20021 for timeout, otherwise
     * 300, which also covers HTTP error statuses; those statuses are only logged.
     */
    protected Response.ErrorListener getErrorListener(final AcspiderInter.Callback callback) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "http error " + error.getMessage(), error);
                int errorCode = 300;
                if (error instanceof NoConnectionError) {
                    errorCode = 20020;
                }
                if (error instanceof TimeoutError) {
                    errorCode = 20021;
                }
                if (null != error.networkResponse) {
                    Log.e(TAG, " http code:" + error.networkResponse.statusCode);
                }
                callback.Callback(errorCode, null);
            }
        };
    }

    protected Gson getGson() {
        return mGson;
    }

    /**
     * Round-trips through the JSON text, since Gson reads strings rather than org.json objects.
     */
    public Object parseJsonObject(JSONObject json, Class clazz) {
        return getGson().fromJson(json.toString(), clazz);
    }

    /**
     * The TypeToken carries the full generic type, for example List<ClassJsonModel>, which a plain
     * Class cannot express after erasure.
     */
    public List parseJsonArray(JSONArray json, TypeToken token) {
        return getGson().fromJson(json.toString(), token.getType());
    }

    /**
     * Subclassed anonymously for each call; the type argument written there decides how the
     * envelope's data field is extracted.
     */
    protected abstract class ResultHandler<T> {
        protected int mMethod = Request.Method.POST;
        protected String mApiUrl;
        protected Map<String, String> mParam;
        protected AcspiderInter.Callback mCallback;

        public ResultHandler(String apiurl, Map<String, String> param, AcspiderInter.Callback callback) {
            this(apiurl, param, callback, Request.Method.POST);
        }

        public ResultHandler(String apiurl, Map<String, String> param, AcspiderInter.Callback callback, int method) {
            mApiUrl = apiurl;
            mCallback = callback;
            mParam = param;
            mMethod = method;
        }

        /**
         * A transport failure skips handleResultJson and goes straight to the caller with the
         * mapped code and null data.
         */
        public void excute() {
            AcspiderInter.Callback<JSONObject> call = new AcspiderInter.Callback<JSONObject>() {
                @Override
                public void Callback(int code, JSONObject resultJson) {
                    if (HttpURLConnection.HTTP_OK == code) {
                        handleResultJson(resultJson);
                    } else {
                        mCallback.Callback(code, resultJson);
                    }
                }
            };
            executApiByJsonObject(mMethod, mApiUrl, mParam, call);
        }

        /**
         * 统一解析系统api返回的json格式数据
         * @param dataJson
         */
        protected void handleResultJson(JSONObject dataJson) {
            try {
                // A reply with no readable state lands in the catch below and reports 300.
                int resultCode = dataJson.getInt("state");
                Object o = null;
                if(!dataJson.isNull("data")) {
                    Class entityClass = null;
                    // Reads T at runtime: for new ResultHandler<JSONArray>(...){} the generic
                    // superclass is ResultHandler<JSONArray>, so entityClass becomes
                    // JSONArray.class.
                    Type t = getClass().getGenericSuperclass();
                    if(t instanceof ParameterizedType){
                        Type[] p = ((ParameterizedType)t).getActualTypeArguments();
                        entityClass = (Class<T>)p[0];
                    }
                    // Only JSONObject and JSONArray are extracted; any other T, or a null data
                    // field, reaches handle as null.
                    if(null != entityClass) {
                        if(entityClass == JSONObject.class) {
                            o = dataJson.getJSONObject("data");
                        } else if (entityClass == JSONArray.class) {
                            o = dataJson.getJSONArray("data");
                        }
                    }
                }
                // The catch also covers exceptions thrown by handle itself, such as parse errors
                // in a subclass, and turns them into code 300.
                handle(resultCode, (T) o, mCallback);
            } catch (Exception e) {
                Log.e(TAG, "handleResultJson", e);
                mCallback.Callback(300, null);
            }
        }

        /**
         * handleResultJson does not call the callback after handle returns, so each implementation
         * reports to callback itself, with the envelope state as resultCode.
         */
        public abstract void  handle(int resultCode, T dataJson, AcspiderInter.Callback callback) throws Exception;
    }
}
