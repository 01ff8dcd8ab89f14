/*
 * Keeps one shared map of cookie name/value pairs and mirrors it into a private SharedPreferences
 * file as a single string under one key. The constructor loads that string into the map through
 * HttpHelper. Each change rewrites the whole string and commits it synchronously. Either
 * getInstance(Context) or initCookiesHelper must run before the no-argument getInstance, which
 * otherwise logs an error and returns null.
 */
package com.alnelin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CookiesHelper {

	private static CookiesHelper mInstance;
	final private String KEY_COOKIE = "COOKIE";

	SharedPreferences mConfig;
	private static final String config_name = "httpCookies";

	private Map<String, String> mCookies = new HashMap<String, String>();

	/**
	 * Returns null, after logging, until a context-taking overload has created the instance.
	 */
	public static CookiesHelper getInstance() {
		if (mInstance == null) {
			Log.e("CookiesHelper","has not init cookieHelper! call CookiesHelper.initCookiesHelper(Context context) ");
		}
		return mInstance;
	}

	/**
	 * Creates the instance on first call only; later calls return it and ignore the context they
	 * pass.
	 */
	public static CookiesHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new CookiesHelper(context);
		}
		return mInstance;
	}

	public static void initCookiesHelper(Context context) {
		getInstance(context);
	}

	public CookiesHelper(Context context) {
		mConfig = context.getSharedPreferences(config_name, Context.MODE_PRIVATE);
		// With no stored value, the empty-string default is handed to HttpHelper to build the
		// starting map.
		mCookies = HttpHelper.converCookieStringToMap(mConfig.getString(KEY_COOKIE, ""));
	}

	/**
	 * Picks the editor method by runtime type; a value of any other type writes nothing, though
	 * commit still runs.
	 */
	private void saveConfig(String key, Serializable value) {
		SharedPreferences.Editor editer = mConfig.edit();
		if (value instanceof Boolean) {
			editer.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editer.putInt(key, (Integer) value);
		} else if (value instanceof Float) {
			editer.putFloat(key, (Float) value);
		} else if (value instanceof Long) {
			editer.putLong(key, (Long) value);
		} else if (value instanceof String) {
			editer.putString(key, (String) value);
		} else if (value instanceof Set<?>) {
			editer.putStringSet(key, (Set<String>) value);
		}
		editer.commit();
	}

	public void cleanCookie() {
		mCookies.clear();
		saveConfig(KEY_COOKIE, "");
	}

	public void removeCookie(String key) {
		mCookies.remove(key);
		// The whole map is reserialized after each removal, so the stored string matches memory.
		saveConfig(KEY_COOKIE, HttpHelper.converCookieToString(mCookies));
	}

	/**
	 * 保存
	 */
	public void saveCookie(Map<String, String> cookies) {
		mCookies.putAll(cookies);
		// putAll overwrites entries with the same name, so the incoming values win.
		saveConfig(KEY_COOKIE, HttpHelper.converCookieToString(mCookies));
	}

	/**
	 * 获取某一项的值
	 */
	public String getCookie(String key) {
		return mCookies.get(key);
	}

	/**
	 * 返回所有cookies 首先判断内存中是否存在，若存在，则直接将内存中数据转化为字符串返回。不存在则从config中取值返回，并转换为Map保存到内存中
	 */
	public String getCookies() {
		String cookies;

		// An empty map triggers a reload from preferences, so cookies saved earlier are recovered
		// before the first save in this process.
		if (mCookies.size() > 0) {
			cookies = HttpHelper.converCookieToString(mCookies);
		} else {
			cookies = mConfig.getString(KEY_COOKIE, "");
			mCookies = HttpHelper.converCookieStringToMap(cookies);
		}
		return cookies;
	}

}
