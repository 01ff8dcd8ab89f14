/*
 * List adapter for picking notification targets from checkable rows. Each row is an
 * ItemNotificationTarget that marks its title and check icon as selected together with its own
 * checked state. Binding writes only the target's name; the checked look is applied separately
 * through the setChecked override. Item ids are the target ids rather than positions.
 */
package com.alnelin.acspider.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnelin.acspider.R;
import com.alnelin.acspider.dao.NotificationTarget;
import com.alnelin.adapter.CheckableListAdapter;
import com.alnelin.widget.CheckableLayout;

import java.util.List;

public class NotificationTargetAdapter extends CheckableListAdapter<NotificationTarget> {
    public NotificationTargetAdapter(Context context, List<NotificationTarget> data, AbsListView listView) {
        super(context, data, listView);
    }

    @Override
    public View getCheckableView(int position, View convertView, ViewGroup parent) {
        // A row is built only when no recycled view is offered. Its holder caches the child views,
        // so later binds skip the lookups.
        if (convertView == null) {
            convertView = new ItemNotificationTarget(getContext());
            ViewHolder holder = new ViewHolder();
            holder.tvTitle = ((ItemNotificationTarget) convertView).getTitleView();
            holder.icon = ((ItemNotificationTarget) convertView).getCheckView();
            convertView.setTag(holder);
        }

        NotificationTargetAdapter.ViewHolder holder = (NotificationTargetAdapter.ViewHolder) convertView.getTag();
        NotificationTarget target = getItem(position);

        // Only the name is rebound here. The check icon's look follows setChecked on the row, not
        // this binding.
        holder.tvTitle.setText(target.getName());
        return convertView;
    }

    /**
     * The cast requires a CheckableLayout, such as a row created by getCheckableView.
     */
    @Override
    public void setChecked(View view, boolean checked) {
        ((CheckableLayout) view).setChecked(checked);
    }

    /**
     * Returns the target's id instead of the position, so the item id and the NotificationTarget
     * id are the same value.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    public static class ItemNotificationTarget extends CheckableLayout {

        private TextView mTitleView;
        private ImageView mCheckView;

        public ItemNotificationTarget(Context context) {
            super(context);
            inflate(context, R.layout.item_notification_target, this);
            mTitleView = (TextView) findViewById(R.id.notificationTargetTitle);
            mCheckView = (ImageView) findViewById(R.id.notificationTargetCheck);
        }

        /**
         * Marks both children selected along with the row, so selected-state styling applies to
         * the title and the icon together.
         */
        @Override
        public void setChecked(boolean checked) {
            super.setChecked(checked);
            mTitleView.setSelected(checked);
            mCheckView.setSelected(checked);
        }

        public TextView getTitleView() {
            return mTitleView;
        }

        public ImageView getCheckView() {
            return mCheckView;
        }
    }

    class ViewHolder {
        TextView tvTitle;
        ImageView icon;
    }

}
