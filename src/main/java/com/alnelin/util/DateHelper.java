/*
 * Static helpers that format and parse dates with a pattern, and name the weekday of a date from a
 * string array resource.
 */
package com.alnelin.util;

import android.content.Context;

import com.zhthink.libray.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateHelper {

    public static String formatDate(String pattern, Date date) {
        // A new SimpleDateFormat per call means no formatter instance is shared between threads;
        // the default locale and time zone apply.
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date parseDate(String pattern, String dateString) throws ParseException {
        if (dateString == null) {
            // A null string is reported as a ParseException at offset 0, so callers handle it like
            // any unparsable text.
            throw new ParseException("null date", 0);
        }
        return new SimpleDateFormat(pattern).parse(dateString);
    }

    /**
     * 星期几，取自数组 dayOfWeek（从星期日开始）
     */
    public static String getDayOfWeekString(Context context, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String[] days = context.getResources().getStringArray(R.array.dayOfWeek);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives index 0
        // to 6; a Wednesday reads days[3]. The array needs at least seven entries.
        return days[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }
}
