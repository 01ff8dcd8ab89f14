/* Stand-in for the EaseMob chat SDK 2.x: logging, handed on to android.util.Log. */
package com.easemob.util;

import android.util.Log;

public class EMLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
