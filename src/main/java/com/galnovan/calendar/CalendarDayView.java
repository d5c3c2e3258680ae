/*
 * A single day cell of the month grid: the view inflates its own layout into itself and keeps the
 * day's date in a CalendarDayData. Setters fill the day number, the lunar or solar-term label, the
 * weather icon, event rows and category rows. refresh() resets each of those parts and restores
 * the theme background, so callers set the date, call refresh(), then apply decorations.
 * setWeather depends on the label having been set or cleared beforehand.
 */
package com.galnovan.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galnovan.popdiary.R;
import com.galnovan.utils.ThemeUtils;

import java.util.Calendar;

public class CalendarDayView extends RelativeLayout {

    /**
     * Context captured at inflation; used later to resolve colors and to read the current theme.
     */
    private Context context;

    /**
     * Date backing this cell. init() creates a fresh one, but setDay(CalendarDayData) swaps in the
     * caller's instance, after which both sides share the same object.
     */
    private CalendarDayData dayData;

    /**
     * Outer container whose background carries the theme tint or the today marker, separate from
     * the day number's own background.
     */
    private RelativeLayout calendar_dayItem;
    private TextView calendar_day, calendar_lunar;
    private ImageView calendar_weather;

    private LinearLayout calendar_event, calendar_category;

    public CalendarDayView(Context context) {
        super(context);
        init(context);
    }

    public CalendarDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Inflating with this view as root attaches calendar_item directly under this RelativeLayout,
     * so every child lookup below finds its view before any setter can run.
     */
    private void init(Context context) {
        View view = inflate(context, R.layout.calendar_item, this);
        this.context = context;

        calendar_dayItem = view.findViewById(R.id.calendar_dayItem);
        calendar_day = view.findViewById(R.id.calendar_day);
        calendar_lunar = view.findViewById(R.id.calendar_lunar);
        calendar_weather = view.findViewById(R.id.calendar_weather);
        calendar_event = view.findViewById(R.id.calendar_event);
        calendar_category = view.findViewById(R.id.calendar_category);

        dayData = new CalendarDayData();
    }

    public void setDay(int year, int month, int day) {
        // Changes the existing calendar in place; month is zero-based as in Calendar, so (2018, 2,
        // 14) means 14 March 2018.
        dayData.cal.set(year, month, day);
    }

    public void setDay(Calendar day) {
        // Cloning keeps later changes to the caller's Calendar from moving this cell's date.
        this.dayData.setDay((Calendar) day.clone());
    }

    public void setDay(CalendarDayData day) {
        this.dayData = day;
    }

    public CalendarDayData getDay() {
        return dayData;
    }

