/*
 * Inflates a layout into a full-width, content-height popup that takes focus and closes on a touch
 * outside it.
 */
package com.alnelin.acspider.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 显示指定布局的弹出窗口，宽度充满屏幕，点外部关闭
 */
public class MPopupWindow extends PopupWindow {

    public MPopupWindow(Activity context, int layout) {
        super(LayoutInflater.from(context).inflate(layout, null), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A transparent ColorDrawable gives the window a background without any visible colour.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
    }
}
