/*
 * Keeps one shared toast holder, so each new message cancels the one still showing instead of
 * queueing behind it.
 */
package com.alnelin.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * 全局只显示一个Toast，新的提示替换旧的
 */
public class CustomToast {

    private static CustomToast mInstance;
    private Context mContext;
    private Toast mToast;

    private CustomToast(Context context) {
        // Holds the application context so the static instance does not keep an Activity alive.
        mContext = context.getApplicationContext();
    }

    public static CustomToast getMyToast(Context context) {
        // A new instance is made when the caller's application context differs from the one held.
        if (mInstance == null || mInstance.mContext != context.getApplicationContext()) {
            mInstance = new CustomToast(context);
        }
        return mInstance;
    }

    public void show(String text, int duration) {
        hide();
        mToast = Toast.makeText(mContext, text, duration);
        mToast.show();
    }

    public void hide() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }
}
