/*
 * Shows a mixed list of notices and course entries, each kind with its own row layout.
 * getItemViewType and getView both decide by whether the item is a Notification. This keeps each
 * recycled row matched to the layout it was inflated from. Every other item is treated as a
 * CourseTable.
 */
package com.alnelin.acspider.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnelin.acspider.R;
import com.alnelin.acspider.dao.AcspiderUser;
import com.alnelin.acspider.dao.CourseTable;
import com.alnelin.acspider.dao.Notification;
import com.alnelin.adapter.DynamicListAdapter;
import com.alnelin.util.DateHelper;

import java.util.Date;
import java.util.List;

/**
 * 日程列表：通知和课程两种行
 */
public class ScheduleAdapter extends DynamicListAdapter<Object> {
    private static final int TYPE_NOTIFICATION = 0;
    private static final int TYPE_COURSE = 1;

    public ScheduleAdapter(Context context, List<Object> data) {
        super(context, data);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // This test must agree with the branch in getView. Otherwise a notice row could be offered
        // for a course item, and findViewById would search the wrong layout.
        return getItem(position) instanceof Notification ? TYPE_NOTIFICATION : TYPE_COURSE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        if (item instanceof Notification) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_notification, parent, false);
            }
            Notification notification = (Notification) item;
            // A notice with no sender object leaves the sender field empty. Start and end are
            // epoch milliseconds shown as hours and minutes only, so a notice from 08:00 to 09:30
            // reads 08:00 - 09:30 and its date is not shown.
            AcspiderUser sender = notification.getSender();
            ((TextView) convertView.findViewById(R.id.title)).setText(notification.getTitle());
            ((TextView) convertView.findViewById(R.id.time)).setText(
                    DateHelper.formatDate("HH:mm", new Date(notification.getStartDate())) + " - "
                            + DateHelper.formatDate("HH:mm", new Date(notification.getEndDate())));
            ((TextView) convertView.findViewById(R.id.address)).setText(notification.getAddress());
            ((TextView) convertView.findViewById(R.id.sender)).setText(sender == null ? null : sender.getName());
        } else {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_course, parent, false);
            }
            // The cast throws ClassCastException for any item that is neither a Notification nor a
            // CourseTable.
            CourseTable courseTable = (CourseTable) item;
            ((TextView) convertView.findViewById(R.id.name)).setText(courseTable.getCourseName());
            ((TextView) convertView.findViewById(R.id.time)).setText(courseTable.getLessons());
            ((TextView) convertView.findViewById(R.id.address)).setText(courseTable.getClassRoom());
            ((TextView) convertView.findViewById(R.id.teacher)).setText(courseTable.getTeacherName());
        }
        return convertView;
    }
}
