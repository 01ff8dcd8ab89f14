/*
 * Binds course-table rows to the item_course layout. It also provides an observer that shows a
 * separate empty view whenever the adapter has no items.
 */
package com.alnelin.acspider.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import com.alnelin.acspider.R;
import com.alnelin.acspider.dao.CourseTable;
import com.alnelin.adapter.DynamicListAdapter;

import java.util.List;

/**
 * 今日课程列表
 */
public class CourseTableAdapter extends DynamicListAdapter<CourseTable> {

    public CourseTableAdapter(Context context, List<CourseTable> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has the item_course layout, so a row is inflated only when none
        // is offered.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_course, parent, false);
        }
        CourseTable courseTable = getItem(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(courseTable.getCourseName());
        ((TextView) convertView.findViewById(R.id.time)).setText(courseTable.getLessons());
        ((TextView) convertView.findViewById(R.id.address)).setText(courseTable.getClassRoom());
        ((TextView) convertView.findViewById(R.id.teacher)).setText(courseTable.getTeacherName());
        return convertView;
    }

    /**
     * 列表为空时显示 emptyView
     */
    public static class CourseEmptyViewDataSetObserver extends DataSetObserver {
        private Adapter mAdapter;
        private View mEmptyView;

        /**
         * The observer reacts to later changes only once the caller registers it on the adapter.
         */
        public CourseEmptyViewDataSetObserver(Adapter adapter, View emptyView) {
            mAdapter = adapter;
            mEmptyView = emptyView;
            // Sets the visibility right away, so the empty view is correct even before the first
            // data change.
            onChanged();
        }

        @Override
        public void onChanged() {
            // Zero items shows the empty view. Any item hides it with GONE, which also frees the
            // space it took.
            mEmptyView.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }
}
