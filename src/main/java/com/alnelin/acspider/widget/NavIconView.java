/*
 * A vertical icon-and-title navigation item configured from XML attributes. It carries an integer
 * pageId that NavLayout compares when selecting items.
 */
package com.alnelin.acspider.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnelin.acspider.R;

/**
 * 导航栏的一项：图标和标题，pageId 对应要切换的页面
 */
public class NavIconView extends LinearLayout {

    private int mPageId;

    public NavIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.navicon, this);
        ImageView icon = (ImageView) findViewById(R.id.navicon_icon);
        TextView title = (TextView) findViewById(R.id.navicon_title);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NavIconView);
        icon.setImageDrawable(typedArray.getDrawable(R.styleable.NavIconView_src));
        title.setText(typedArray.getString(R.styleable.NavIconView_title));
        // The title colour is replaced only when the attribute is given; otherwise the layout's
        // colour stays. A ColorStateList lets the colour follow the selected state that NavLayout
        // sets.
        if (typedArray.hasValue(R.styleable.NavIconView_titleColor)) {
            title.setTextColor(typedArray.getColorStateList(R.styleable.NavIconView_titleColor));
        }
        // pageId defaults to 0 when absent, so all items without it share page 0.
        mPageId = typedArray.getInt(R.styleable.NavIconView_pageId, 0);
        // Recycling returns the shared attribute array, so it must come after the last read.
        typedArray.recycle();
    }

    public int getPageId() {
        return mPageId;
    }
}
