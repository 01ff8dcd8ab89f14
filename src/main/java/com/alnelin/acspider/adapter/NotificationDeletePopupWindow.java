/*
 * Bottom-animated confirmation popup for deleting. Cancel dismisses the popup through the shared
 * click field. Confirm goes straight to the caller's listener, and nothing here dismisses the
 * window afterwards, so that listener must close it if needed.
 */
package com.alnelin.acspider.adapter;

import android.app.Activity;
import android.view.View;

import com.alnelin.acspider.R;
import com.alnelin.acspider.widget.MPopupWindow;

public class NotificationDeletePopupWindow extends MPopupWindow {
    /**
     * Shared handler that only dismisses the popup; it is used for the cancel button.
     */
    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public NotificationDeletePopupWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context, R.layout.popupwindow_notification_delete);

        //关闭
        getContentView().findViewById(R.id.popupwindowDeleteCancel).setOnClickListener(click);

        //删除
        getContentView().findViewById(R.id.popupwindowDeleteConfirm).setOnClickListener(itemsOnClick);
        setAnimationStyle(R.style.AnimBottom);

    }

    /**
     * Overload that passes zero x and y offsets, so placement depends on gravity alone.
     */
    public void showAtLocation(View parent, int gravity) {
        showAtLocation(parent, gravity, 0, 0);
    }

}
