/*
 * Null-or-empty test for strings; whitespace-only text counts as non-empty.
 */
package com.alnelin.util;

public class StringHelper {

    /**
     * null或长度为0的字符串为空
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
