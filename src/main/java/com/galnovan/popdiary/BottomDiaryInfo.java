/*
 * Builds a bottom-sheet dialog that shows the details of one diary entry: its title, a date line
 * in the user's language, the category, letter, word and line counts, and a numbered list of
 * attached photo names. onCreate inflates the layout and fills each text view with one helper
 * method per field. The diary object supplies the stored values, the database supplies the
 * category, and the passed EditText array is read only for line counts. Language-dependent
 * formatting follows the shared Utils.language value, and the lunar date suffix follows the
 * "LUNAR" preference.
 */
package com.galnovan.popdiary;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovan.sqlite.table.Category;
import com.galnovan.sqlite.table.Diary;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;
import com.ibm.icu.util.ChineseCalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BottomDiaryInfo extends Dialog {

    private Context context;
    private Diary diary;
    /**
     * Note fields on screen; getLineCount asks each non-empty one for its Layout, so they are
     * expected to be laid out before this dialog is created.
     */
    private EditText[] edits;

    public BottomDiaryInfo(Context _context, Diary _diary, EditText[] _edits) {
        super(_context, R.style.MaterialTranslucent);
        context = _context;
        diary = _diary;
        edits = _edits;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bottom_diary_info);

        getWindow().getAttributes().windowAnimations = R.style.BgColorDialogAnimation;

        RelativeLayout bottom_container = findViewById(R.id.bottom_container);
        TextView bottom_title = findViewById(R.id.bottom_title);
        TextView bottom_date = findViewById(R.id.bottom_date);
        TextView bottom_category = findViewById(R.id.bottom_category);
        TextView bottom_photo = findViewById(R.id.bottom_photo);
        TextView bottom_word = findViewById(R.id.bottom_word);
        ImageView bottom_info = findViewById(R.id.bottom_info);
        ImageView bottom_close = findViewById(R.id.bottom_close);

        bottom_title.setText(SetTitleStr());
        bottom_date.setText(SetDateStr());
        // The category is looked up in the database by diary ID rather than read from the diary
        // object.
        bottom_category.setText(SetCategoryStr(diary.getID()));
        bottom_word.setText(SetWordCount());
        bottom_photo.setText(SetPhotoPath());


        ThemeUtils.SelectedCircleColor(context, bottom_info);

        // Tapping the background container dismisses the dialog, as the close icon does.
        bottom_container.setOnClickListener(v -> dismiss());
        bottom_close.setOnClickListener(v -> dismiss());
    }

    /** 일기 제목 텍스트 설정 **/
    private String SetTitleStr() {
        return diary.getTitle();
    }

    /** 일기 생성 날짜 텍스트 설정 **/
    private String SetDateStr() {
        String str = "";
        // The weekday is computed first and then placed after the date for ko and ja, and before
        // it for all other languages.
        str = getDiaryDayOfWeek(diary.getYear(), diary.getMonth(), diary.getDay());
        SimpleDateFormat monthName = new SimpleDateFormat("MMM", Locale.US);
        SimpleDateFormat monthNumber = new SimpleDateFormat("M", Locale.US);

        if(Utils.language.equals("ko") || Utils.language.equals("ja")) {
            str = diary.getYear() + "." + diary.getMonth() + "." + diary.getDay() + " " + str;
        } else {
            try {
                // Pattern "M" turns a month such as "3" into a Date so monthName can print "Mar";
                // for other languages this yields "<weekday>. Mar 5, 2023", and a month that fails
                // to parse falls back to the numeric ko/ja order.
                Date date = monthNumber.parse(diary.getMonth());
                str = str + "." + " " + monthName.format(date) + " " + diary.getDay() + ", " + diary.getYear();
            } catch (ParseException e) {
                str = diary.getYear() + "." + diary.getMonth() + "." + diary.getDay() + " " + str;
            }
        }

        if(Utils.pref.getBoolean("LUNAR",false) == true) {
            // Calendar months are zero-based, so the stored 1-based month is reduced by one before
            // the lunar conversion.
            str = str + "(" + LunarCalendar(Integer.parseInt(diary.getYear()), Integer.parseInt(diary.getMonth())-1, Integer.parseInt(diary.getDay())) + ")";
        }
        str = str + "  " + ConvertTo12hour(diary.getTime());
        return str;
    }

    private String getDiaryDayOfWeek(String yr, String mon, String day) {

        // The parts are joined with underscores to match this pattern; lenient parsing accepts
        // one-digit months and days such as "2023_3_5".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd", Locale.US);
        Date date = null;

        try {
            date = sdf.parse(yr + "_" + mon + "_" + day);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so dayOfWeek-1 selects rows 0 to 6; column 0
        // holds the Korean name, column 1 the Japanese name and column 2 the one for all other
        // languages.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        switch (Utils.language) {
            case "ko":
                return PathUtils.Week[dayOfWeek-1][0];
            case "ja":
                return PathUtils.Week[dayOfWeek-1][1];

           default:
                return PathUtils.Week[dayOfWeek-1][2];
        }

    }

    /** 양력 날짜를 음력 "월.일" 텍스트로 변환 (month는 0부터 시작) **/
    private String LunarCalendar(int year, int month, int day) {
        // getInstance starts from the current moment, so only year, month and day are replaced;
        // the time of day and default time zone carry into the conversion.
        Calendar solar = Calendar.getInstance();
        ChineseCalendar lunar = new ChineseCalendar();

        solar.set(Calendar.YEAR, year);
        solar.set(Calendar.MONTH, month);
        solar.set(Calendar.DAY_OF_MONTH, day);

        lunar.setTimeInMillis(solar.getTimeInMillis());
        lunar.get(ChineseCalendar.EXTENDED_YEAR);

        // ChineseCalendar.MONTH is zero-based, hence the +1; DATE is the day within the lunar
        // month, giving text such as "2.14".
        return (lunar.get(ChineseCalendar.MONTH) + 1) + "." + lunar.get(ChineseCalendar.DATE);
    }

    private String ConvertTo12hour(String time) {
        String change = "";
        // The stored time is parsed as 24-hour "HH:mm"; for example "14:05" comes out as "02:05
        // PM" in the default case. The Korean pattern puts the AM/PM marker first with a space,
        // the Japanese one with no space, and an unparsable time returns an empty string.
        SimpleDateFormat _24hour = new SimpleDateFormat("HH:mm", Locale.US );
        SimpleDateFormat _modifyed_12hour_kor = new SimpleDateFormat("aa hh:mm", Locale.KOREA);
        SimpleDateFormat _modifyed_12hour_jpn = new SimpleDateFormat("aahh:mm", Locale.JAPAN);
        SimpleDateFormat _modifyed_12hour_other = new SimpleDateFormat("hh:mm aa", Locale.US);

        try {
            Date date = _24hour.parse(time);
            switch (Utils.language) {
                case "ko" :
                    change = _modifyed_12hour_kor.format(date);
                    break;
                case "ja" :
                    change = _modifyed_12hour_jpn.format(date);
                    break;
                default :
                    change = _modifyed_12hour_other.format(date);
                    break;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return change;
    }

    /** 일기 카테고리 텍스트 설정 **/
    private String SetCategoryStr(long id) {
        Category _category = Utils.db.getDiaryCategory(id);
        StringBuilder _builder = new StringBuilder();
        _builder.append(_category.getCategoryName());

        String categoryAccount = _category.getCategoryAccount();
        // Category ID 1 never shows an account; any other category appends " / account" only when
        // the account text is non-empty.
        if (_category.getId() != 1 && !TextUtils.isEmpty(categoryAccount)) {
            _builder.append(" / ");
            _builder.append(_category.getCategoryAccount());
        }
        return _builder.toString();
    }

    /** 글자, 단어, 줄 수 텍스트 설정 **/
     private String SetWordCount() {
        String str = getNoteStr();
        // The counts are joined in a fixed order (letters, words, lines), each after its label
        // string resource. Letters and words come from the stored notes, and lines come from the
        // on-screen fields.
        StringBuilder sBuilder = new StringBuilder(context.getString(R.string.menu_31));
        sBuilder.append(getLetterCount(str));
        sBuilder.append(context.getString(R.string.menu_32));
        sBuilder.append(getWordCount(str));
         sBuilder.append(context.getString(R.string.menu_33));
        sBuilder.append(getLineCount(edits));

        return sBuilder.toString();
    }

    private String getNoteStr() {
        // Joins the eleven note fields, skipping empty ones, with each note trimmed and followed
        // by a newline; " hi " and "a b" become "hi\na b\n".
        String[] strings = {diary.getNote_01(), diary.getNote_02(), diary.getNote_03(),
                diary.getNote_04(), diary.getNote_05(), diary.getNote_06(), diary.getNote_07(),
                diary.getNote_08(), diary.getNote_09(), diary.getNote_10(), diary.getNote_11()};

        StringBuilder sb = new StringBuilder("");
        for (String str : strings) {
            if(!TextUtils.isEmpty(str)) {
                sb.append(str.trim()).append("\n");
            }
        }
        return sb.toString();
    }

    private int getLetterCount (String line) {
        // Removes every whitespace character before measuring, so "hi\na b\n" counts 4 letters.
        return line.replaceAll("\\s", "").length();
    }

    private int getWordCount (String line) {
        if(!TextUtils.isEmpty(line)) {
            // Splits on runs of whitespace, and split drops trailing empty tokens, so "hi\na b\n"
            // gives 3 words; an empty string returns 0 without splitting.
            return line.split("\\s+").length;
        }
        return 0;
    }

    private int getLineCount (EditText[] editTexts) {
        int rows = 0;
        for (EditText e : editTexts) {
            if(!TextUtils.isEmpty(e.getText().toString())) {
                // Counts visual lines from the rendered layout, so one long note that wraps onto
                // three lines adds 3 even without any newline.
                rows += e.getLayout().getLineCount();
            }
        }
        return rows;
    }

    /** 사진 파일 이름 텍스트 결정 **/
    private String SetPhotoPath() {
        int num = 0;

        // Starts with the photo directory and a blank line; with no photos this header is all that
        // is returned.
        StringBuilder sBuilder = new StringBuilder(PathUtils.DIRECTORY_PHOTO);
        sBuilder.append("\n");

        if(!TextUtils.isEmpty(diary.getPhotograph_01())) {
            // num advances only for non-empty slots, so numbering stays continuous; with photos
            // only in slots 1 and 3 the list reads "1.  a" then "2.  c".
            num++;
            sBuilder.append("\n");
            sBuilder.append(num);
            sBuilder.append(".  ");
            sBuilder.append(diary.getPhotograph_01());
        }
        if(!TextUtils.isEmpty(diary.getPhotograph_02())) {
            num++;
            sBuilder.append("\n");
            sBuilder.append(num);
            sBuilder.append(".  ");
            sBuilder.append(diary.getPhotograph_02());
        }
        if(!TextUtils.isEmpty(diary.getPhotograph_03())) {
            num++;
            sBuilder.append("\n");
            sBuilder.append(num);
            sBuilder.append(".  ");
            sBuilder.append(diary.getPhotograph_03());
        }
        if(!TextUtils.isEmpty(diary.getPhotograph_04())) {
            num++;
            sBuilder.append("\n");
            sBuilder.append(num);
            sBuilder.append(".  ");
            sBuilder.append(diary.getPhotograph_04());
        }
        if(!TextUtils.isEmpty(diary.getPhotograph_05())) {
            num++;
            sBuilder.append("\n");
            sBuilder.append(num);
            sBuilder.append(".  ");
            sBuilder.append(diary.getPhotograph_05());
        }
        if(!TextUtils.isEmpty(diary.getPhotograph_06())) {
            num++;
            sBuilder.append("\n");
            sBuilder.append(num);
            sBuilder.append(".  ");
            sBuilder.append(diary.getPhotograph_06());
        }
        if(!TextUtils.isEmpty(diary.getPhotograph_07())) {
            num++;
            sBuilder.append("\n");
            sBuilder.append(num);
            sBuilder.append(".  ");
            sBuilder.append(diary.getPhotograph_07());
        }
        if(!TextUtils.isEmpty(diary.getPhotograph_08())) {
            num++;
            sBuilder.append("\n");
            sBuilder.append(num);
            sBuilder.append(".  ");
            sBuilder.append(diary.getPhotograph_08());
        }
        if(!TextUtils.isEmpty(diary.getPhotograph_09())) {
            num++;
            sBuilder.append("\n");
            sBuilder.append(num);
            sBuilder.append(".  ");
            sBuilder.append(diary.getPhotograph_09());
        }
        if(!TextUtils.isEmpty(diary.getPhotograph_10())) {
            num++;
            sBuilder.append("\n");
            sBuilder.append(num);
            sBuilder.append(".  ");
            sBuilder.append(diary.getPhotograph_10());
        }
        if(!TextUtils.isEmpty(diary.getPhotograph_11())) {
            num++;
            sBuilder.append("\n");
            sBuilder.append(num);
            sBuilder.append(".  ");
            sBuilder.append(diary.getPhotograph_11());
        }
        return sBuilder.toString();
    }

}
