/*
 * Feeds a RecyclerView with diary entries and, when an ad has been loaded, one native ad placed at
 * index 1 of a mixed items list of Diary and UnifiedNativeAd objects. getItemViewType picks the
 * row type from the object's class, and onCreateViewHolder and onBindViewHolder follow that
 * choice. Binding a diary row first stores it in the diary field; the private helpers for note,
 * elapsed days, photo count and weekday then read that field, so they only work inside a bind. Row
 * selection is kept in a SparseBooleanArray keyed by adapter position. A "darkPhoto" payload
 * refreshes only the photo mask.
 */
package com.galnovan.popdiary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.galnovan.category.CircleImageView;
import com.galnovan.sqlite.table.Category;
import com.galnovan.sqlite.table.Diary;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DiaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row types returned by getItemViewType; any item that is not a UnifiedNativeAd counts as a
     * diary row.
     */
    private static final int LIST_ITEM_VIEW_TYPE = 0;
    private static final int NATIVE_AD_VIEW_TYPE = 1;

    private Context context;
    private RequestManager glide;
    private ArrayList<Object> items = new ArrayList<>();
    /**
     * Scratch reference to the diary being bound, set in onBindViewHolder and read by the helper
     * methods below.
     */
    private Diary diary;
    /**
     * Shared pattern for building and parsing dates from year, month and day parts, used by both
     * the elapsed-day and weekday code.
     */
    private SimpleDateFormat diff_yearMonthDay;
    private SparseBooleanArray selectedItemIds;
    /**
     * When true, onBindViewHolder paints selected rows with the theme color; when false every
     * checkbox shows the plain background.
     */
    boolean isCheckList = false;


    public DiaryAdapter(Context context, RequestManager requestManager, ArrayList<Diary> data) {
        this.context = context;
        glide = requestManager;
        insertItems(data);
        diff_yearMonthDay = new SimpleDateFormat("yyyy_MM_dd", Locale.US);
        selectedItemIds = new SparseBooleanArray();
    }

    @Override
    public int getItemViewType(int position) {

        // Only the ad object gets its own type; every other item is cast to Diary when bound.
        if (items.get(position) instanceof UnifiedNativeAd) {
            return NATIVE_AD_VIEW_TYPE;
        } else {
            return LIST_ITEM_VIEW_TYPE;
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // 뷰타입별로 홀더를 다르게 만들어서 바인딩한다
        if (viewType == NATIVE_AD_VIEW_TYPE) {
            @SuppressLint("InflateParams") View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_ad, null);
            return new NativeAdHolder(itemView);
        } else {
            @SuppressLint("InflateParams") View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, null);
            return new DiaryHolder(itemView);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // viewType이 다른 row마다 다른 작업을 하려고...
        if (getItemViewType(position) == NATIVE_AD_VIEW_TYPE) {
            NativeAdHolder nativeAdHolder = (NativeAdHolder) holder;
            UnifiedNativeAd unifiedNativeAd = (UnifiedNativeAd) items.get(position);
            populateNativeAdView(unifiedNativeAd, nativeAdHolder.adView);
        } else {
            // Each branch below sets every view property it touches, because recycled holders keep
            // whatever the previous row set.
            DiaryHolder diaryHolder = (DiaryHolder) holder;
            diary = (Diary) items.get(position);
            String photoName = PathUtils.getPrimaryPath(diary);

            // 메인 사진 크게 보이기
            if (!TextUtils.isEmpty(photoName)) {
                File file = new File(PathUtils.DIRECTORY_PHOTO + photoName);
                // An entry can name a photo whose file no longer exists; that case shows the
                // no-photo icon instead of a failed load.
                if (file.exists()) {
                    diaryHolder.list_photo.setAdjustViewBounds(false);
                    diaryHolder.list_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    diaryHolder.list_photo.setBackgroundResource(0);
                    glide.load(PathUtils.DIRECTORY_PHOTO + photoName)
                            .apply(new RequestOptions().centerCrop().error(R.drawable.rectangle_grey))
                            .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                            .into(diaryHolder.list_photo);
                } else {
                    // Clearing cancels any pending Glide load for this view, so an earlier row's
                    // image cannot land over the placeholder.
                    glide.clear(diaryHolder.list_photo);
                    diaryHolder.list_photo.setAdjustViewBounds(true);
                    diaryHolder.list_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    diaryHolder.list_photo.setImageResource(R.drawable.ic_no_photo_list);
                    diaryHolder.list_photo.setBackgroundResource(R.drawable.photo_empty_list);
                }
                diaryHolder.list_cardView.setVisibility(View.VISIBLE);
            } else {
                // With no primary photo name the whole photo card is hidden rather than showing a
                // placeholder.
                diaryHolder.list_cardView.setVisibility(View.GONE);
            }

            ThemeUtils.photoMaskVisibility(diaryHolder.list_mask);
            diaryHolder.list_day.setText(diary.getDay());
            // Also sets the day number's color as a side effect: red for Sunday or a listed
            // holiday, blue for Saturday, black otherwise.
            String dayOfWeek = SetDiaryDayOfWeek(diary.getYear(), diary.getMonth(), diary.getDay(), diaryHolder.list_day);
            diaryHolder.list_week.setText(dayOfWeek);
            diaryHolder.list_time.setText(diary.getTime());

            diaryHolder.list_title.setText(diary.getTitle().trim());
            String textColor = diary.getTextColor();
            if (TextUtils.isEmpty(diary.getTextColor())) {
                textColor = "black";
            }
            // The color resource is looked up by name, so a text color of "black" (also the
            // default for an empty value) resolves to the color named black_01.
            int titleColor = context.getResources().getIdentifier(textColor + "_01", "color", context.getPackageName());
            diaryHolder.list_title.setTextColor(ContextCompat.getColor(context, titleColor));
            diaryHolder.list_note.setText(setNoteStr());
            diaryHolder.list_betweenDay.setText(setBetweenday());
            // The weather value is used directly as a drawable resource name.
            int weatherImage = context.getResources().getIdentifier(diary.getWeather(), "drawable", context.getPackageName());
            diaryHolder.list_weather.setImageResource(weatherImage);
            // The category is fetched from the database on every bind of a diary row.
            Category category = Utils.db.getDiaryCategory(diary.getID());
            int categoryImage = context.getResources().getIdentifier(category.getCategoryImage(), "drawable", context.getPackageName());
            diaryHolder.list_category.setImageResource(categoryImage);
            diaryHolder.list_category.setSolidColor(category.getCategoryColor());

            // Only the values "1" and "2" show a star, each with its own drawable; any other value
            // hides it.
            switch (diary.getStar()) {
                case "1":
                    diaryHolder.list_star.setVisibility(View.VISIBLE);
                    diaryHolder.list_star.setBackgroundResource(R.drawable.ic_list_star_y);
                    break;
                case "2":
                    diaryHolder.list_star.setVisibility(View.VISIBLE);
                    diaryHolder.list_star.setBackgroundResource(R.drawable.ic_list_star_r);
                    break;
                default:
                    diaryHolder.list_star.setVisibility(View.GONE);
                    break;
            }

            int photoCount = getPhotoCount();

            // The count badge shows photos beyond the first; for example 4 filled photo slots give
            // "+3", and 0 or 1 hide the badge.
            if (photoCount > 1) {
                int count = photoCount - 1;
                diaryHolder.list_photo_count.setText("+" + count);
                diaryHolder.list_photo_count.setVisibility(View.VISIBLE);
            } else {
                diaryHolder.list_photo_count.setVisibility(View.GONE);
            }

            if (isCheckList) {
                // Looks up selection by adapter position, the same key used by selectView and
                // allSelection.
                if (getSelectedIds().get(position)) {
                    ThemeUtils.SelectedViewBackgroundColor(context, diaryHolder.list_checkbox);
                } else {
                    diaryHolder.list_checkbox.setBackgroundResource(R.drawable.list_s);
                }
            } else {
                diaryHolder.list_checkbox.setBackgroundResource(R.drawable.list_s);
            }

        }


    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {

        // With no payload this falls back to the full bind; a "darkPhoto" payload only re-applies
        // the mask, and ad rows are skipped since they have no DiaryHolder.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            for (Object payload : payloads) {
                if (payload instanceof String && TextUtils.equals((String) payload, "darkPhoto") && getItemViewType(position) != NATIVE_AD_VIEW_TYPE) {
                    ThemeUtils.photoMaskVisibility(((DiaryHolder) holder).list_mask);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int getDiaryCount() {
        // Subtracts the ad only when it sits at index 1; for example 5 diaries plus an ad give 6
        // items and a count of 5.
        return items.size() > 1 && items.get(1) instanceof UnifiedNativeAd ? items.size() - 1 : items.size();
    }


    public Diary getItem(int position) {
        Object item = this.items.get(position);
        // Returns null for the ad row.
        return item instanceof Diary ? (Diary) item : null;
    }

    public void swapData(ArrayList<Diary> data) {
        // An empty list returns early, so the current items and views stay as they were.
        if (data.isEmpty()) {
            return;
        }

        setItems(data);
        notifyDataSetChanged();
    }

    public void setItems(ArrayList<Diary> data) {
        // Does not notify the RecyclerView; callers other than swapData must do that themselves.
        insertItems(data);
    }

    public void darkPhotoChanged() {
        // Passing a payload routes every row to the payload overload of onBindViewHolder instead
        // of a full rebind.
        notifyItemRangeChanged(0, getItemCount(), "darkPhoto");
    }

    private boolean checkString(String str) {
        // True only for a non-null string that has a character above a space after trimming.
        return str != null && str.trim().length() != 0;
    }

    /**
     * Strips leading characters up to and including a space but keeps trailing ones; for example "
     * hi " becomes "hi ".
     */
    private String ltrim(String source) {
        int i = 0;
        int len = source.length();
        while (i < len && source.charAt(i) <= ' ') {
            i++;
        }
        return source.substring(i, len);
    }

    /**
     * Returns the first of the eleven notes that has visible text, with its leading whitespace
     * removed.
     */
    private String setNoteStr() {
        String[] notes = new String[]{diary.getNote_01(), diary.getNote_02(), diary.getNote_03(), diary.getNote_04(), diary.getNote_05(), diary.getNote_06(),
                diary.getNote_07(), diary.getNote_08(), diary.getNote_09(), diary.getNote_10(), diary.getNote_11()};
        for (String note : notes) {
            if (checkString(note)) {
                return ltrim(note);
            }
        }

        // With no note at all, this fixed space-newline-space string is shown.
        return " \n ";

    }

    private String setBetweenday() {
        String betweenMsg;
        String diary_date = diary.getYear() + "_" + diary.getMonth() + "_" + diary.getDay();
        Calendar now_cal = Calendar.getInstance();
        Date diaryDate = null;
        Date today = null;
        try {
            diaryDate = diff_yearMonthDay.parse(diary_date);
            // Formatting today and parsing it back with the same pattern drops the time of day, so
            // both dates fall at midnight and the difference is in whole days.
            today = diff_yearMonthDay.parse(diff_yearMonthDay.format(now_cal.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // rounded so that a daylight saving shift does not lose a day
        int betweenDays = (int) Math.round((today.getTime() - diaryDate.getTime()) / (double) DateUtils.DAY_IN_MILLIS);


        // For example a diary dated three days ago gives 3 and the time_08 text formatted with 3;
        // 1, 0 and -1 each have their own fixed text.
        if (betweenDays > 1) {
            betweenMsg = String.format(Locale.US, context.getString(R.string.time_08), betweenDays);

        } else if (betweenDays == 1) {
            betweenMsg = context.getString(R.string.time_10);
        } else if (betweenDays == 0) {
            betweenMsg = context.getString(R.string.time_11);
        } else if (betweenDays == -1) {
            betweenMsg = context.getString(R.string.time_12);
        } else if (betweenDays < -1) {
            // Future dates give a negative count, so the absolute value is formatted. For
            // example, -4 is shown as 4.
            betweenMsg = String.format(Locale.US, context.getString(R.string.time_09), -betweenDays);
        } else {
            betweenMsg = "";
        }

        return betweenMsg;
    }

    /**
     * Counts the photo slots, of eleven, that hold a non-empty name.
     */
    private int getPhotoCount() {
        int count = 0;
        String[] photos = new String[]{diary.getPhotograph_01(), diary.getPhotograph_02(), diary.getPhotograph_03(), diary.getPhotograph_04(), diary.getPhotograph_05(), diary.getPhotograph_06(),
                diary.getPhotograph_07(), diary.getPhotograph_08(), diary.getPhotograph_09(), diary.getPhotograph_10(), diary.getPhotograph_11()};
        for (String photo : photos) {
            if (!TextUtils.isEmpty(photo)) {
                count = count + 1;
            }
        }

        return count;
    }

    /**
     * Colors the given day TextView as a side effect and returns the weekday name for the current
     * language.
     */
    private String SetDiaryDayOfWeek(String year, String month, String day, TextView textView) {
        Date date = null;

        try {
            date = diff_yearMonthDay.parse(year + "_" + month + "_" + day);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), hence the dayOfWeekNumber - 1 index into
        // PathUtils.Week below.
        Calendar ca = Calendar.getInstance();
        ca.setTime(date);
        int dayOfWeekNumber = ca.get(Calendar.DAY_OF_WEEK);

        switch (dayOfWeekNumber) {
            case Calendar.SUNDAY:
                textView.setTextColor(ContextCompat.getColor(context, R.color.red_c));
                break;
            case Calendar.SATURDAY:
                textView.setTextColor(ContextCompat.getColor(context, R.color.blue_c));
                break;
            default:
                textView.setTextColor(ContextCompat.getColor(context, R.color.black_01));
                break;
        }

        // Runs after the weekday coloring so a holiday match can override it with red.
        setHolidayDate(textView);

        String dayOfWeek;

        // Korean and Japanese read columns 0 and 1 of the weekday table; any other language uses
        // column 2.
        switch (Utils.language) {
            case "ko": // 한국어
                dayOfWeek = PathUtils.Week[dayOfWeekNumber - 1][0];
                break;
            case "ja": // 일본어
                dayOfWeek = PathUtils.Week[dayOfWeekNumber - 1][1];
                break;
            default: // 영어
                dayOfWeek = PathUtils.Week[dayOfWeekNumber - 1][2];
                break;
        }

        return dayOfWeek;
    }

    /**
     * Only acts when the "HOLIDAY" preference is on; the date string is compared with each entry
     * of the Korean and Japanese holiday lists, and a match in either makes the text red.
     */
    private void setHolidayDate(TextView textView) {
        boolean showHolidays = Utils.pref.getBoolean("HOLIDAY", false);

        if (showHolidays) {
            String mDiaryDay = diary.getYear() + "-" + Utils.doubleString(diary.getMonth()) + "-" + Utils.doubleString(diary.getDay());

            if (!Utils.koholidaysDate.isEmpty()) {
                for (int i = 0; i < Utils.koholidaysDate.size(); i++) {
                    if (mDiaryDay.equals(Utils.koholidaysDate.get(i))) {
                        textView.setTextColor(ContextCompat.getColor(context, R.color.red_c));
                        break;
                    }
                }
            }

            if (!Utils.jaholidaysDate.isEmpty()) {
                for (int i = 0; i < Utils.jaholidaysDate.size(); i++) {
                    if (mDiaryDay.equals(Utils.jaholidaysDate.get(i))) {
                        textView.setTextColor(ContextCompat.getColor(context, R.color.red_c));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Takes effect on the next bind; callers need to notify the adapter for visible rows to
     * change.
     */
    public void setCheckList(boolean isCheckList) {
        this.isCheckList = isCheckList;
    }

    /**
     * Removes from items only; it neither notifies the RecyclerView nor shifts the position keys
     * in selectedItemIds.
     */
    public void remove(Object object) {
        if (object instanceof Diary) {
            items.remove(object);
        }
    }

    /**
     * If an ad is at the top it moves below the first diary, and if the ad is the only item it is
     * removed.
     */
    public void swapAd() {
        if (!items.isEmpty() && items.get(0) instanceof UnifiedNativeAd) {
            if(items.size()>1) {
                Collections.swap(items, 0, 1);
            }else{
                items.remove(0);
            }
        }
    }

    /**
     * A new empty array drops all selections, and the full redraw clears highlighted rows.
     */
    public void initSelection() {
        selectedItemIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        selectView(position, !selectedItemIds.get(position));
    }

    /**
     * Ad rows cannot be selected; false deletes the key instead of storing false, so
     * getSelectedCount counts only selected rows.
     */
    public void selectView(int position, boolean value) {
        if (items.get(position) instanceof Diary) {
            if (value)
                selectedItemIds.put(position, value);
            else
                selectedItemIds.delete(position);
            notifyItemChanged(position);
        }

    }

    public void allSelection(boolean value) {
        selectedItemIds = new SparseBooleanArray();

        if (value) {
            // Every diary index is marked; the ad row, as in selectView, is not.
            for (int i = 0; i < items.size(); i++)
                if (items.get(i) instanceof Diary) selectedItemIds.put(i, value);

        }

        notifyDataSetChanged();

    }

    public int getSelectedCount() {
        // Equals the number of selected diary rows, because selectView and allSelection store only
        // true values.
        return selectedItemIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemIds;
    }

    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // Advertiser is optional; its view is hidden when absent and shown again when present,
        // since ad holders are reused.
        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Called after the asset views are filled, so the ad is attached to a view that already
        // shows its content.
        adView.setNativeAd(nativeAd);
    }

    public void insertAds() {
        if (!Utils.nativeAds.isEmpty() && !items.isEmpty()) {
            // Places the first cached ad at index 1 so the first diary stays on top; with exactly
            // one diary the ad goes after it.
            items.add(1, Utils.nativeAds.get(0));

            notifyItemInserted(1);

        }
    }

    /**
     * Rebuilds the list from scratch and, like insertAds, puts the first cached ad at index 1 when
     * any ad and any diary exist.
     */
    private void insertItems(ArrayList<Diary> data) {
        items.clear();
        items.addAll(data);

        if (!Utils.nativeAds.isEmpty() && !items.isEmpty()) {
            items.add(1, Utils.nativeAds.get(0));
        }
    }

    private class DiaryHolder extends RecyclerView.ViewHolder {
        TextView list_day, list_week, list_time, list_title, list_note, list_betweenDay, list_photo_count;
        ImageView list_weather, list_photo, list_star;
        View list_mask;
        CircleImageView list_category;
        CardView list_cardView;
        RelativeLayout list_checkbox;

        private DiaryHolder(@NonNull View itemView) {
            super(itemView);
            list_day = itemView.findViewById(R.id.list_day);
            list_week = itemView.findViewById(R.id.list_week);
            list_time = itemView.findViewById(R.id.list_time);
            list_title = itemView.findViewById(R.id.list_title);
            list_note = itemView.findViewById(R.id.list_note);
            list_betweenDay = itemView.findViewById(R.id.list_betweenDay);
            list_weather = itemView.findViewById(R.id.list_weather);
            list_category = itemView.findViewById(R.id.list_category);
            list_cardView = itemView.findViewById(R.id.list_cardView);
            list_photo = itemView.findViewById(R.id.list_photo);
            list_mask = itemView.findViewById(R.id.list_mask);
            list_photo_count = itemView.findViewById(R.id.list_photo_count);
            list_star = itemView.findViewById(R.id.list_star);
            list_checkbox = itemView.findViewById(R.id.list_check);

            // The context must be a POPdiary; the click passes the adapter position and whether
            // index 1 holds an ad, the same test getDiaryCount uses.
            itemView.setOnClickListener(v -> ((POPdiary) context).DiaryItemClick(getAdapterPosition(), items.size() > 1 && items.get(1) instanceof UnifiedNativeAd));

            itemView.setOnLongClickListener(v -> {
                ((POPdiary) context).DiaryItemLongClick(getAdapterPosition());
                return true;
            });

        }
    }

    public class NativeAdHolder extends RecyclerView.ViewHolder {

        private UnifiedNativeAdView adView;

        /**
         * Registers each asset view with the ad view so populateNativeAdView can reach them
         * through the ad view's getters.
         */
        private NativeAdHolder(@NonNull View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.ad_view);

            // Register the view used for each individual asset.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));


        }
    }


}
