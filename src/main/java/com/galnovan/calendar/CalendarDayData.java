/*
 * Holds one calendar cell's date in a Calendar of its own; get reads any Calendar field from it,
 * and until setDay runs it holds the current time.
 */
package com.galnovan.calendar;

import java.util.Calendar;

/**
 * The date of one calendar cell. setDay copies the value, because CalendarMonthView passes the same
 * Calendar for every cell and then moves it on.
 */
public class CalendarDayData {

    Calendar cal;

    public CalendarDayData() {
        cal = Calendar.getInstance();
    }

    public void setDay(Calendar day) {
        cal = (Calendar) day.clone();
    }

    public int get(int field) {
        return cal.get(field);
    }
}
