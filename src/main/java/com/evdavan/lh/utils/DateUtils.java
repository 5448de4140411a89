package com.evdavan.lh.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as "yyyy-MM-dd" text in the device's time zone.
 */
public class DateUtils {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * The date of a time in milliseconds, e.g. "1990-05-03".
     */
    public static String getDate(long time) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(time));
    }

    /**
     * The time in milliseconds of the start of a "yyyy-MM-dd" date (single digits such as "1990-5-3"
     * are read too), 0 if the text is no date. getStringLongToDate(getDate(t)) gives back the day of t.
     */
    public static long getStringLongToDate(String date) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
