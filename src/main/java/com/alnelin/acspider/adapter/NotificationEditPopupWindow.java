/*
 * Popup with edit, delete and close buttons. The constructor pads the content down by the system
 * status bar height so the buttons sit below it. Edit and delete both go to the single
 * caller-supplied listener, which must tell them apart by view id. Close only dismisses the popup.
 */
package com.alnelin.acspider.adapter;

import android.app.Activity;
import android.view.View;

import com.alnelin.acspider.R;
import com.alnelin.acspider.widget.MPopupWindow;

public class NotificationEditPopupWindow extends MPopupWindow {
    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public NotificationEditPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context, R.layout.popupwindow_notification_edit);


        //以状态栏高度设置顶部padding
        int statusBarHeight = 0;
        // Looks up the platform dimension by name; getIdentifier returns 0 when it is not found,
        // and then the padding stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }

        // setPadding sets all four sides, so any left, right or bottom padding from the layout is
        // replaced with 0.
        getContentView().setPadding(0, statusBarHeight, 0, 0);


        //编辑
        getContentView().findViewById(R.id.popupwindowEditEdit).setOnClickListener(itemsOnClick);
        //删除
        getContentView().findViewById(R.id.popupwindowEditDelete).setOnClickListener(itemsOnClick);
        //关闭
        getContentView().findViewById(R.id.popupwindowEditClose).setOnClickListener(click);


    }

    /**
     * Overload that passes zero offsets, so placement depends on gravity alone.
     */
    public void showAtLocation(View parent, int gravity) {
        showAtLocation(parent, gravity, 0, 0);
    }

}
