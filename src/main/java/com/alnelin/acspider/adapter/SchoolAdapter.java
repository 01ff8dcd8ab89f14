/*
 * Adapter listing schools as checkable ItemSchoolName rows, each bound only with the school's
 * name. Its setChecked override differs from the row's own: it reaches the title through the
 * holder in the view's tag and selects only the title. The check image and the row's checked flag
 * are left as they were. getMItem exposes getItem to callers.
 */
package com.alnelin.acspider.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnelin.acspider.R;
import com.alnelin.acspider.dao.School;
import com.alnelin.adapter.CheckableListAdapter;
import com.alnelin.widget.CheckableLayout;

import java.util.List;

public class SchoolAdapter extends CheckableListAdapter<School> {
    /**
     * Public, static and mutable, so one value is shared by every SchoolAdapter instance.
     */
    public static int SCHOOLPOSITION = 0;

    public SchoolAdapter(Context context, List<School> data, AbsListView listview) {
        super(context, data, listview);
    }

    @Override
    public View getCheckableView(int position, View convertView, ViewGroup parent) {
        // Builds a row only when none is recycled, and caches its title and image in a Holder tag
        // for later binds.
        if (convertView == null) {
            convertView = new ItemSchoolName(getContext());
            Holder holder = new Holder();
            holder.name = ((ItemSchoolName) convertView).getTitle();
            holder.icon = ((ItemSchoolName) convertView).getImg();
            convertView.setTag(holder);
        }
        Holder holder = (Holder) convertView.getTag();
        School school = getItem(position);
        holder.name.setText(school.getName());
        return convertView;
    }

    @Override
    public void setChecked(View view, boolean checked) {
        // Depends on the Holder tag set in getCheckableView. Unlike ItemSchoolName.setChecked, it
        // neither selects the image nor calls the row's setChecked.
        Holder holder = (Holder) view.getTag();
        holder.name.setSelected(checked);
    }

    /**
     * Returns the School at that position by delegating to getItem.
     */
    public School getMItem(int position) {
        return getItem(position);
    }

    /**
     * Non-static inner class, so each row keeps a reference to its enclosing adapter.
     */
    class ItemSchoolName extends CheckableLayout {

        TextView title;
        ImageView img;

        public ItemSchoolName(Context context) {
            super(context);

            // With this row as the root, inflate attaches the layout to the row and returns the
            // row, so the lookups below search inside it.
            View v = LayoutInflater.from(context).inflate(R.layout.item_school_name, this);
            title = (TextView) v.findViewById(R.id.itemSchoolNameTitle);
            img = (ImageView) v.findViewById(R.id.itemSchoolNameCheck);
        }

        @Override
        public void setChecked(boolean checked) {
            super.setChecked(checked);
            title.setSelected(checked);
            img.setSelected(checked);
        }

        public TextView getTitle() {
            return title;
        }

        /**
         * Replacing the view here does not change a Holder already stored in the row's tag.
         */
        public void setTitle(TextView title) {
            this.title = title;
        }

        public ImageView getImg() {
            return img;
        }

        public void setImg(ImageView img) {
            this.img = img;
        }
    }

    private class Holder {
        TextView name;
        ImageView icon;
    }
}
