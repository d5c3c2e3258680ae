/*
 * Shows diary entries as a RecyclerView list grouped by year and month, with a pinned header that
 * floats over the top of the list. The constructor and notifyDataSectionChanged run setupSections,
 * which walks items once and builds three parallel section tables. onBindViewHolder reads those
 * tables to decide which rows show an inline month header, and getPinnedHeaderView reads them to
 * label the floating header. Binding stores the current row in the shared diary field, which the
 * private text and colour helpers read, so those helpers are only valid during a bind. Selection
 * is kept per adapter position and only affects row backgrounds while isCheckList is set.
 */
package com.galnovan.popdiary;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.galnovan.sqlite.table.Diary;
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

/**
 * Sections follow the order of items, not a sort: a month that reappears after a different month
 * opens a second section, so grouping only holds when each month's entries arrive together.
 */
public class GroupAdapter extends RecyclerView.Adapter implements SectionIndexer,PinnedHeaderGroupView.PinnedHeaderInterface {

    private Context context;
    private ArrayList<Diary> items = new ArrayList<>();
    /**
     * Row being bound; assigned at the start of onBindViewHolder and read by setNoteStr,
     * getPhotoCount, setBetweenday, setDateStr and SetDiaryDayOfWeek.
     */
    private Diary diary;
    private RequestManager glide;
    public boolean isCheckList = false;
    private int categoryId;
    /**
     * Starts from the "isRowbg" preference; it only takes effect while isCheckList is false.
     */
    public boolean isRowbg = false;
    /**
     * All four use Locale.US so that parsing the stored numeric fields does not depend on the
     * device locale.
     */
    private SimpleDateFormat df_headerYM,df_diffYMD,df_calMMM,df_calM;
    /**
     * Keyed by adapter position, not by diary; selectView stores only true values, so size() is
     * the number of selected rows.
     */
    private SparseBooleanArray selectedItemIds;
    /**
     * Built once, on the first call to getPinnedHeaderView, from a detached inflation of
     * group_item, and reused for every later pinned header.
     */
    private RelativeLayout headerView;
    private TextView group_header_date,group_header_count;
    /**
     * The list reference is kept, not copied, so callers that change it must call
     * notifyDataSectionChanged to keep the section tables in step.
     */
    public GroupAdapter(Context context, RequestManager glide, ArrayList<Diary> items, int categoryId) {
        this.context = context;
        this.glide = glide;
        this.items = items;
        this.categoryId = categoryId;
        df_headerYM= new SimpleDateFormat("yyyy_MM", Locale.US);
        df_diffYMD = new SimpleDateFormat("yyyy_MM_dd", Locale.US);
        df_calMMM = new SimpleDateFormat("MMM", Locale.US);
        df_calM = new SimpleDateFormat("M", Locale.US);
        selectedItemIds=new SparseBooleanArray();
        isRowbg = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isRowbg", false);
        // Must run after items and categoryId are assigned, because it reads both.
        setupSections();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null parent the inflater does not apply the layout_ attributes of the root of
        // group_item.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_item, null);
        RecyclerView.ViewHolder vh = new GroupHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GroupHolder vh = (GroupHolder) holder;
        diary = items.get(position);
        String thumbnail = PathUtils.getPrimaryPath(diary);
        if (!TextUtils.isEmpty(thumbnail)) {
            File thumbnailFile = new File(PathUtils.DIRECTORY_PHOTO + thumbnail);
            if (thumbnailFile.exists()) {
                vh.group_photo.setAdjustViewBounds(false);
                vh.group_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                vh.group_photo.setBackgroundResource(0);
                // Center crop, a grey rectangle on error, and a fade-in animation from
                // R.anim.photo_fade_in.
                glide.load(PathUtils.DIRECTORY_PHOTO + thumbnail).apply(new RequestOptions().centerCrop()
                        .error(R.drawable.rectangle_grey)).transition(GenericTransitionOptions.<Drawable>with(R.anim.photo_fade_in)).into(vh.group_photo);
            } else {
                // Cancels any Glide load still aimed at this recycled view, so a late image cannot
                // replace the placeholder set below.
                glide.clear(vh.group_photo);
                vh.group_photo.setAdjustViewBounds(true);
                vh.group_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                vh.group_photo.setImageResource(R.drawable.ic_no_photo_list);
                vh.group_photo.setBackgroundResource(R.drawable.photo_empty_list);
            }
            vh.group_cardView.setVisibility(View.VISIBLE);
        } else {
            vh.group_cardView.setVisibility(View.GONE);
        }
        ThemeUtils.photoMaskVisibility(vh.group_mask);

        // Calendar.DAY_OF_WEEK, from 1 (Sunday) to 7 (Saturday); used for the day colour and as
        // the index into the weekday names.
        int week = getWeek(diary.getYear(), diary.getMonth(), diary.getDay());
        vh.group_day.setText(Utils.doubleString(diary.getDay()));
        SetDiaryDayOfWeek(week, vh.group_day);
        vh.group_date.setText(setSpannableText(setBetweenday(), setDateStr(week)));
        vh.group_title.setText(diary.getTitle().trim());
        String textColor = diary.getTextColor();
        if (TextUtils.isEmpty(diary.getTextColor())) textColor = "black";
        // The colour resource name is built from the stored colour plus "_01", so an empty value
        // becomes "black_01".
        int titleColorId = context.getResources().getIdentifier(textColor + "_01","color", context.getPackageName());
        vh.group_title.setTextColor(ContextCompat.getColor(context,titleColorId));
        vh.group_note.setText(setNoteStr());
        // The weather value is used directly as a drawable resource name.
        int weatherID = context.getResources().getIdentifier(diary.getWeather(),"drawable", context.getPackageName());
        vh.group_weather.setImageResource(weatherID);

        switch (diary.getStar()) {
            case "1":
                vh.group_star.setVisibility(View.VISIBLE);
                vh.group_star.setBackgroundResource(R.drawable.ic_list_star_y);
                break;
            case "2":
                vh.group_star.setVisibility(View.VISIBLE);
                vh.group_star.setBackgroundResource(R.drawable.ic_list_star_r);
                break;
            default:
                vh.group_star.setVisibility(View.GONE);
                break;
        }
        // Counts the non-empty photo slots; the badge shows the photos beyond the first, so 4
        // photos give "+3" and a single photo hides it.
        int photocount = getPhotoCount();
        if (photocount > 1){
            vh.group_photo_count.setText("+"+(photocount-1));
            vh.group_photo_count.setVisibility(View.VISIBLE);
        } else {
            vh.group_photo_count.setVisibility(View.GONE);
        }

        // Background precedence: selection state in check-list mode, then the per-diary row
        // colour, else the default list_s drawable.
        if (isCheckList) {
            if (getSelectedIds().get(position)) {
                ThemeUtils.SelectedViewBackgroundColor(context,vh.group_checkbox);
            } else {
                vh.group_checkbox.setBackgroundResource(R.drawable.list_s);
            }
        } else if(isRowbg){
            String bgColor = diary.getBgColor();
            if (TextUtils.isEmpty(diary.getBgColor())) bgColor = "white";
            // Like the title colour but with the "_10" suffix, so an empty value gives "white_10".
            int bgColorId = context.getResources().getIdentifier(bgColor + "_10","color", context.getPackageName());
            vh.group_checkbox.setBackgroundResource(bgColorId);
        } else {
            vh.group_checkbox.setBackgroundResource(R.drawable.list_s);
        }

        if (isSectionHeaderView(position)){
            vh.group_header_date.setText(getDiaryYearMonth(diary.getYear(),diary.getMonth()));
            // The header count comes from a database query per category, year and month, not from
            // how many rows of that month are in items.
            String count = String.valueOf(Utils.db.getCategoryDiaryCount(categoryId, diary.getYear(),diary.getMonth()));
            vh.group_header_count.setText(count);
            vh.group_header.setVisibility(View.VISIBLE);
        } else {
            vh.group_header.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Diary getItem(int position) {
        return items.get(position);
    }

    /**
     * Click and long-click hand the adapter position to the context cast to POPdiary, so any other
     * context throws ClassCastException on the first click.
     */
    private class GroupHolder extends RecyclerView.ViewHolder {
        RelativeLayout group_checkbox,group_header;
        TextView group_header_date, group_header_count,group_day, group_title, group_note, group_date, group_photo_count;
        ImageView group_photo, group_weather, group_star;
        View group_mask;
        CardView group_cardView;

        public GroupHolder(View itemView) {
            super(itemView);
            group_checkbox = itemView.findViewById(R.id.group_checkbox);
            group_header = itemView.findViewById(R.id.group_header);
            group_header_date = itemView.findViewById(R.id.group_header_date);
            group_header_count = itemView.findViewById(R.id.group_header_count);
            group_day = itemView.findViewById(R.id.group_day);
            group_title = itemView.findViewById(R.id.group_title);
            group_note = itemView.findViewById(R.id.group_note);
            group_date = itemView.findViewById(R.id.group_date);
            group_weather = itemView.findViewById(R.id.group_weather);
            group_cardView = itemView.findViewById(R.id.group_cardView);
            group_photo = itemView.findViewById(R.id.group_photo);
            group_mask = itemView.findViewById(R.id.group_mask);
            group_photo_count = itemView.findViewById(R.id.group_photo_count);
            group_star = itemView.findViewById(R.id.group_star);

            itemView.setOnClickListener(v -> ((POPdiary) context).GroupItemClick(getAdapterPosition()));
            itemView.setOnLongClickListener(v -> {
                ((POPdiary) context).GroupItemLongClick(getAdapterPosition());
                return true;
            });
        }
    }

    /**
     * True only for a non-null value that keeps at least one character after trimming whitespace
     * and control characters.
     */
    private boolean checkString(String value) {
        return value != null && value.trim().length() != 0;
    }
    /**
     * Strips only leading characters at or below a space, so "  hi \n" becomes "hi \n".
     */
    private String ltrim(String value) {
        int st = 0;
        int len = value.length();
        while ((st < len) && (value.charAt(st) <= ' ')) st++;
        return value.substring(st, len);
    }
    /**
     * Returns the first of the eleven note slots that has visible text, left-trimmed; if none
     * does, it returns the fixed string " \n ", which holds a line break.
     */
    private String setNoteStr() {
        String[] notes = new String[11];
        notes[0] = diary.getNote_01();
        notes[1] = diary.getNote_02();
        notes[2] = diary.getNote_03();
        notes[3] = diary.getNote_04();
        notes[4] = diary.getNote_05();
        notes[5] = diary.getNote_06();
        notes[6] = diary.getNote_07();
        notes[7] = diary.getNote_08();
        notes[8] = diary.getNote_09();
        notes[9] = diary.getNote_10();
        notes[10] = diary.getNote_11();
        for (String note : notes) {
            if (checkString(note)) return ltrim(note);
        }
        return " \n ";
    }

    private int getPhotoCount() {
        int count = 0;
        String[] photos = new String[11];
        photos[0] = diary.getPhotograph_01();
        photos[1] = diary.getPhotograph_02();
        photos[2] = diary.getPhotograph_03();
        photos[3] = diary.getPhotograph_04();
        photos[4] = diary.getPhotograph_05();
        photos[5] = diary.getPhotograph_06();
        photos[6] = diary.getPhotograph_07();
        photos[7] = diary.getPhotograph_08();
        photos[8] = diary.getPhotograph_09();
        photos[9] = diary.getPhotograph_10();
        photos[10] = diary.getPhotograph_11();
        for (String photo : photos) {
            if (!TextUtils.isEmpty(photo)) count++;
        }
        return count;
    }
    /**
     * The result is also the section key in setupSections. A parse failure returns "", so every
     * unparseable entry shares one key. A month stored as "3" parses against "MM" and becomes
     * "March" plus the year in the default format.
     */
    private String getDiaryYearMonth(String year, String month) {
        SimpleDateFormat dest;
        switch (Utils.language) {
            case "ko":
                dest = new SimpleDateFormat("yyyy년 M월", Locale.KOREA);
                break;
            case "ja":
                dest = new SimpleDateFormat("yyyy年M月", Locale.JAPAN);
                break;
            default:
                dest = new SimpleDateFormat("MMMM yyyy", Locale.US);
                break;
        }
        try {
            return dest.format(df_headerYM.parse(year + "_" + month));
        } catch (ParseException e) {
            return "";
        }
    }
    private String setBetweenday() {
        Date diaryDate = null, todayDate = null;
        String str = diary.getYear() + "_" + diary.getMonth() + "_" + diary.getDay();
        Calendar today = Calendar.getInstance();
        try {
            diaryDate = df_diffYMD.parse(str);
            todayDate = df_diffYMD.parse(df_diffYMD.format(today.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Both dates are reparsed from "yyyy_MM_dd", which drops the time of day; rounded so that
        // a daylight saving shift does not lose a day. A diary from three days ago gives 3 and the
        // time_08 text; a future date gives a negative count and time_09.
        int betweenDay = (int) Math.round((todayDate.getTime() - diaryDate.getTime()) / (24 * 60 * 60 * 1000.0));

        // A count of 1 gives time_10, 0 gives time_11 and -1 gives time_12. The time_09 branch
        // formats the negated count, so a diary five days ahead passes 5.
        if (betweenDay > 1)
            return String.format(Locale.US, context.getString(R.string.time_08), betweenDay);
        else if (betweenDay == 1) return context.getString(R.string.time_10);
        else if (betweenDay == 0) return context.getString(R.string.time_11);
        else if (betweenDay == -1) return context.getString(R.string.time_12);
        else if (betweenDay < -1)
            return String.format(Locale.US, context.getString(R.string.time_09), -betweenDay);
        else return "";
    }
    /**
     * Parses the fields with the US formatter, then reads the weekday through a default Calendar.
     */
    private int getWeek(String year, String month, String day) {
        Date date = null;
        String str = year + "_" + month + "_" + day;
        try {
            date = df_diffYMD.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Sets the Saturday, Sunday or default colour first; the holiday check below can then turn any
     * day red.
     */
    private void SetDiaryDayOfWeek(int dayOfWeek, TextView dayView) {
        switch (dayOfWeek) {
            case Calendar.SUNDAY: // 1
                dayView.setTextColor(ContextCompat.getColor(context, R.color.red_c));
                break;
            case Calendar.SATURDAY: // 7
                dayView.setTextColor(ContextCompat.getColor(context, R.color.blue_c));
                break;
            default:
                dayView.setTextColor(ContextCompat.getColor(context, R.color.black_01));
                break;
        }
        if (Utils.pref.getBoolean("HOLIDAY", false)) {
            // Compared by exact string equality against both holiday lists, with month and day
            // passed through Utils.doubleString, so a match needs the same text shape as the list
            // entries.
            String holiday = diary.getYear() + "-" + Utils.doubleString(diary.getMonth()) + "-" + Utils.doubleString(diary.getDay());
            if (!Utils.koholidaysDate.isEmpty()) {
                for (int i = 0; i < Utils.koholidaysDate.size(); i++) {
                    if (holiday.equals(Utils.koholidaysDate.get(i))) {
                        dayView.setTextColor(ContextCompat.getColor(context, R.color.red_c));
                        break;
                    }
                }
            }
            if (!Utils.jaholidaysDate.isEmpty()) {
                for (int i = 0; i < Utils.jaholidaysDate.size(); i++) {
                    if (holiday.equals(Utils.jaholidaysDate.get(i))) {
                        dayView.setTextColor(ContextCompat.getColor(context, R.color.red_c));
                        break;
                    }
                }
            }
        }
    }

    /**
     * PathUtils.Week is indexed by dayOfWeek - 1, so it relies on the 1 to 7 range from getWeek;
     * column 0 serves "ko", column 1 serves "ja" and column 2 every other language.
     */
    private String setDateStr(int dayOfWeek) {
        String week;
        switch (Utils.language) {
            case "ko":
                week = PathUtils.Week[dayOfWeek - 1][0];
                break;
            case "ja":
                week = PathUtils.Week[dayOfWeek - 1][1];
                break;
            default:
                week = PathUtils.Week[dayOfWeek - 1][2];
                break;
        }
        StringBuilder sb = new StringBuilder();
        // Korean and Japanese get "year.month.day weekday". Other languages turn the month number
        // into a short US name ("3" becomes "Mar") and fall back to the dotted form if that parse
        // fails.
        if (Utils.language.equals("ko") || Utils.language.equals("ja")) {
            sb.append(diary.getYear()).append(".")
                    .append(diary.getMonth()).append(".")
                    .append(diary.getDay()).append(" ")
                    .append(week);
        } else {
            try {
                Date date = df_calM.parse(diary.getMonth());
                String month = df_calMMM.format(date);
                sb.append(week).append(". ").append(month).append(" ").append(diary.getDay()).append(", ").append(diary.getYear());
            } catch (ParseException e) {
                sb.append(diary.getYear()).append(".")
                        .append(diary.getMonth()).append(".")
                        .append(diary.getDay()).append(" ")
                        .append(week);
            }
        }
        return sb.toString();
    }
    /**
     * The colour span runs from the start of betweenDay to the start of diarydate, so it covers
     * the relative text and the two spaces; a 5-character betweenDay gives span 0 to 7.
     */
    private SpannableString setSpannableText(String betweenDay, String diarydate) {
        String str = betweenDay + "  " + diarydate;
        SpannableString msp = new SpannableString(str);
        int start = str.indexOf(betweenDay);
        int end = str.indexOf(diarydate);
        msp.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context,R.color.scyan)), start, end, 0);
        return msp;
    }

    /**
     * Replaces the list, then rebuilds the sections before the views refresh.
     */
    public void swapData(ArrayList<Diary> mDataset) {
        setItems(mDataset);
        notifyDataSectionChanged();
    }
    /**
     * The sections must be rebuilt before notifyDataSetChanged, because the binds it triggers read
     * positionForSections.
     */
    public void notifyDataSectionChanged(){
        setupSections();
        notifyDataSetChanged();
    }
    /**
     * Does not refresh the views; the caller must notify before the new mode shows.
     */
    public void setCheckList(boolean isCheckList) {
        this.isCheckList = isCheckList;
    }
    public void setRowbg(boolean isRowbg){
        this.isRowbg = isRowbg;
        notifyDataSetChanged();
    }
    public List<Diary> getItems() {
        return items;
    }
    /**
     * Neither rebuilds the sections nor shifts the selection keys; callers follow this with
     * notifyDataSectionChanged.
     */
    public void remove(Diary object) {
        items.remove(object);
    }
    /**
     * Drops all selections and rebuilds the sections before the refresh.
     */
    public void initSelection() {
        selectedItemIds = new SparseBooleanArray();
        notifyDataSectionChanged();
    }
    public void toggleSelection(int position) {
        selectView(position, !selectedItemIds.get(position));
    }
    /**
     * Deleting on false rather than storing false keeps getSelectedCount equal to the number of
     * selected rows.
     */
    public void selectView(int position, boolean value) {
        if (value) selectedItemIds.put(position, value);
        else selectedItemIds.delete(position);
        notifyDataSetChanged();
    }
    /**
     * Always starts from an empty array, so passing false clears everything and passing true marks
     * every current position.
     */
    public void allSelection(boolean check){
        selectedItemIds = new SparseBooleanArray();
        if(check){
            for(int i=0; i<items.size(); i++) {
                selectedItemIds.put(i,check);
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
     * Only swaps the reference; the section tables stay stale until notifyDataSectionChanged runs.
     */
    public void setItems(ArrayList<Diary> items) {
        this.items = items;
    }

    /**
     * sections holds "label-count" strings, positionForSections holds the first adapter position
     * of each section, and sectionForPositions holds the section index of every position.
     */
    private String[] sections = null;
    private Integer[] positionForSections = null;
    private int[] sectionForPositions = null;
    @Override
    public int getPinnedHeaderState(int viewIdx) {
        // state 2 when the next item starts a new section, otherwise 0
        if(isSectionHeaderView(viewIdx+1))
            return 2;
        return 0;
    }
    @Override
    public View getPinnedHeaderView(int position) {
        // Inflated without a parent; only the header part of the row layout is kept and returned.
        if (headerView == null) {
            View v = LayoutInflater.from(context).inflate(R.layout.group_item, null);
            headerView = v.findViewById(R.id.group_header);
            group_header_date = v.findViewById(R.id.group_header_date);
            group_header_count = v.findViewById(R.id.group_header_count);
        }

        if(!items.isEmpty()){
            // None of the label formats in getDiaryYearMonth contains a hyphen, so the split gives
            // the label first and the count second. With no items, the header keeps its earlier
            // text.
            String[]title = getSections()[getSectionForPosition(position)].toString().split("-");
            group_header_date.setText(title[0]);
            group_header_count.setText(title[1]);
        }
        return headerView;
    }
    /**
     * Queries the database once for each new section. For example, items in months A, A, B give
     * two sections, positionForSections [0, 2] and sectionForPositions [0, 0, 1].
     */
    private void setupSections(){
        List<String> sectionList = new ArrayList<>();
        List<Integer> sectionStartList = new ArrayList<>();
        sectionForPositions = new int[items.size()];
        String currentSection = null;
        String ymStr;

        int position = 0;
        for (Diary diary : items) {
            ymStr = getDiaryYearMonth(diary.getYear(),diary.getMonth());
            if (currentSection == null || !currentSection.equals(ymStr)) {
                String count = String.valueOf(Utils.db.getCategoryDiaryCount(categoryId, diary.getYear(),diary.getMonth()));
                sectionList.add(ymStr + "-" + count);
                sectionStartList.add(position);
                currentSection = ymStr;
            }
            sectionForPositions[position] = sectionList.size() - 1;
            position++;
        }
        sections = new String[sectionList.size()];
        positionForSections = new Integer[sectionStartList.size()];
        sections = sectionList.toArray(sections);
        positionForSections = sectionStartList.toArray(positionForSections);
    }
    /**
     * Linear scan over the section starts; each Integer is unboxed for the comparison with
     * viewIdx.
     */
    private boolean isSectionHeaderView(int viewIdx){
        for (Integer idx : positionForSections) {
            if (idx == viewIdx) return true;
        }
        return false;
    }
    @Override
    public Object[] getSections(){
        return sections;
    }
    /**
     * There is no bounds check, so a section index outside the table throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public int getPositionForSection(int section) {
        return positionForSections[section];
    }
    /**
     * Any position outside the table, including -1, maps to section 0 instead of throwing.
     */
    @Override
    public int getSectionForPosition(int position) {
        try{
            return sectionForPositions[position];
        }catch(Exception e){
            return 0;
        }
    }
}
