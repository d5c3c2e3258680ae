/*
 * Parses the solar date and sets it to noon. It then reads the year, month, day and leap flag from
 * an ICU ChineseCalendar at the same instant and packs them as strings into a new map on each
 * call.
 */
package com.galnovan.utils;

import android.icu.util.ChineseCalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Solar to lunar date (ICU Chinese calendar, as the diary pager uses).
 */
public class LunarDateUtil {

    /**
     * solar "yyyyMMdd" to a map: "day" the lunar date "yyyyMMdd", "leap" "1" in a leap month else "0"
     */
    public static HashMap<String, Object> toLunar(String solarDate) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(new SimpleDateFormat("yyyyMMdd", Locale.US).parse(solarDate));
        } catch (ParseException e) {
            // Unparsable input surfaces as an IllegalArgumentException with the input as its
            // message.
            throw new IllegalArgumentException(solarDate, e);
        }
        // The time is set to noon of that day in the default zone; the ChineseCalendar, built with
        // default settings, reads the same instant.
        cal.set(Calendar.HOUR_OF_DAY, 12);

        ChineseCalendar chinese = new ChineseCalendar();
        chinese.setTimeInMillis(cal.getTimeInMillis());
        int year = chinese.get(ChineseCalendar.EXTENDED_YEAR) - 2637;
        // ICU months are 0-based, so the first lunar month is 1 here; a leap month keeps the
        // number of the month it follows and is told apart only by "leap".
        int month = chinese.get(ChineseCalendar.MONTH) + 1;
        int day = chinese.get(ChineseCalendar.DAY_OF_MONTH);

        HashMap<String, Object> map = new HashMap<>();
        // Zero-padded: year 2024, month 2, day 9 give "20240209".
        map.put("day", String.format(Locale.US, "%04d%02d%02d", year, month, day));
        // Stored as the text "1" or "0", like every value in the map.
        map.put("leap", chinese.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? "1" : "0");
        return map;
    }
}
