/*
 * Adds only the two standard view constructors to Volley's NetworkImageView, so it can be created
 * in code or inflated from layout XML.
 */
package com.alnelin.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * 通过Volley的ImageLoader加载网络图片的ImageView
 */
public class LoadImageView extends NetworkImageView {

    public LoadImageView(Context context) {
        super(context);
    }

    public LoadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
