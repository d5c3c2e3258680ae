/*
 * Binds diary entries to grid cards about half the screen wide, each showing an optional photo,
 * weekday and time, title, first note, category and colors. onBindViewHolder stores the current
 * item in the shared diary field, and setNoteStr and setHolidayDate read that field, so they only
 * give correct results during a bind. Selection is kept by adapter position and drawn only while
 * check-list mode is on. Clicks go to the hosting POPdiary activity. darkPhotoChanged uses a
 * payload bind that refreshes only the photo mask.
 */
package com.galnovan.popdiary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.galnovan.category.CircleImageView;
import com.galnovan.sqlite.table.Category;
import com.galnovan.sqlite.table.Diary;
import com.galnovan.lib.bitmap.BitmapUtils;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.GridHolder>{
    
    private Context c;
    /**
     * The item being bound right now, shared with the helper methods that read it during
     * onBindViewHolder.
     */
    private Diary diary;
    /**
     * The first two parse the stored date and time; the last three format the time for Korean,
     * Japanese and other languages.
     */
    private SimpleDateFormat df_yyyyMMdd, df_HHmm, df_aahhmm, df_aahhmm_j, df_hhmmaa;
    private RequestManager glide;
    /**
     * Keyed by adapter position, and only true entries are ever stored, so size() equals the
     * number of selected cards.
     */
    private SparseBooleanArray selectedItemIds;
    private ArrayList<Diary> items;
    private int pxWidth;
    boolean isCheckList = false;

    public GridAdapter(Context c, RequestManager glide, ArrayList<Diary> items) {
        this.c = c;
        this.glide = glide;
        this.items = items;
        df_yyyyMMdd = new SimpleDateFormat("yyyy_MM_dd", Locale.US);
        df_HHmm = new SimpleDateFormat("HH:mm", Locale.US);
        df_aahhmm = new SimpleDateFormat("aa hh:mm", Locale.KOREA);
        df_aahhmm_j = new SimpleDateFormat("aahh:mm", Locale.JAPAN);
        df_hhmmaa = new SimpleDateFormat("hh:mm aa", Locale.US);
        selectedItemIds = new SparseBooleanArray();
        // For example, if the screen is 1080 px and dp2px(12.0F) gives 36, each card is 540 - 36 =
        // 504 px wide.
        pxWidth = Utils.SCREEN_WIDTH / 2 - Utils.dp2px(12.0F);
    }

    @NonNull
    @Override
    public GridHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, null);
        return new GridHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GridHolder holder, int position) {
        int orientation;
        int photoWidth;
        int photoHeight;

        // Must be set before the helpers below run, because they read this field instead of taking
        // the item as a parameter.
        diary = items.get(position);
        String diaryPhoto = PathUtils.getPrimaryPath(diary);
        if(!TextUtils.isEmpty(diaryPhoto)) {

            String photoPath = PathUtils.DIRECTORY_PHOTO + diaryPhoto;
            File photoFile = new File(photoPath);
            if (photoFile.exists()) {
                // At 90 or 270 degrees the stored width and height are swapped, so the displayed
                // width and height are swapped below.
                orientation = BitmapUtils.GetExifOrientation(diaryPhoto);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only outWidth and outHeight are filled in, so the pixels are never loaded just
                // to size the card.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(photoPath, options);
                if (orientation == 90 || orientation == 270) {
                    photoWidth = options.outHeight;
                    photoHeight = options.outWidth;
                } else {
                    photoWidth = options.outWidth;
                    photoHeight = options.outHeight;
                }

                // Tall photos are capped at 1.3 times the column width
                if(photoHeight < (int)(photoWidth * 1.3)) {
                    // Multiplying before dividing keeps integer precision: an 1000x800 photo at
                    // 504 px gives 800 * 504 / 1000 = 403, while a 1000x2000 photo fails the test
                    // and gets 504 * 1.3 = 655.
                    photoHeight = photoHeight * pxWidth / photoWidth;
                } else {
                    photoHeight = (int)(pxWidth * 1.3);
                }

                RelativeLayout.LayoutParams photo_param = new RelativeLayout.LayoutParams(pxWidth, photoHeight);
                holder.grid_photo.setLayoutParams(photo_param);
                // The mask gets the same size so it covers the photo exactly.
                holder.grid_mask.setLayoutParams(photo_param);
                holder.grid_photo.setAdjustViewBounds(false);
                holder.grid_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.grid_photo.setBackgroundResource(0);
                // override() loads the image at the card size, and a grey rectangle is shown if
                // loading fails.
                glide.load(photoPath)
                        .apply(new RequestOptions().override(pxWidth, photoHeight).centerCrop().error(R.drawable.rectangle_grey))
                        .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                        .into(holder.grid_photo);
            } else {
                // A missing file gets a fixed 3:2 box, for example 504 by 336, centered in its
                // parent.
                RelativeLayout.LayoutParams photo_param = new RelativeLayout.LayoutParams(pxWidth, pxWidth * 2 / 3);
                photo_param.addRule(RelativeLayout.CENTER_IN_PARENT);
                holder.grid_photo.setLayoutParams(photo_param);
                // Cancels any load still pending for this recycled view so an earlier photo cannot
                // appear over the placeholder.
                glide.clear(holder.grid_photo);
                holder.grid_photo.setAdjustViewBounds(true);
                holder.grid_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.grid_photo.setImageResource(R.drawable.ic_no_photo_list);
                holder.grid_photo.setBackgroundResource(R.drawable.photo_empty_grid);
            }
            holder.photo_layout.setVisibility(View.VISIBLE);
        } else {
            // Entries with no photo path hide the whole photo area.
            holder.photo_layout.setVisibility(View.GONE);
        }

        ThemeUtils.photoMaskVisibility(holder.grid_mask);

        String diaryDay = diary.getDay();
        holder.grid_day.setText(Utils.doubleString(diaryDay));

        String diaryWeek = SetDiaryDayOfWeek(diary.getYear(), diary.getMonth(), diaryDay, holder.grid_day);
        String diaryTime = ConvertTo12hour(diary.getTime());
        holder.grid_date.setText(diaryWeek + "  " + diaryTime);

        holder.grid_title.setText(diary.getTitle().trim());
        // Color names are turned into resource names, so "black" becomes the color black_01.
        String textColor = "black";
        if(!TextUtils.isEmpty(diary.getTextColor())) {
            textColor = diary.getTextColor();
        }
        int textId = c.getResources().getIdentifier(textColor + "_01", "color", c.getPackageName());
        holder.grid_title.setTextColor(ContextCompat.getColor(c, textId));

        holder.grid_note.setText(setNoteStr());

        // One database query per bind to get this diary's category.
        Category category = Utils.db.getDiaryCategory(diary.getID());
        int imageId = c.getResources().getIdentifier(category.getCategoryImage(), "drawable", c.getPackageName());
        holder.grid_category.setImageResource(imageId);
        holder.grid_category.setSolidColor(category.getCategoryColor());
        holder.grid_cname.setText(category.getCategoryName());

        String gridColor = diary.getBgColor();
        // The card background drawable and divider color are both named from the diary's
        // background color, as grid_bg_<color> and <color>_30.
        int colorId = c.getResources().getIdentifier("grid_bg_" + gridColor, "drawable", c.getPackageName());
        holder.grid_checkbox.setBackgroundResource(colorId);
        
        int lineId = c.getResources().getIdentifier(gridColor + "_30", "color", c.getPackageName());
        holder.grid_line.setBackgroundResource(lineId);

        // Star "1" is yellow and "2" is red; any other value clears the icon so a recycled view
        // keeps no old star.
        switch (diary.getStar()) {
            case "1":
                holder.grid_star.setBackgroundResource(R.drawable.ic_star_yellow_m);
                break;
            case "2":
                holder.grid_star.setBackgroundResource(R.drawable.ic_star_red_m);
                break;
            default:
                holder.grid_star.setBackgroundResource(0);
                break;
        }

        // The selected overlay only appears in check-list mode; otherwise every card gets the
        // normal foreground, even if its position is still marked.
        if(isCheckList && getSelectedIds().get(position)) {
            holder.grid_checkbox.setForeground(ContextCompat.getDrawable(c, R.drawable.grid_bg_s));
        } else {
            holder.grid_checkbox.setForeground(ContextCompat.getDrawable(c, R.drawable.grid_s_t));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull GridHolder holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list means a full bind; a "darkPhoto" payload only reapplies the mask.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            for (Object payload : payloads) {
                if (payload instanceof String) {
                    if (TextUtils.equals((String) payload, "darkPhoto")) {
                        ThemeUtils.photoMaskVisibility(holder.grid_mask);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class GridHolder extends RecyclerView.ViewHolder {
        TextView grid_day, grid_title, grid_note, grid_date;
        ImageView grid_photo, grid_star;
        ImageView grid_line;
        View grid_mask;
        RelativeLayout photo_layout;
        FrameLayout grid_checkbox;
        CircleImageView grid_category;
        TextView grid_cname;

        private GridHolder(@NonNull View itemView) {
            super(itemView);

            grid_day = itemView.findViewById(R.id.grid_day);
            grid_title = itemView.findViewById(R.id.grid_title);
            grid_note = itemView.findViewById(R.id.grid_note);
            grid_date = itemView.findViewById(R.id.grid_date);
            photo_layout = itemView.findViewById(R.id.grid_photo_layout);
            grid_photo = itemView.findViewById(R.id.grid_photo);
            grid_mask = itemView.findViewById(R.id.grid_mask);
            grid_star = itemView.findViewById(R.id.grid_star);
            grid_category = itemView.findViewById(R.id.grid_category);
            grid_cname = itemView.findViewById(R.id.grid_cname);
            grid_line = itemView.findViewById(R.id.grid_line);
            grid_checkbox = itemView.findViewById(R.id.grid_checkbox);

            // The context must be a POPdiary instance, or the cast throws.
            itemView.setOnClickListener(v -> ((POPdiary)c).GridItemClick(getAdapterPosition()));

            // Returning true consumes the long press so a normal click does not also fire.
            itemView.setOnLongClickListener(v -> {
                ((POPdiary)c).GridItemLongClick(getAdapterPosition());
                return true;
            });
        }
    }

    public Diary getItem(int position) {
        return items.get(position);
    }

    /**
     * An empty list is ignored and the current items stay.
     */
    public void swapData(ArrayList<Diary> data) {
        if(data.isEmpty())
            return;
        setItems(data);
        notifyDataSetChanged();
    }
    
    /**
     * Replaces the list without notifying the RecyclerView; swapData does the notify.
     */
    public void setItems(ArrayList<Diary> items) {
        this.items = items;
    }

    private boolean checkString(String str) {
        return str != null && str.trim().length() != 0;
    }

    /**
     * Scans eleven note fields in order and returns the first one that is not blank, trimmed, or
     * an empty string if all are blank.
     */
    private String setNoteStr() {
        String firstNote = "";
        String[] notes = new String[]{diary.getNote_01(),
            diary.getNote_02(),
            diary.getNote_03(),
            diary.getNote_04(),
            diary.getNote_05(),
            diary.getNote_06(),
            diary.getNote_07(),
            diary.getNote_08(),
            diary.getNote_09(),
            diary.getNote_10(),
            diary.getNote_11()};
        for (String note : notes) {
            if(checkString(note)) {
                firstNote = note.trim();
                break;
            }
        }
        return firstNote;
    }

    /**
     * DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so dayOfWeek - 1 is the row in Week. Column 0
     * is Korean, 1 is Japanese, and 2 is every other language.
     */
    private String SetDiaryDayOfWeek(String year, String month, String day, TextView dayView) {
        int dayOfWeek = 0;
        Date date = null;
        try {
            // The parts are joined with underscores, and single-digit months or days still parse
            // because numeric fields accept any number of digits.
            date = df_yyyyMMdd.parse(year + "_" + month + "_" + day);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        // Sunday is red, Saturday blue and other days black; setHolidayDate runs after this so a
        // holiday's red wins.
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                dayView.setTextColor(ContextCompat.getColor(c, R.color.red_c));
                break;
            case Calendar.SATURDAY:
                dayView.setTextColor(ContextCompat.getColor(c, R.color.blue_c));
                break;
            default:
                dayView.setTextColor(ContextCompat.getColor(c, R.color.black_01));
        }

        setHolidayDate(dayView);

        String dayName = "";
        switch (Utils.language) {
            case "ko":
                dayName = PathUtils.Week[dayOfWeek - 1][0];
                break;
            case "ja":
                dayName = PathUtils.Week[dayOfWeek - 1][1];
                break;
            default:
                dayName = PathUtils.Week[dayOfWeek - 1][2];
        }
        return dayName;
    }

    private void setHolidayDate(TextView dayView) {
        // When the HOLIDAY preference is off, the weekday color set above is kept.
        if(!Utils.pref.getBoolean("HOLIDAY", false)) {
            return;
        }

        // The date string is compared to holiday list entries by string equality, so it must match
        // their format exactly.
        String date = diary.getYear() + "-" + Utils.doubleString(diary.getMonth()) + "-" + Utils.doubleString(diary.getDay());

        // The Korean and Japanese holiday lists are both checked whatever the app language is.
        if (!Utils.koholidaysDate.isEmpty()) {
            for (int i = 0; i < Utils.koholidaysDate.size(); i++) {
                if (date.equals(Utils.koholidaysDate.get(i))) {
                    dayView.setTextColor(ContextCompat.getColor(c, R.color.red_c));
                    break;
                }
            }
        }

        if (!Utils.jaholidaysDate.isEmpty()) {
            for (int i = 0; i < Utils.jaholidaysDate.size(); i++) {
                if (date.equals(Utils.jaholidaysDate.get(i))) {
                    dayView.setTextColor(ContextCompat.getColor(c, R.color.red_c));
                    break;
                }
            }
        }
    }

    /**
     * Takes effect on the next bind; callers must notify the adapter to redraw.
     */
    public void setCheckList(boolean bl) { isCheckList = bl; }

    public List<Diary> getItems() {
        return items;
    }

    /**
     * Removes by equals() without notifying, so the caller must notify, and positions in
     * selectedItemIds are not shifted.
     */
    public void remove(Diary diary){
        items.remove(diary);
    }

    /**
     * Drops every selection and redraws all cards.
     */
    public void initSelection() {
        selectedItemIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        selectView(position, !selectedItemIds.get(position));
    }

    /**
     * Unselecting deletes the key instead of storing false, which keeps getSelectedCount equal to
     * the number of selected items.
     */
    public void selectView(int position, boolean value) {
        if (value)
            selectedItemIds.put(position, true);
        else
            selectedItemIds.delete(position);
        notifyItemChanged(position);
    }

    /**
     * Selecting all marks positions 0 to size - 1; unselecting all just leaves the new array
     * empty.
     */
    public void allSelection(boolean value) {
        selectedItemIds = new SparseBooleanArray();
        if(value) {
            for(int x = 0; x < items.size(); x++) {
                selectedItemIds.put(x, true);
            }
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedItemIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemIds;
    }

    /**
     * For example "14:05" becomes "02:05 PM" in the default branch; if parsing or formatting
     * fails, an empty string is returned.
     */
    private String ConvertTo12hour(String time) {
        String inTime = "";
        Date date = null;
        try {
            date = df_HHmm.parse(time);
            switch (Utils.language) {
                case "ko":
                    inTime = df_aahhmm.format(date);
                    break;
                case "ja":
                    inTime = df_aahhmm_j.format(date);
                    break;
                default:
                    inTime = df_hhmmaa.format(date);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inTime;
    }

    public void darkPhotoChanged() {
        // Sends the "darkPhoto" payload to every card so only the mask is refreshed and photos are
        // not reloaded.
        notifyItemRangeChanged(0, getItemCount(), "darkPhoto");
    }
}
