package com.alveno.location.xunjimap.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /** The date that many days after the given one (before it when negative). */
    public static Date dateDiff(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Adding to DAY_OF_MONTH rolls over months and years: Jan 30 plus 3 gives Feb 2.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /** The day of the date, as 2026-12-13. */
    public static String getSimpleDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /** Whole minutes from the second date to the first. */
    public static long minutesBetween(Date later, Date earlier) {
        // Integer division drops the remainder: 119 seconds gives 1.
        return (later.getTime() - earlier.getTime()) / 60000;
    }
}
