package com.telmeno.helpers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared date formats. dateFormat, DATE_KEY_FORMAT and TIME_FORMAT give the same digits-only UTC
 * stamp, e.g. 20240501030405: stamps are read back with Long.valueOf, upload times are compared
 * as such numbers, and a log's start time written with TIME_FORMAT is parsed with dateFormat.
 * DATE_TIME_FORMAT is for display, in local time. SimpleDateFormat is not thread-safe.
 */
public class TimeUtils {
    public static final DateFormat dateFormat = utcFormat("yyyyMMddHHmmss");
    public static final DateFormat DATE_KEY_FORMAT = utcFormat("yyyyMMddHHmmss");
    public static final DateFormat TIME_FORMAT = utcFormat("yyyyMMddHHmmss");
    public static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private static DateFormat utcFormat(String pattern) {
        DateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }
}
