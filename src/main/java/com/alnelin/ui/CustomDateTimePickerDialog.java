/*
 * Shows a date picker and a 24-hour time picker preset to a given moment. On confirm it builds a
 * Date from the picked year, month, day, hour and minute, passes it to the listener set with
 * setOnSelectedListener, and closes. Cancel only closes the dialog.
 */
package com.alnelin.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.zhthink.libray.R;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期和时间选择对话框
 */
public class CustomDateTimePickerDialog extends Dialog {

    private DatePicker mDatePicker;
    private TimePicker mTimePicker;
    private OnSelectedListener mOnSelectedListener;

    public interface OnSelectedListener {
        void onSelected(Date date);
    }

    /**
     * @param date 初始显示的时间，为null时显示当前时间
     */
    public CustomDateTimePickerDialog(Context context, Date date) {
        super(context, R.style.CustomDialog_CustomDateTimePickerDialog);
        setContentView(R.layout.dialog_custom_datetimepicker);
        mDatePicker = (DatePicker) findViewById(R.id.datepicker);
        mTimePicker = (TimePicker) findViewById(R.id.timepicker);
        mTimePicker.setIs24HourView(true);

        // Starts from the current time and overwrites it only when a date was given, so null shows
        // now.
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }
        // Calendar.MONTH is zero-based, as DatePicker.updateDate expects, so no adjustment is
        // needed.
        mDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        mTimePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setMinute(calendar.get(Calendar.MINUTE));

        findViewById(R.id.cannel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar selected = Calendar.getInstance();
                // clear() zeroes every field first, so the seconds and milliseconds of the current
                // time don't leak in: picking 3 May at 14:05 gives exactly 14:05:00.000 in the
                // default time zone.
                selected.clear();
                selected.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
                        mTimePicker.getHour(), mTimePicker.getMinute());
                // Without a listener the choice is dropped, but the dialog still closes.
                if (mOnSelectedListener != null) {
                    mOnSelectedListener.onSelected(selected.getTime());
                }
                dismiss();
            }
        });
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        mOnSelectedListener = listener;
    }
}
