/*
 * Shows a loading dialog with a frame animation and an optional message. Every constructor sets
 * the layout and finds its views. The title also sets the message, which also sets the layout's
 * alignment. The animation starts each time the window gains focus.
 */
package com.alnelin.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zhthink.libray.R;

/**
 * 自定义进度条Dialog，带加载动画和提示文字
 */
public class CustomProgressDialog extends Dialog {
    private LinearLayout mContentView;
    private ImageView mLoadingView;
    private TextView mMessageView;

    public CustomProgressDialog(Context context) {
        // A null title hides the message and centers the spinner.
        this(context, null);
    }

    public CustomProgressDialog(Context context, CharSequence title) {
        // The style is applied first; setTitle then runs after the views exist, because it writes
        // into them.
        this(context, R.style.CustomDialog_CustomProgressDialog);
        setTitle(title);
    }

    public CustomProgressDialog(Context context, int theme) {
        super(context, theme);
        // The views can only be found after setContentView, so that call must come first.
        setContentView(R.layout.dialog_custom_progress);
        mContentView = (LinearLayout) findViewById(R.id.dialog_content);
        mLoadingView = (ImageView) findViewById(R.id.loadingImageView);
        mMessageView = (TextView) findViewById(R.id.id_tv_loadingmsg);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Starting here, once the window has focus, lets the frame animation run; the loading
        // image's background must be an AnimationDrawable or the cast fails.
        if (hasFocus) {
            AnimationDrawable animationDrawable = (AnimationDrawable) mLoadingView
                    .getBackground();  
            animationDrawable.start();  
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The title text is shown in the message view, so setTitle is how callers change the
        // visible text.
        setMessage(title);
    }


    private void setMessage(CharSequence message) {
        // With no message, the spinner sits alone in the center; with one, the row aligns left so
        // the text sits beside it.
        if (message == null) {
            mMessageView.setVisibility(View.GONE);
            mContentView.setGravity(Gravity.CENTER);
        } else {
            mContentView.setGravity(Gravity.CENTER_VERTICAL
                    | Gravity.LEFT);
            mMessageView.setVisibility(View.VISIBLE);
        }
        // A null message sets empty text on the hidden view.
        mMessageView.setText(message);
    }
}
