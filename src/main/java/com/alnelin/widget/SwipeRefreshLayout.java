/*
 * Finds a ListView among its layout children, puts a progress bar above it, and turns two gestures
 * into listener calls. A downward drag that starts while the list shows its top and ends at least
 * 64 dp below the touch-down point calls onRefresh. Scrolling the last item into view calls
 * onLastItemRefresh while auto-load is on. Either trigger sets the refreshing flag, which shows
 * the bar and blocks both triggers until the owner calls setRefreshing(false).
 */
package com.alnelin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * 包含一个ListView的下拉刷新布局：列表在顶部时下拉超过一定距离松开，回调 onRefresh；
 * 打开自动加载时滚动到最后一项回调 onLastItemRefresh。setRefreshing 只改变显示的状态。
 */
public class SwipeRefreshLayout extends LinearLayout {

    public interface OnCustomRefreshListener {
        void onRefresh();

        void onLastItemRefresh();
    }

    private ProgressBar mProgressView;
    private ListView mListView;
    private OnCustomRefreshListener mListener;
    private boolean mLastItemAutoLoad = true;
    private boolean mRefreshing;
    /**
     * -1 marks that no touch-down is recorded; set on ACTION_DOWN and reset when a gesture ends.
     */
    private float mDownY = -1;
    /**
     * Once true, onInterceptTouchEvent returns true, so the rest of the gesture goes to
     * onTouchEvent instead of the list.
     */
    private boolean mPulling;
    private int mTouchSlop;
    private int mPullDistance;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 64 dp in pixels; at density 2.0 it is 128 px.
        mPullDistance = (int) (context.getResources().getDisplayMetrics().density * 64);
        mProgressView = new ProgressBar(context);
        mProgressView.setVisibility(GONE);
        // Added in the constructor at index 0, so children inflated later come after it and the
        // bar sits above the list.
        addView(mProgressView, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) mProgressView.getLayoutParams()).gravity = android.view.Gravity.CENTER_HORIZONTAL;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The first ListView found depth-first in child order. With none, auto-load is never wired
        // and the layout always counts as being at its top.
        mListView = findListView(this);
        if (mListView != null) {
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last item is visible: first 10 + visible 5 >= total 15.
                    // totalItemCount > 0 stops an empty list (0 + 0 >= 0) from firing, and the
                    // mRefreshing check stops repeat calls as scrolling continues.
                    if (mLastItemAutoLoad && !mRefreshing && mListener != null && totalItemCount > 0
                            && firstVisibleItem + visibleItemCount >= totalItemCount) {
                        // Set before the callback so onScroll calls made in the meantime see the
                        // flag and do not fire again.
                        setRefreshing(true);
                        mListener.onLastItemRefresh();
                    }
                }
            });
        }
    }

    private static ListView findListView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ListView) {
                return (ListView) child;
            } else if (child instanceof ViewGroup) {
                ListView found = findListView((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public ListView getListView() {
        return mListView;
    }

    public void setOnCustomRefreshListener(OnCustomRefreshListener listener) {
        mListener = listener;
    }

    public void setLastItemAutoLoad(boolean autoLoad) {
        mLastItemAutoLoad = autoLoad;
    }

    /**
     * Only changes the flag and the bar; no listener is called. Passing false re-arms both
     * triggers.
     */
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        mProgressView.setVisibility(refreshing ? VISIBLE : GONE);
    }

    private boolean isListAtTop() {
        // canScrollVertically(-1) is false when the list cannot scroll further up, meaning its top
        // is showing.
        return mListView == null || !mListView.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A pull starts only when not refreshing, after a recorded touch-down, with the
                // list at its top and the finger more than the touch slop below the start point.
                // Upward moves never start one.
                if (!mRefreshing && mDownY >= 0 && isListAtTop() && ev.getY() - mDownY > mTouchSlop) {
                    mPulling = true;
                }
                break;
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                // Returning true on DOWN keeps the following events coming here when no child took
                // the touch.
                return true;
            case MotionEvent.ACTION_UP:
                // Distance is measured from the touch-down point. At density 2.0, a release 130 px
                // below it refreshes, while one 100 px below only ends the pull.
                if (mPulling && ev.getY() - mDownY >= mPullDistance && mListener != null) {
                    setRefreshing(true);
                    mListener.onRefresh();
                }
                mPulling = false;
                // Reset so the next gesture needs a fresh touch-down before a pull can start.
                mDownY = -1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mPulling = false;
                mDownY = -1;
                return true;
        }
        // Other moves are consumed while pulling and are otherwise handled by LinearLayout.
        return mPulling || super.onTouchEvent(ev);
    }
}
