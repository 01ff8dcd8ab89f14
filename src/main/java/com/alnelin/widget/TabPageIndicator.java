/*
 * Builds one equal-width text tab per page of a ViewPager's adapter and keeps the highlighted tab
 * and the current page in step both ways. A tab click sets the page, and a page change reported to
 * this view, as the pager's listener, reselects the tab. Listener calls are passed on to the one
 * set with setOnPageChangeListener. A pager with its adapter already set must be given before
 * notifyDataSetChanged or setCurrentItem is used.
 */
package com.alnelin.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 每页一个标签的指示器，标签文字取自 PagerAdapter.getPageTitle，点击标签切换页面
 */
public class TabPageIndicator extends LinearLayout implements PageIndicator {

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mSelectedIndex;
    /**
     * The selected entry comes first because a ColorStateList uses the first state set that
     * matches; the empty set matches every other state.
     */
    private final ColorStateList mTabTextColor = new ColorStateList(
            new int[][] { { android.R.attr.state_selected }, {} }, new int[] { 0xFF1E88E5, 0xFF757575 });

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Giving the same pager again does nothing, so the tabs are not rebuilt.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            // Detaches from the previous pager so its page changes no longer move these tabs.
            mViewPager.setOnPageChangeListener(null);
        }
        mViewPager = view;
        view.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilds all tabs from scratch, so the titles and count follow the adapter's current
        // state.
        removeAllViews();
        PagerAdapter adapter = mViewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each click listener captures its own copy of the index.
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setText(adapter.getPageTitle(i));
            tab.setTextColor(mTabTextColor);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(index);
                }
            });
            // Zero width with weight 1 splits the row evenly between the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Clamps a selection left past the end: with 3 pages, a stored 4 becomes 2; with no pages
        // it becomes -1 and no tab is marked.
        if (mSelectedIndex >= adapter.getCount()) {
            mSelectedIndex = adapter.getCount() - 1;
        }
        setCurrentItem(mSelectedIndex);
    }

    @Override
    public void setCurrentItem(int item) {
        mSelectedIndex = item;
        // If the page changes, the pager calls onPageSelected, which comes back here with the same
        // index; that second pass changes no page and only marks the tab again.
        mViewPager.setCurrentItem(item);
        for (int i = 0; i < getChildCount(); i++) {
            // Marking a tab selected switches its text to the selected colour.
            getChildAt(i).setSelected(i == item);
        }
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Scroll events are only forwarded; the tabs react to onPageSelected alone.
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
