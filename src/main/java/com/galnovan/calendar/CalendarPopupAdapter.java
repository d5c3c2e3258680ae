/*
 * Binds diary entries to list rows for a calendar popup, showing each entry's title, time, first
 * note, category icon and star level. getView inflates a row only when no recycled view is given
 * and keeps its child views in a CalendarPopupHolder stored as the row's tag. The diary being
 * bound is kept in a field that getView sets before setNoteStr reads it. Each bind also queries
 * the database for the entry's category.
 */
package com.galnovan.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galnovan.category.CircleImageView;
import com.galnovan.popdiary.R;
import com.galnovan.sqlite.table.Category;
import com.galnovan.sqlite.table.Diary;
import com.galnovan.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CalendarPopupAdapter extends ArrayAdapter<Diary> {

    private Context context;
    private int layoutResourceId;
    /**
     * The same list handed to the superclass, read by position in getView.
     */
    private ArrayList<Diary> items = new ArrayList<>();
    /**
     * The diary currently being bound: getView sets it first and setNoteStr reads it, so the two
     * must run in that order.
     */
    private Diary diary;
    private Resources mResources;
    private String language;

    public CalendarPopupAdapter(Context context, int layoutResourceId,
                                ArrayList<Diary> objects)
    {
        super(context, layoutResourceId, objects);

        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.items = objects;
        mResources = context.getResources();
        // Device language, read once here, picks the time format in ConvertTo12hour.
        language = this.context.getResources().getConfiguration().locale.getLanguage();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        CalendarPopupHolder holder = null;

        diary = items.get(position);

        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflates a row and looks up its child views only when no view is recycled; a recycled
        // row reuses the holder kept in its tag.
        if (row == null) {

            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new CalendarPopupHolder();

            holder.category = row.findViewById(R.id.calendar_popup_category);
            holder.title = row.findViewById(R.id.calendar_popup_title);
            holder.note = row.findViewById(R.id.calendar_popup_note);
            holder.time = row.findViewById(R.id.calendar_popup_time);
            holder.star = row.findViewById(R.id.calendar_popup_star);

            row.setTag(holder);
        }
        else {

            holder = (CalendarPopupHolder) row.getTag();

        }

        holder.title.setText(diary.getTitle().trim());
        holder.time.setText(ConvertTo12hour(diary.getTime()));
        String noteStr = setNoteStr();

        // The note line is hidden when every note is blank, so rows without notes take less
        // height.
        if (!TextUtils.isEmpty(noteStr)) {
            holder.note.setText(noteStr);
            holder.note.setVisibility(View.VISIBLE);
        }
        else {
            holder.note.setVisibility(View.GONE);
        }

        Category category = Utils.db.getDiaryCategory(diary.getID());
        // The category's image name is resolved to a drawable id at bind time.
        int categoryImage = context.getResources().getIdentifier(category.getCategoryImage(), "drawable", context.getPackageName());

        holder.category.setImageResource(categoryImage);
        holder.category.setSolidColor(category.getCategoryColor());

        // Star level "1" shows a yellow star, "2" a red one, and anything else hides it, so a
        // recycled row never keeps an old star.
        switch (diary.getStar()) {
            case "1":
                holder.star.setVisibility(View.VISIBLE);
                holder.star.setBackgroundResource(R.drawable.ic_star_yellow_m);
                break;
            case "2":
                holder.star.setVisibility(View.VISIBLE);
                holder.star.setBackgroundResource(R.drawable.ic_star_red_m);
                break;
            default:
                holder.star.setVisibility(View.GONE);
                break;
        }

        String textColor = diary.getTextColor();
        // A missing text colour falls back to black; the colour resource is then found by name,
        // e.g. red gives red_01.
        if (TextUtils.isEmpty(diary.getTextColor()))
            textColor = "black";
        int textColorRes = context.getResources().getIdentifier(textColor + "_01", "color", context.getPackageName());
        holder.title.setTextColor(ContextCompat.getColor(context, textColorRes));
        return row;
    }

    private class CalendarPopupHolder{
        CircleImageView category;
        TextView title;
        TextView note;
        TextView time;
        ImageView star;
    }

    /**
     * True only for a non-null string that has a non-whitespace character.
     */
    private boolean checkString(String str) {
        if (str == null || str.trim().length() == 0) return false;
        else return true;
    }

    /**
     * Returns the first of the eleven notes that is not blank, trimmed, or an empty string when
     * all are blank.
     */
    private String setNoteStr() {
        String newStr = "";
        String[] notes = {diary.getNote_01(), diary.getNote_02(), diary.getNote_03(),
                diary.getNote_04(), diary.getNote_05(), diary.getNote_06(),
                diary.getNote_07(), diary.getNote_08(), diary.getNote_09(),
                diary.getNote_10(),diary.getNote_11()};
        for (String note : notes) {
            if (checkString(note)) {
                newStr = note;
                break;
            }
        }
        return newStr.trim();
    }

    /**
     * Converts 24-hour HH:mm text to 12-hour time with an AM/PM marker, e.g. 14:30 becomes 02:30
     * PM in the default US form. Japanese puts the marker first with no space and Korean with a
     * space, each in its locale's wording. Input that fails to parse prints its stack trace and
     * gives an empty string.
     */
    private String ConvertTo12hour(String time) {
        SimpleDateFormat baseform = new SimpleDateFormat("HH:mm", Locale.US);
        SimpleDateFormat dateform = new SimpleDateFormat("hh:mm aa", Locale.US);
        switch (language) {
            case "ja":
                dateform = new SimpleDateFormat("aahh:mm", Locale.JAPAN);
                break;
            case "ko":
                dateform = new SimpleDateFormat("aa hh:mm", Locale.KOREA);
                break;
        }
        try {
            return dateform.format(baseform.parse(time));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
