/*
 * Provides static click debouncing and an activity visibility test. It also provides instance
 * checks, reached through the shared instance, for empty inputs, password format and mobile number
 * format.
 */
package com.alnelin.acspider.util;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.EditText;

import java.util.List;

/**
 * 输入检查和点击防抖
 */
public class Miscellaneous {

    private static final long CLICK_INTERVAL = 500;
    private static Miscellaneous mInstance = new Miscellaneous();
    /**
     * Starting at minus the interval lets the very first click pass: now - (-500) is at least 500
     * for any elapsedRealtime.
     */
    private static long lastClickTime = -CLICK_INTERVAL;

    public static Miscellaneous getMiscellaneous() {
        return mInstance;
    }

    /**
     * @return true 可以处理这次点击；距上次处理不足500ms的重复点击返回false
     */
    public static boolean isFastClick() {
        // Returns true and records the time only when at least 500 ms have passed. Clicks at 1000
        // ms and 1300 ms give true and then false, and a third click at 1500 ms gives true again,
        // since the refused click did not move lastClickTime.
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < CLICK_INTERVAL) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    public static boolean isActivityForeground(Activity activity) {
        // A null activity, a finishing one, or one whose decor view is not shown all count as not
        // in the foreground.
        return activity != null && !activity.isFinishing() && activity.getWindow().getDecorView().isShown();
    }

    /**
     * @return true 所有输入框都不为空
     */
    public boolean foreahString(List<EditText> editTexts) {
        for (EditText editText : editTexts) {
            // Whitespace-only text counts as empty; an empty list returns true.
            if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 密码为6到16位字母或数字
     */
    public boolean ifPassword(String password) {
        // abc12 fails because it has only five characters. Non-ASCII letters and symbols never
        // match.
        return password != null && password.matches("[A-Za-z0-9]{6,16}");
    }

    /**
     * 11位手机号，1开头，第二位为3到9
     */
    public boolean isMobiPhoneNum(String phone) {
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }
}