    /**
     * Takes a Calendar field constant, e.g. get(Calendar.DAY_OF_MONTH) as refresh() uses.
     */
    public int get(int what) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        return dayData.get(what);
    }

    public void setTextDayColor(int color) {
        calendar_day.setTextColor(color);
    }

    /**
     * Besides the drawable, forces the day number to the white_black color and replaces any color
     * set earlier through setTextDayColor; call setTextDayColor afterwards to override it.
     */
    public void setTextDayBackground(int resId) {
        calendar_day.setBackgroundResource(resId);
        calendar_day.setTextColor(ContextCompat.getColor(context, R.color.white_black));
    }

    public void setDayBackgroundColor(int color) {
        calendar_dayItem.setBackgroundColor(color);
    }

    public void setTodayBackground(int resId) {
        calendar_dayItem.setBackgroundResource(resId);
    }

    public void setTextLunar(String lunar) {
        calendar_lunar.setText(lunar);
    }

    /**
     * Writes the same label as setTextLunar, so whichever runs last is what the cell shows.
     */
    public void setTextSolarterm(String solarterm) {
        calendar_lunar.setText(solarterm);
    }

    /**
     * The icon is drawn only while the label is empty, so a lunar date or solar term set first
     * suppresses the weather, and refresh() empties the label. getIdentifier returns 0 for an
     * unknown drawable name, and an image resource of 0 leaves the icon blank.
     */
    public void setWeather(Context context, String weather) {
        if (TextUtils.isEmpty(calendar_lunar.getText().toString())) {
            try {
                int photoResource = context.getResources().getIdentifier(weather, "drawable", context.getPackageName());
                calendar_weather.setImageResource(photoResource);
            } catch (Resources.NotFoundException e) {
                calendar_weather.setImageResource(0);
            }
        }
    }

    /**
     * Rows are appended, not replaced; they accumulate until refresh() removes them all.
     */
    public void setLayout(LinearLayout layout) {
        calendar_event.addView(layout);
    }

    public void setCategory(LinearLayout layout) {
        calendar_category.addView(layout);
    }

    /**
     * Marks the view selected for state-based drawables and requests a redraw.
     */
    public void SetSelected(boolean isSelected) {
        setSelected(isSelected);
        invalidate();
    }

    /**
     * Returns the cell to its plain state for the current date: number text and theme background,
     * with no label, icon, rows or day-number background. It leaves the view enabled and
     * unselected, ready for new decorations.
     */
    public void refresh() {
        // 달력
        calendar_day.setText(String.valueOf(dayData.get(Calendar.DAY_OF_MONTH)));
        // Applied before any today or selection background, so later setters can replace it.
        SelectedDayItemColor(calendar_dayItem);
        calendar_lunar.setText("");
        calendar_weather.setImageResource(0);
        calendar_event.removeAllViews();
        calendar_category.removeAllViews();
        calendar_day.setBackgroundResource(0);

        setEnabled(true);
        setSelected(false);
    }

    /**
     * Chooses the item background from the current theme code: the dark branch recognises nTheme
     * 201 to 207 and the light branch sTheme 1 to 20. A code outside those ranges matches no case
     * and leaves whatever background the item already had.
     */
    private void SelectedDayItemColor(RelativeLayout dayItem) {
        if(ThemeUtils.isDarkTheme(context)) {
            switch (ThemeUtils.nTheme) {
                case 201:
                    dayItem.setBackgroundResource(R.drawable.night_rectangle_calendar_lgreen_s);
                    break;
                case 202:
                    dayItem.setBackgroundResource(R.drawable.night_rectangle_calendar_cyan_s);
                    break;
                case 203:
                    dayItem.setBackgroundResource(R.drawable.night_rectangle_calendar_red_s);
                    break;
                case 204:
                    dayItem.setBackgroundResource(R.drawable.night_rectangle_calendar_orange_s);
                    break;
                case 205:
                    dayItem.setBackgroundResource(R.drawable.night_rectangle_calendar_purple_s);
                    break;
                case 206:
                    dayItem.setBackgroundResource(R.drawable.night_rectangle_calendar_yellow_s);
                    break;
                case 207:
                    dayItem.setBackgroundResource(R.drawable.night_rectangle_calendar_teal_s);
                    break;
            }
        } else {
            switch (ThemeUtils.sTheme) {
                case 1:
                    dayItem.setBackgroundResource(R.drawable.rectangle_calendar_blue_s);
                    break;
                case 2:
                    dayItem.setBackgroundResource(R.drawable.rectangle_calendar_purple_s);
                    break;
                case 3:
                    dayItem.setBackgroundResource(R.drawable.rectangle_calendar_green_s);
                    break;
                case 4:
                    dayItem.setBackgroundResource(R.drawable.rectangle_calendar_orange_s);
                    break;
                case 5:
                    dayItem.setBackgroundResource(R.drawable.rectangle_calendar_pink_s);
                    break;
                case 6:
                    dayItem.setBackgroundResource(R.drawable.rectangle_calendar_cyan_s);
                    break;
                case 7:
                    dayItem.setBackgroundResource(R.drawable.rectangle_calendar_teal_s);
                    break;
                case 8:
                    dayItem.setBackgroundResource(R.drawable.rectangle_calendar_indigo_s);
                    break;
                case 9:
                    dayItem.setBackgroundResource(R.drawable.rectangle_calendar_yellow_s);
                    break;
                case 10:
                    dayItem.setBackgroundResource(R.drawable.rectangle_calendar_dpurple_s);
                    break;
                case 11:
                    dayItem.setBackgroundResource(R.drawable.rectangle_calendar_bgrey_s);
                    break;
                case 12:
                    dayItem.setBackgroundResource(R.drawable.rectangle_calendar_brown_s);
                    break;
                case 13:
                    dayItem.setBackgroundResource(R.drawable.rectangle_calendar_black_s);
                    break;
                case 14:
                    dayItem.setBackgroundResource(R.drawable.rectangle_calendar_bluegrey_s);
                    break;
                case 15:
                    dayItem.setBackgroundResource(R.drawable.rectangle_calendar_lgreen_s);
                    break;
                case 16:
                    dayItem.setBackgroundResource(R.drawable.rectangle_calendar_olive_s);
                    break;
                case 17:
                    dayItem.setBackgroundResource(R.drawable.rectangle_calendar_violet_s);
                    break;
                case 18:
                    dayItem.setBackgroundResource(R.drawable.rectangle_calendar_sbrown_s);
                    break;
                case 19:
                    dayItem.setBackgroundResource(R.drawable.rectangle_calendar_sgrey_s);
                    break;
                case 20:
                    dayItem.setBackgroundResource(R.drawable.rectangle_calendar_gold_s);
                    break;
            }
        }
    }
}
