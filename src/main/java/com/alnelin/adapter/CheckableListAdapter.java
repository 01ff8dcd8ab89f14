/*
 * A list adapter whose rows show the checked state held by the AbsListView. Subclasses build each
 * row and apply its check mark.
 */
package com.alnelin.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.util.List;

/**
 * 行的选中状态跟随列表选中状态的Adapter，id稳定以便读取 getCheckedItemIds
 * @param <T> 列表数据实体
 */
public abstract class CheckableListAdapter<T> extends DynamicListAdapter<T> {

    private AbsListView mListView;

    public CheckableListAdapter(Context context, List<T> data, AbsListView listView) {
        super(context, data);
        mListView = listView;
    }

    @Override
    public boolean hasStableIds() {
        // AbsListView returns checked item ids only when the adapter reports stable ids.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getCheckableView(position, convertView, parent);
        // Applied on every bind, because a recycled row still shows the previous item's checked
        // state.
        setChecked(view, mListView.isItemChecked(position));
        return view;
    }

    public abstract View getCheckableView(int position, View convertView, ViewGroup parent);

    public abstract void setChecked(View view, boolean checked);
}
