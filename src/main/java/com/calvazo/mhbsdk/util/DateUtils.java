package com.calvazo.mhbsdk.util;

public class DateUtils {
    public static boolean exceedsOneDay(long from, long now) {
        return now - from > 24 * 60 * 60 * 1000L;
    }

    public static boolean exceedsOneMinute(long from, long now) {
        return now - from >= 60 * 1000L;
    }
}
