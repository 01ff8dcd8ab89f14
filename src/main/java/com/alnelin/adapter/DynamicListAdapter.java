/*
 * Backs a list widget with a growable list that subclasses read through getData and getContext
 * while supplying their own getView. The add, remove and clear methods change only the list and do
 * not notify the widget, so callers must call notifyDataSetChanged afterwards for the rows to
 * refresh.
 */
package com.alnelin.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 可以动态更改数据的{@link BaseAdapter}
 * <br>
 * @param <T> ListView列表数据实体
 * @see BaseAdapter
 */
public abstract class DynamicListAdapter<T> extends BaseAdapter {

    private Context context;
    private List<T> data;

    // 构造器
    public DynamicListAdapter(Context context) {
        this.context = context;
        data = new ArrayList<T>();
    }

    /**
     * The given list is stored, not copied, so later edits the caller makes to it change what the
     * adapter shows.
     */
    public DynamicListAdapter(Context context, List<T> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's hashCode, so equal items share one id; position must be within 0 to
        // getCount()-1.
        return data.get(position).hashCode();
    }

    protected Context getContext() {
        return context;
    }

    protected List<T> getData() {
        return data;
    }

    public void addItem(T item) {
        data.add(item);
    }

    public void addItem(T item, int position) {
        data.add(position, item);
    }

    public void addItems(Collection<T> items, int position) {
        data.addAll(position, items);
    }

    public void addItems(Collection<T> items) {
        data.addAll(items);
    }

    public void removeItem(T item) {
        data.remove(item);
    }

    public void removeItem(int position) {
        data.remove(position);
    }

    public void removeItems(Collection<T> items) {
        data.removeAll(items);
    }

    public void clear() {
        data.clear();
    }

}
