/*
 * Binds a list of Diary entries to list rows, reusing row views through a holder kept in each
 * view's tag. For each row it loads the primary photo with Glide or shows a placeholder, then
 * fills the title, a 12-hour time, the first non-blank note, weather and category icons, a star
 * badge and the title color. getView stores the current entry in the diary field, and the note
 * helper reads that field, so the field must be set before the helper runs. The time format
 * follows the device language read once in the constructor.
 */
package com.galnovan.calendar;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.galnovan.category.CircleImageView;
import com.galnovan.popdiary.R;
import com.galnovan.sqlite.table.Category;
import com.galnovan.sqlite.table.Diary;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CalendarListAdapter extends ArrayAdapter<Diary> {

    private Context context;
    private int layoutResourceId;
    private RequestManager glide;
    private ArrayList<Diary> items;
    /**
     * Entry currently being bound; overwritten on each getView call and read by setNoteStr.
     */
    private Diary diary;
    private final LayoutInflater inflater;
    /**
     * Language code captured once at construction; later locale changes are not picked up by this
     * adapter.
     */
    private String language;

    /**
     * Caches a row's child views so recycled rows skip the findViewById lookups.
     */
    private class CalendarListHolder {
        TextView title;
        TextView time;
        TextView note;
        CardView cardView;
        ImageView photo;
        View mask;
        CircleImageView category;
        ImageView weather;
        ImageView star;
    }

    public CalendarListAdapter(Context context, int layoutResourceId,
                                     RequestManager glide, ArrayList<Diary> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.glide = glide;
        this.items = items;
        inflater = LayoutInflater.from(context);
        language = this.context.getResources().getConfiguration().locale.getLanguage();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        diary = items.get(position);
        View v = convertView;
        CalendarListHolder holder;

        // A null convertView means no recycled row is available, so a new one is inflated and its
        // holder attached as the tag.
        if (convertView == null) {
            v = inflater.inflate(layoutResourceId, parent, false);
            holder = new CalendarListHolder();
            holder.title = v.findViewById(R.id.calendar_list_title);
            holder.time = v.findViewById(R.id.calendar_list_time);
            holder.note = v.findViewById(R.id.calendar_list_note);
            holder.cardView = v.findViewById(R.id.calendar_list_cardView);
            holder.photo = v.findViewById(R.id.calendar_list_photo);
            holder.mask = v.findViewById(R.id.calendar_list_mask);
            holder.category = v.findViewById(R.id.calendar_list_category);
            holder.weather = v.findViewById(R.id.calendar_list_weather);
            holder.star = v.findViewById(R.id.calendar_list_star);
            v.setTag(holder);
        } else {
            holder = (CalendarListHolder) v.getTag();
        }

        String photoPathStr = PathUtils.getPrimaryPath(diary);

        // An empty path hides the whole photo card.
        if (!TextUtils.isEmpty(photoPathStr)) {
            File imgFile = new File(PathUtils.DIRECTORY_PHOTO + photoPathStr);

            if (imgFile.exists()) {
                glide.load(PathUtils.DIRECTORY_PHOTO + photoPathStr)
                        .apply(new RequestOptions()
                                .centerCrop()
                                .error(R.drawable.rectangle_grey))
                        .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                        .into(holder.photo);
            } else {
                // Clearing cancels any load still aimed at this recycled ImageView, so an earlier
                // row's photo cannot arrive later; the placeholder is then shown.
                glide.clear(holder.photo);
                holder.photo.setAdjustViewBounds(true);
                holder.photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.photo.setImageResource(R.drawable.ic_no_photo_list);
                holder.photo.setBackgroundResource(R.drawable.photo_empty_list);
            }
            holder.cardView.setVisibility(View.VISIBLE);
        } else {
            holder.cardView.setVisibility(View.GONE);
        }

        ThemeUtils.photoMaskVisibility(holder.mask);
        holder.title.setText(diary.getTitle().trim());
        holder.time.setText(ConvertTo12hour(diary.getTime()));

        String note = setNoteStr();
        if (!TextUtils.isEmpty(note)) {
            holder.note.setText(note);
            holder.note.setVisibility(View.VISIBLE);
        } else {
            holder.note.setVisibility(View.GONE);
        }

        // getIdentifier returns 0 for an unknown drawable name, which leaves the icon empty.
        int iconResource = context.getResources().getIdentifier(diary.getWeather(), "drawable", context.getPackageName());
        holder.weather.setImageResource(iconResource);

        // The category is fetched from the database for each row by diary ID, on whatever thread
        // calls getView.
        Category category = Utils.db.getDiaryCategory(diary.getID());
        int categoryImage = context.getResources().getIdentifier(category.getCategoryImage(), "drawable", context.getPackageName());
        holder.category.setImageResource(categoryImage);
        holder.category.setSolidColor(category.getCategoryColor());

        // Star codes "1" and "2" select yellow and red; any other value hides the star, which also
        // clears the badge on a recycled row.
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

        // An empty color name falls back to "black", and the "_01" suffix is added, so "black"
        // resolves to the color black_01.
        String textColorName = diary.getTextColor();
        if (TextUtils.isEmpty(diary.getTextColor())) {
            textColorName = "black";
        }

        int textColor = context.getResources().getIdentifier(textColorName + "_01", "color", context.getPackageName());
        holder.title.setTextColor(ContextCompat.getColor(context, textColor));

        return v;
    }

    private boolean checkString(String inputString) {
        boolean isString = true;
        // Null, empty and whitespace-only strings count as absent.
        if (inputString == null || inputString.trim().length() == 0) {
            isString = false;
        }
        return isString;
    }

    /**
     * Scans the eleven notes in order and returns the first non-blank one, trimmed; e.g. a blank
     * note 1 and "  hi " in note 2 give "hi". Returns an empty string when all are blank.
     */
    private String setNoteStr() {
        String[] sNote = new String[]{diary.getNote_01(), diary.getNote_02(), diary.getNote_03(),
                diary.getNote_04(), diary.getNote_05(), diary.getNote_06(),
                diary.getNote_07(), diary.getNote_08(), diary.getNote_09(),
                diary.getNote_10(), diary.getNote_11()};

        for (String str : sNote) {
            if (checkString(str)) {
                return str.trim();
            }
        }

        return "";
    }

    /**
     * Parses "HH:mm" and reformats it as 12-hour time by language: "14:05" becomes "02:05 PM" by
     * default, the Korean AM/PM marker, a space and "02:05" for ko, and the Japanese marker
     * directly followed by "02:05" for ja. An unparsable time yields an empty string after the
     * stack trace is printed.
     */
    private String ConvertTo12hour(String _24hourTime) {
        SimpleDateFormat _24HourSdf = new SimpleDateFormat("HH:mm", Locale.US);
        SimpleDateFormat _12HourSdf;

        switch (language){
            case "ko":
                _12HourSdf = new SimpleDateFormat("aa hh:mm", Locale.KOREA);
                break;
            case "ja":
                _12HourSdf = new SimpleDateFormat("aahh:mm", Locale.JAPAN);
                break;
            default:
                _12HourSdf = new SimpleDateFormat("hh:mm aa", Locale.US);
                break;
        }

        try {
            return _12HourSdf.format(_24HourSdf.parse(_24hourTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "";
    }
}
