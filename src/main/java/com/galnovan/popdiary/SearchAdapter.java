/*
 * Shows diary search results as cards with a photo, highlighted title and note, date line,
 * category icon and star, grouped under year-month headers. setupSections walks the list once and
 * builds three arrays: section labels, the first position of each section, and the section of each
 * position. Binding, the pinned header and the SectionIndexer methods all read these arrays, so
 * they must be rebuilt whenever the list changes. The shared diary field is set at the start of
 * each bind and read by the note and date helpers. Selection state lives in a position-keyed
 * SparseBooleanArray that changes the checkbox background while check-list mode is on.
 */
package com.galnovan.popdiary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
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
import com.galnovan.utils.TextDecorator;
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

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchHolder> implements
        SectionIndexer, PinnedHeaderSearchView.PinnedHeaderInterface{

    /**
     * Package-visible so the host can switch check-list mode without calling setCheckList; binding
     * only shows selected backgrounds while this is true.
     */
    boolean isCheckList = false;
    private Context c;
    private ArrayList<Diary> items;
    /**
     * The diary being bound; set first in onBindViewHolder and read by setNoteStr, setDateStr and
     * setBetweenday, so those helpers are only valid during a bind.
     */
    private Diary diary;
    private RequestManager glide;
    private SparseBooleanArray selectedItemIds;
    private SimpleDateFormat df_headerYM, df_diffYMD, df_calMMM, df_calM;
    private String input;
    private int highlightMode = 0; // 1: 노트 강조 안 함, 2: 타이틀 강조 안 함
    private String language;

    /**
     * Labels of consecutive year-month runs, filled by setupSections; indexes match
     * positionForSections.
     */
    private String[] sections = null;
    /**
     * Adapter position where each section starts; isSectionHeaderView scans it to decide which
     * rows show a header.
     */
    private Integer[] positionForSections = null;
    /**
     * Section index for each adapter position; its length equals the item count at the last
     * setupSections call.
     */
    private int[] sectionForPositions = null;
    /**
     * Lazily inflated once by getPinnedHeaderView and reused, with search_list_header as its date
     * text.
     */
    private RelativeLayout headerView;
    private TextView search_list_header;

    public SearchAdapter(Context context, RequestManager glide, ArrayList<Diary> items) {
        this.c = context;
        this.glide = glide;
        this.items = items;

        this.df_headerYM = new SimpleDateFormat("yyyy_MM", Locale.US);
        this.df_diffYMD = new SimpleDateFormat("yyyy_MM_dd", Locale.US);
        this.df_calMMM = new SimpleDateFormat("MMM", Locale.US);
        this.df_calM = new SimpleDateFormat("M", Locale.US);

        // Reads the initial search text from the context, so the context must be the host activity
        // class.
        this.input = ((POPdiary) c).getSearchInput();
        this.language = this.c.getResources().getConfiguration().locale.getLanguage();

        selectedItemIds = new SparseBooleanArray();

        // Runs last because getDiaryYearMonth needs language and df_headerYM already set.
        setupSections();
    }

    public class SearchHolder extends RecyclerView.ViewHolder {

        RelativeLayout checkbox;
        RelativeLayout search_header;
        TextView header_date;
        CircleImageView category;
        TextView title;
        TextView note;
        TextView date;
        CardView cardView;
        ImageView photo;
        View mask;
        ImageView star;

        private SearchHolder(View itemView) {
            super(itemView);

            checkbox = itemView.findViewById(R.id.search_checkbox);
            search_header = itemView.findViewById(R.id.search_header);
            header_date = itemView.findViewById(R.id.search_header_date);
            category = itemView.findViewById(R.id.search_category);
            title = itemView.findViewById(R.id.search_title);
            note = itemView.findViewById(R.id.search_note);
            date = itemView.findViewById(R.id.search_date);
            cardView = itemView.findViewById(R.id.search_cardView);
            photo = itemView.findViewById(R.id.search_photo);
            mask = itemView.findViewById(R.id.search_mask);
            star = itemView.findViewById(R.id.search_star);

            // getAdapterPosition is read when the click happens, so the host gets the row's
            // current position.
            itemView.setOnClickListener(view -> ((POPdiary) c).SearchItemClick(getAdapterPosition()));
            itemView.setOnLongClickListener(view -> {
                ((POPdiary) c).SearchItemLongClick(getAdapterPosition());
                return true;
            });
        }
    }

    @NonNull
    @Override
    public SearchHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.search_item, null);

        return new SearchHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchHolder holder, final int position) {
        // Must come first: the note and date helpers below read this field instead of taking the
        // diary as a parameter.
        diary = items.get(position);

        // 포토
        String photoName = PathUtils.getPrimaryPath(diary);

        // Three cases: no photo name hides the card; a name whose file is missing shows a
        // placeholder; an existing file loads through Glide.
        if (!TextUtils.isEmpty(photoName)) {
            if (new File(PathUtils.DIRECTORY_PHOTO + photoName).exists()) {
                holder.photo.setAdjustViewBounds(false);
                holder.photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Clears the placeholder background a recycled holder may still carry from the
                // missing-file branch.
                holder.photo.setBackgroundResource(0);
                glide.load(PathUtils.DIRECTORY_PHOTO + photoName)
                        .apply(new RequestOptions()
                                .centerCrop()
                                .error(R.drawable.rectangle_grey)
                        )
                        .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                        .into(holder.photo);
            } else {
                // Cancels any load still pending for this recycled view so it cannot replace the
                // placeholder.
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

        // 어두운 포토 마스크
        ThemeUtils.photoMaskVisibility(holder.mask);

        // 타이틀 텍스트 컬러
        String textColor = !TextUtils.isEmpty(diary.getTextColor()) ? diary.getTextColor() : "black";

        // Looks up a color resource named after the stored color plus "_01", so "black" resolves
        // to black_01.
        @SuppressLint("DiscouragedApi")
        int colorResId = c.getResources().getIdentifier(textColor + "_01", "color", c.getPackageName());
        holder.title.setTextColor(ContextCompat.getColor(c, colorResId));

        // Title and note are highlighted with the search input unless highlightMode turns one of them
        // off.
        switch (highlightMode) {
            case 1:
                setDecoText(holder.title, diary.getTitle().trim());
                holder.note.setText(setNoteStr());
                break;
            case 2:
                holder.title.setText(diary.getTitle().trim());
                setDecoText(holder.note, setNoteStr());
                break;
            case 0:
            default:
                setDecoText(holder.title, diary.getTitle().trim());
                setDecoText(holder.note, setNoteStr());
        }

        holder.date.setText(setDateStr());

        // 카테고리 이미지
        Category category = Utils.db.getDiaryCategory(diary.getID());

        // The category's image name is mapped to a drawable id by name; the category comes from a
        // database lookup on every bind.
        @SuppressLint("DiscouragedApi")
        int categoryResId = c.getResources().getIdentifier(category.getCategoryImage(), "drawable", c.getPackageName());
        holder.category.setImageResource(categoryResId);

        // 카테고리 컬러
        holder.category.setSolidColor(category.getCategoryColor());

        // 별 표시
        switch (diary.getStar()) {
            case "1":
                holder.star.setVisibility(View.VISIBLE);
                holder.star.setBackgroundResource(R.drawable.ic_list_star_y);
                break;
            case "2":
                holder.star.setVisibility(View.VISIBLE);
                holder.star.setBackgroundResource(R.drawable.ic_list_star_r);
                break;
            case "0":
            default:
                holder.star.setVisibility(View.GONE);
        }

        // 체크박스
        if (isCheckList) {
            // Selection is keyed by adapter position, so the same position is always the row
            // painted as selected.
            if (getSelectedIds().get(position))
                ThemeUtils.SelectedViewBackgroundColor(c, holder.checkbox);
            else
                holder.checkbox.setBackgroundResource(R.drawable.list_s);
        } else {
            holder.checkbox.setBackgroundResource(R.drawable.list_s);
        }

        // 헤더(날짜)
        if (isSectionHeaderView(position)) {
            // Only the first row of each year-month run shows the header, labelled with the same
            // text used as its section.
            String diaryYearMonth = getDiaryYearMonth(diary.getYear(), diary.getMonth());
            holder.header_date.setText(diaryYearMonth);
            holder.search_header.setVisibility(View.VISIBLE);
        } else {
            holder.search_header.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SearchAdapter.SearchHolder holder, int position, List<Object> payloads) {
        // A non-empty payload list only refreshes the photo mask; other payloads are ignored and
        // the row is not rebound.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            for (Object payload : payloads) {
                if (payload instanceof String && TextUtils.equals((String) payload, "darkPhoto")) {
                    ThemeUtils.photoMaskVisibility(holder.mask);
                }
            }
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
     * Replaces the list and then rebuilds the section arrays before notifying, since binding reads
     * them.
     */
    public void swapData(ArrayList<Diary> items) {
        setItems(items);
        notifyDataSectionChanged();
    }

    /**
     * Also needed after remove, which changes only the list and leaves the section arrays and
     * views stale.
     */
    public void notifyDataSectionChanged() {
        setupSections();
        notifyDataSetChanged();
    }

    public void darkPhotoChanged() {
        // Sends the darkPhoto payload to every row so only the mask is refreshed and photos are
        // not reloaded.
        notifyItemRangeChanged(0, getItemCount(), "darkPhoto");
    }

    public void setInput(String input) {
        this.input = input;
    }

    public void setFNote(int mode) {
        this.highlightMode = mode;
    }

    /**
     * True only for non-null text with at least one non-whitespace character.
     */
    private boolean checkString(String string) {
        return (string != null) && (string.trim().length() != 0);
    }

    /**
     * Returns the first of the eleven notes that is not blank, trimmed; if all are blank, returns
     * a space, newline and space.
     */
    private String setNoteStr() {
        String[] notes = {diary.getNote_01(), diary.getNote_02(),
                diary.getNote_03(), diary.getNote_04(), diary.getNote_05(),
                diary.getNote_06(), diary.getNote_07(), diary.getNote_08(),
                diary.getNote_09(), diary.getNote_10(), diary.getNote_11()};

        for (String note : notes) {
            if (checkString(note))
                return note.trim();
        }

        return " \n ";
    }

    /**
     * Highlights each occurrence of the current search input in the text with a translucent yellow
     * background.
     */
    private void setDecoText(TextView textView, String word) {
        TextDecorator
                .decorate(textView, word)
                .setBackgroundColor(R.color.accent_yellow_t30, input)
                .build();
    }

    /**
     * DAY_OF_WEEK runs 1 to 7 starting on Sunday, so subtracting 1 gives the row in
     * PathUtils.Week; column 0 is used for Korean, 1 for Japanese and 2 for other languages.
     */
    private String getDiaryDayOfWeek(String year, String month, String day) {
        Date date = null;
        try {
            date = df_diffYMD.parse(year + "_" + month + "_" + day);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        switch (language) {
            case "ko":
                return PathUtils.Week[dayOfWeek - 1][0];
            case "ja":
                return PathUtils.Week[dayOfWeek - 1][1];
            default:
                return PathUtils.Week[dayOfWeek - 1][2];
        }
    }

    private String setBetweenday() {
        // Built in the same yyyy_MM_dd shape as today's date so both parse to midnight of their
        // day.
        String diaryDateStr = diary.getYear() + "_" + diary.getMonth() + "_" + diary.getDay();
        String todayStr;

        Calendar today = Calendar.getInstance();
        Date diaryDate = null, todayDate = null;
        try {
            diaryDate = df_diffYMD.parse(diaryDateStr);
            todayStr = df_diffYMD.format(today.getTime());
            todayDate = df_diffYMD.parse(todayStr);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Both dates are parsed from day-only strings, so each is at midnight; rounded so that a
        // daylight saving shift does not lose a day. A positive value means the diary date is in
        // the past: three days ago gives 3 and the time_08 text formatted with 3.
        int diff = (int) Math.round((todayDate.getTime() - diaryDate.getTime()) / (24 * 60 * 60 * 1000.0));

        if (diff > 1) {
            return String.format(Locale.US, c.getString(R.string.time_08), diff);
        } else if (diff == 1) {
            return c.getString(R.string.time_10);
        } else if (diff == 0) {
            return c.getString(R.string.time_11);
        } else if (diff == -1) {
            return c.getString(R.string.time_12);
        } else if (diff < -1) {
            // A future date gives a negative diff, so it is turned positive for time_09: five days
            // ahead gives -5 and formats 5.
            diff = -diff;
            return String.format(Locale.US, c.getString(R.string.time_09), diff);
        }

        return "";
    }

    private String setDateStr() {
        String diaryDayOfWeek = getDiaryDayOfWeek(diary.getYear(), diary.getMonth(), diary.getDay());
        StringBuilder sb = new StringBuilder();

        // Korean and Japanese use year.month.day and weekday; other languages use the weekday,
        // then the English short month name, day and year.
        if (language.equals("ko") || language.equals("ja")) {
            sb.append(diary.getYear()).append(".").append(diary.getMonth()).append(".").append(diary.getDay()).append(" ").append(diaryDayOfWeek)
                    .append(" / ").append(setBetweenday());
        } else {
            try {
                // The numeric month is parsed with pattern M and re-formatted as MMM; if parsing
                // fails, the numeric layout is used instead.
                Date monthDate = df_calM.parse(diary.getMonth());
                String mon = df_calMMM.format(monthDate);
                sb.append(diaryDayOfWeek).append(". ").append(mon).append(" ").append(diary.getDay()).append(", ").append(diary.getYear()).append(" / ").append(setBetweenday());
            } catch (ParseException e) {
                sb.append(diary.getYear()).append(".").append(diary.getMonth()).append(".").append(diary.getDay()).append(" ").append(diaryDayOfWeek)
                        .append(" / ").append(setBetweenday());
            }
        }
        return sb.toString();
    }

    /**
     * Parses year and month as yyyy_MM and re-formats it in the display language; a parse failure
     * gives an empty label.
     */
    private String getDiaryYearMonth(String diaryYear, String diaryMonth) {
        SimpleDateFormat calYearMonth;
        switch (language) {
            case "ko":
                calYearMonth = new SimpleDateFormat("yyyy" + "년" + " M" + "월", Locale.KOREA);
                break;
            case "ja":
                calYearMonth = new SimpleDateFormat("yyyy" + "年" + "M" + "月", Locale.JAPAN);
                break;
            default:
                calYearMonth = new SimpleDateFormat("MMMM yyyy", Locale.US);
        }

        try {
            return calYearMonth.format(df_headerYM.parse(diaryYear + "_" + diaryMonth));
        } catch (ParseException e) {
            return "";
        }
    }

    public void setCheckList(boolean check) {
        this.isCheckList = check;
    }

    public List<Diary> getItems() {
        return this.items;
    }

    public void setItems(ArrayList<Diary> items) {
        this.items = items;
    }

    public void remove(Diary diary) {
        // Removes by equality and leaves the section arrays and selections unchanged; call
        // notifyDataSectionChanged afterwards.
        this.items.remove(diary);
    }

    /**
     * Drops every selection and rebuilds sections before a full refresh.
     */
    public void initSelection() {
        selectedItemIds = new SparseBooleanArray();
        notifyDataSectionChanged();
    }

    public void toggleSelection(int position) {
        selectView(position, !selectedItemIds.get(position));
    }

    /**
     * Unselected positions are deleted, not stored as false, so the map size stays equal to the
     * number of selected rows.
     */
    public void selectView(int position, boolean value) {
        if (value)
            selectedItemIds.put(position, value);
        else
            selectedItemIds.delete(position);
        notifyItemChanged(position);
    }

    /**
     * Selecting all puts every current position; clearing just starts a new empty map.
     */
    public void allSelection(boolean value) {
        selectedItemIds = new SparseBooleanArray();
        if (value) {
            for (int i = 0; i < items.size(); i++)
                selectedItemIds.put(i, value);
        }
        notifyDataSetChanged();
    }


    public int getSelectedCount() {
        return selectedItemIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemIds;
    }

    @Override
    public int getPinnedHeaderState(int position) {

        // Returns 2 when the row below this position starts a new section, otherwise 0.
        if (isSectionHeaderView(position + 1)) {
            return 2;
        }

        return 0;
    }

    @Override
    public View getPinnedHeaderView(int position) {

        if (headerView == null) {
            // Inflated without a parent so the header is not attached to the list; only its header
            // part and date text are kept.
            @SuppressLint("InflateParams") View view = LayoutInflater.from(c).inflate(R.layout.search_item, null);
            headerView = view.findViewById(R.id.search_header);
            search_list_header = view.findViewById(R.id.search_header_date);
        }

        // With an empty list the label keeps its previous text.
        if (!items.isEmpty())
            search_list_header.setText(getSections()[getSectionForPosition(position)].toString());

        return headerView;
    }

    private void setupSections() {

        // Example: three items in months A, A, B give sections [A, B], section starts [0, 2] and
        // per-position sections [0, 0, 1].
        List<String> sectionList = new ArrayList<>();
        List<Integer> sectionPosList = new ArrayList<>();
        sectionForPositions = new int[items.size()];

        int i = 0;
        String lastHeader = null;
        for (Diary diary : items) {
            String currentHeader = getDiaryYearMonth(diary.getYear(), diary.getMonth());
            // A new section starts whenever the label differs from the previous item's, so the
            // same month appearing again later starts another section.
            if (lastHeader == null || !lastHeader.equals(currentHeader)) {
                sectionList.add(currentHeader);
                sectionPosList.add(i);
            }
            // The newest section index is the list size minus one.
            sectionForPositions[i] = sectionList.size() - 1;
            lastHeader = currentHeader;
            i++;
        }

        sections = new String[sectionList.size()];
        positionForSections = new Integer[sectionPosList.size()];

        sectionList.toArray(sections);
        sectionPosList.toArray(positionForSections);
    }

    private boolean isSectionHeaderView(int position) {
        // A linear scan over the section starts, done once per bind and once per pinned-header
        // state query.
        for (int sectionPosition : positionForSections) {
            if (sectionPosition == position)
                return true;
        }
        return false;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int section) {
        return positionForSections[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        try {
            // A position outside the last built range maps to section 0 through the catch.
            return sectionForPositions[position];
        } catch (Exception e) {
            return 0;
        }
    }
}
