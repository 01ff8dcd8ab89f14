/*
 * A navigation bar that sets click listeners and the selection on its direct NavIconView children;
 * other children are ignored.
 */
package com.alnelin.acspider.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 底部导航栏，子视图为 NavIconView
 */
public class NavLayout extends LinearLayout {

    public NavLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnClickListener listener) {
        // Only direct children are visited, so a NavIconView nested inside another child gets no
        // listener.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof NavIconView) {
                getChildAt(i).setOnClickListener(listener);
            }
        }
    }

    /**
     * 选中 pageId 对应的一项，其他项取消选中
     */
    public void setNavIconSelected(int pageId) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof NavIconView) {
                NavIconView icon = (NavIconView) getChildAt(i);
                // Every item whose pageId matches is selected and all others are deselected. If
                // nothing matches, no item stays selected.
                icon.setSelected(icon.getPageId() == pageId);
            }
        }
    }
}
