/*
 * Converts cookies between maps and header text. It reads name=value pairs from Set-Cookie
 * response headers, joins a map into one Cookie request value, and splits such a value back into a
 * map. Every map returned is a LinkedHashMap, so pairs keep the order they were read in.
 */
package com.alnelin.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cookie头与Map之间的转换
 */
public class HttpHelper {

    /**
     * 从响应头的Set-Cookie中取出 name=value
     */
    public static Map<String, String> getCookieMap(Map<String, String> headers) {
        Map<String, String> cookies = new LinkedHashMap<String, String>();
        if (headers == null) {
            return cookies;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // The header name is matched ignoring case; because headers arrive as a map, only one
            // Set-Cookie value per key can be seen.
            if ("Set-Cookie".equalsIgnoreCase(header.getKey()) && header.getValue() != null) {
                // Only the part before the first ';' is the cookie itself and the attributes are
                // dropped, so "sid=abc; Path=/" yields sid → abc.
                String pair = header.getValue().split(";")[0];
                int eq = pair.indexOf('=');
                // Requires a non-empty name. Text after the first '=' is the value, so "a=b=c"
                // gives a → "b=c". A repeated name keeps its last value.
                if (eq > 0) {
                    cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return cookies;
    }

    /**
     * Map转成Cookie请求头的值，如 "a=1; b=2"
     */
    public static String converCookieToString(Map<String, String> cookies) {
        StringBuilder sb = new StringBuilder();
        // {a=1, b=2} becomes "a=1; b=2". An empty map gives an empty string, and the map must not
        // be null.
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        return sb.toString();
    }

    public static Map<String, String> converCookieStringToMap(String cookieString) {
        Map<String, String> cookies = new LinkedHashMap<String, String>();
        if (StringHelper.isEmpty(cookieString)) {
            return cookies;
        }
        // Inverse of converCookieToString. Trimming removes the space after each ';', and pieces
        // without '=' or with an empty name are skipped.
        for (String pair : cookieString.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return cookies;
    }
}
