/*
 * Formats time values: the device's standard UTC offset as a "+HHMM" or "-HHMM" string, and dates
 * as ISO 8601 UTC timestamps with milliseconds.
 */
package com.sybenex.crashreport.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {
    
    public static String getTimezoneOffset() {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone(cal.getTimeZone().getID());
        // The raw offset leaves out daylight saving. For example, -12600000 ms gives hour -3 and
        // minute -30, made positive, then "-0330".
        int offsetInMillis = tz.getRawOffset();
        int tz_hour = offsetInMillis / 1000 / 60 / 60;
        int tz_minute = offsetInMillis / 1000 / 60 % 60;
        if(tz_minute < 0) {
            tz_minute *= -1;
        }
        
        if(tz_hour < 0) {
                return String.format("-%02d%02d", -tz_hour, tz_minute);
        }
        else {
                return String.format("+%02d%02d", tz_hour, tz_minute);
        }
    }
    
    public static String formatTimestamp(Date time) {
        // A new formatter on each call keeps callers on different threads from sharing one
        // SimpleDateFormat. Setting UTC makes the literal 'Z' correct.
        SimpleDateFormat iso8601DateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso8601DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso8601DateFormat.format(time);
    }
    
    public static String currentTimestamp() {
        return formatTimestamp(new Date());
    }
    
}
