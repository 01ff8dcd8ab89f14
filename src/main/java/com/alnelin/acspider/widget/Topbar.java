/*
 * Custom title bar that reads a title and three button-visibility flags from XML attributes, then
 * inflates the topbar layout into itself. In onFinishInflate it wires the back, cancel and submit
 * buttons to one shared listener. Each button runs its own Runnable, which starts as a default
 * that finishes the hosting Activity until the matching set…Action call replaces it. The show and
 * hide methods use views looked up in onFinishInflate, so they need that to have run first.
 */
package com.alnelin.acspider.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnelin.acspider.R;

public class Topbar extends RelativeLayout {
    /**
     * A single listener for all three buttons that dispatches on view id. If a caller sets a null
     * Runnable, that button does nothing.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.topbar_back:
                    if (mBackRunnable != null) {
                        mBackRunnable.run();
                    }
                    break;
                case R.id.topbar_cancel:
                    if (mCancelRunnable != null) {
                        mCancelRunnable.run();
                    }
                    break;
                case R.id.topbar_submit:
                    if (mSubmitRunnable != null) {
                        mSubmitRunnable.run();
                    }
                    break;
            }
        }
    };
    /**
     * Finishes the context only when it is an Activity. If getContext returns any other kind of
     * context, such as a wrapper, the click has no effect.
     */
    private Runnable mDefalutRunnable = new Runnable() {
        @Override
        public void run() {
            Context cox = getContext();
            if (cox instanceof Activity) {
                ((Activity) cox).finish();
            }
        }
    };
    String mTitle;
    boolean isShowBackButton;
    boolean isShowCancelButton;
    boolean isShowSubmitButton;
    /**
     * All three actions start out as the same default instance.
     */
    Runnable mBackRunnable = mDefalutRunnable;
    Runnable mSubmitRunnable = mDefalutRunnable;
    Runnable mCancelRunnable = mDefalutRunnable;
    View mTitleView;
    View mBackButton;
    View mSubmitView;
    View mCancelView;

    public Topbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.Topbar);
        // Without a title attribute the title becomes an empty string, so setTitle never receives
        // null from here.
        if (typedArray.hasValue(R.styleable.Topbar_title)) {
            mTitle = typedArray.getString(R.styleable.Topbar_title);
        } else {
            mTitle = new String();
        }
        // Unless the XML says otherwise, the back button is shown and cancel and submit are
        // hidden.
        isShowBackButton = typedArray.getBoolean(R.styleable.Topbar_showBackButton, true);
        isShowCancelButton = typedArray.getBoolean(R.styleable.Topbar_showCancelButton, false);
        isShowSubmitButton = typedArray.getBoolean(R.styleable.Topbar_showSubmitButton, false);
        // The TypedArray goes back to the system pool and must not be read after this call.
        typedArray.recycle();
        // Inflates the layout with this view as its parent, so the child ids become findable from
        // this view.
        inflate(context, R.layout.topbar, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitleView = findViewById(R.id.topbar_title);
        // The title is applied here rather than in the constructor because mTitleView only gets
        // looked up at this point.
        setTitle(mTitle);
        mBackButton = findViewById(R.id.topbar_back);
        mSubmitView = findViewById(R.id.topbar_submit);
        mCancelView = findViewById(R.id.topbar_cancel);
        mBackButton.setOnClickListener(mOnClickListener);
        mSubmitView.setOnClickListener(mOnClickListener);
        mCancelView.setOnClickListener(mOnClickListener);
        if (isShowBackButton) {
            showBackButton();
        } else {
            hideBackButton();
        }
        if (isShowCancelButton) {
            showCancelButton();
        } else {
            hideCancelButton();
        }
        if (isShowSubmitButton) {
            showSubmitButton();
        } else {
            hideSubmitButton();
        }
    }

    /**
     * 设置标题
     *
     * @param title 标题
     */
    public void setTitle(CharSequence title) {
        // The call is ignored when the title view is not a TextView or has not been looked up yet,
        // since null fails instanceof.
        if (mTitleView instanceof TextView) {
            ((TextView) mTitleView).setText(title);
        }
    }

    /**
     * 设置取消按钮的的动作
     *
     * @param runnable 动作
     */
    public void setCancelAction(Runnable runnable) {
        mCancelRunnable = runnable;
    }

    /**
     * 设置提交按钮的的动作
     *
     * @param runnable 动作
     */
    public void setSubmitAction(Runnable runnable) {
        mSubmitRunnable = runnable;
    }

    /**
     * 设置后退按钮的动作
     *
     * @param runnable 动作
     */
    public void setBackAction(Runnable runnable) {
        mBackRunnable = runnable;
    }

    /**
     * Calling this before onFinishInflate fails, because mBackButton is still null until then. The
     * other show and hide methods depend on their views in the same way.
     */
    public void showBackButton() {
        mBackButton.setVisibility(VISIBLE);
    }

    public void hideBackButton() {
        mBackButton.setVisibility(GONE);
    }

    public void showCancelButton() {
        mCancelView.setVisibility(VISIBLE);
    }

    public void hideCancelButton() {
        mCancelView.setVisibility(GONE);
    }

    public void showSubmitButton() {
        mSubmitView.setVisibility(VISIBLE);
    }

    public void hideSubmitButton() {
        mSubmitView.setVisibility(GONE);
    }

}
