/*
 * Every entry point parses numeric text with the US locale and then formats with the default
 * locale, so names and digits follow the device. Unparsable input becomes an
 * IllegalArgumentException carrying the text. format3 splits a 14-digit stamp and joins the date
 * and the time with two spaces.
 */
package com.galnovan.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and times as text in the app language.
 */
public class DateUtils {

    private static Date parse(String pattern, String text) {
        try {
            // Locale.US keeps numeric parsing independent of the device locale; a new formatter is
            // made on each call because SimpleDateFormat is not thread-safe.
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /** "2024.3.5 (Tue)" in ko/ja, "Tue, Mar 5, 2024" otherwise; the year and the weekday optional */
    public static String format(String year, String month, String day, boolean withYear, boolean withWeek) {
        // Month and day may have one or two digits: "2024", "3", "05" parse as 5 March 2024.
        Date date = parse("yyyy-M-d", year + "-" + month + "-" + day);
        String pattern;
        if (Utils.isKoJaLanguage()) {
            // With both flags the pattern is "yyyy.M.d (E)"; with neither it is just "M.d".
            pattern = (withYear ? "yyyy." : "") + "M.d" + (withWeek ? " (E)" : "");
        } else {
            pattern = (withWeek ? "E, " : "") + "MMM d" + (withYear ? ", yyyy" : "");
        }
        // Formatting uses the device locale, so weekday and month names follow it, not
        // Utils.language.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /** "HH:mm" as 12-hour time with AM/PM */
    public static String timeFormat(String time) {
        String pattern;
        switch (Utils.language) {
            case "ko":
                pattern = "a hh:mm";
                break;
            case "ja":
                pattern = "ahh:mm";
                break;
            default:
                pattern = "hh:mm a";
                break;
        }
        // Example: "14:05" gives "02:05 PM" in the default pattern; the AM/PM text comes from the
        // device locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(parse("HH:mm", time));
    }

    /** "yyyyMMddHHmmss" as date and time */
    public static String format3(Context context, String stamp) {
        // Example: "20240305140500" gives 2024-03-05 with the year, then "02:05 PM"; seconds are
        // dropped, and a stamp shorter than 12 characters throws StringIndexOutOfBoundsException.
        return format(stamp.substring(0, 4), stamp.substring(4, 6), stamp.substring(6, 8), true, false)
                + "  " + timeFormat(stamp.substring(8, 10) + ":" + stamp.substring(10, 12));
    }
}
