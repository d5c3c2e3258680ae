/*
 * Shows a translucent dialog with a three-page swipeable panel for styling a diary note: page 0
 * sets font size, line spacing and alignment, page 1 sets the text colour, and page 2 sets the
 * background colour. The outer class keeps the settings and builds each page's views, while the
 * inner adapter inflates one layout per position and hands it to the matching builder method. Each
 * picker change is applied at once to the hosting activity, POPdiary or SharedDiary depending on
 * mode, and written into static fields on Utils or SharedDiary. Saving font size, spacing and the
 * kept colours and alignment to preferences is done by the two public save methods, which callers
 * run separately.
 */
package com.galnovan.popdiary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galnovan.dialog.CustomInfoDialog;
import com.galnovan.lib.CenteredImageSpan;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

/**
 * The Context passed in is cast to POPdiary when mode is 0 and to SharedDiary otherwise, so it
 * must be that activity or the casts in the page builders throw ClassCastException.
 */
public class BottomPager extends Dialog {

    private Context c;
    private int position, mode;    //mode;  0 : POPdiary / 1 : SharedDiary
    private ViewPager bottomPager;
    private BottomPagerAdapter bottomAdapter;
    /**
     * True only from onCreate seeing a starting page of 0 until the first instantiateItem call,
     * which then sets the adapter's currentPosition to 0 and clears this flag.
     */
    private boolean is0pos = false;
    /**
     * Shared between two pages: the text colour page sets it when its "bgmatch" cell is chosen or
     * preselected, and the background colour page reads it so that a new background also becomes
     * the text colour.
     */
    private boolean isbgmatch = false;
    /**
     * The old* values are the stored preferences kept for comparison in saveFsizeLspacing; the s*
     * values follow the seek bars and outlive page rebuilds.
     */
    private int oldFontSize, sFontSize;
    private float oldLineSpacing, sLineSpacing;

    public BottomPager(Context context, int mode, int position) {
        super(context, R.style.MaterialTranslucent);

        this.c = context;
        this.mode = mode;
        this.position = position;
        // Read once per dialog: the text page is built again after a swipe away and back, and a
        // size dragged before that must stay.
        oldFontSize = sFontSize = Utils.pref.getInt("fontSize", 16);
        oldLineSpacing = sLineSpacing = Utils.pref.getFloat("lineSpacing", 1.0f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bottom_pager);

        // Setting the window's animation style in onCreate makes the dialog enter and leave with
        // the BgColorDialogAnimation style.
        getWindow().getAttributes().windowAnimations = R.style.BgColorDialogAnimation;

        if (position == 0) is0pos = true;

        //***************** 뷰 페이저 *********************************************************
        bottomPager = findViewById(R.id.bottom_pager);
        bottomAdapter = new BottomPagerAdapter(c);
        bottomPager.setAdapter(bottomAdapter);
        // The adapter doubles as the page-change listener, so it can track currentPosition and
        // previousPosition itself.
        bottomPager.addOnPageChangeListener(bottomAdapter);
        // Passing false jumps straight to the requested page with no scroll animation.
        bottomPager.setCurrentItem(position, false);

        //***************** 배경 있는 부분 클릭시 다이얼로그 종료 *********************************************
        RelativeLayout container = findViewById(R.id.bottom_pager_container);
        // A tap on the container area closes the dialog; nothing is saved by this, since saving
        // lives in the separate save methods.
        container.setOnClickListener(v -> dismiss());
    }

    //******************************************************************************************************
    //뷰 페이저 각각의 페이지를 구성한다.
    //******************************************************************************************************
    private void BottomPagerText(View pagerView) {

        ImageView text_info = pagerView.findViewById(R.id.text_info);
        int color = ThemeUtils.getPrimaryColor(c);
        // getPrimaryColor yields a colour resource id, which ContextCompat resolves before the
        // info icon is tinted with it.
        text_info.setColorFilter(ContextCompat.getColor(c, color), PorterDuff.Mode.SRC_IN);

        Switch keepAlign_switch = pagerView.findViewById(R.id.keepAlign_switch);
        // The keep-alignment option is offered only in mode 0 while the activity's mDiary is null;
        // the mode check comes first, so the POPdiary cast never runs in mode 1. In every other
        // case the whole switch row is hidden.
        if (mode == 0 && ((POPdiary) c).mDiary == null) {
            keepAlign_switch.setChecked(Utils.pref.getBoolean("keepUserAlign", false));
            keepAlign_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                keepAlign_switch.setChecked(isChecked);
                // The flag is stored at once; saveUserTextBgAttr reads it later to decide whether
                // the current alignment is kept as userAlign.
                Utils.savePrefs("keepUserAlign", isChecked);
            });
        } else {
            pagerView.findViewById(R.id.keepAlign_switch_layout).setVisibility(View.GONE);
        }

        pagerView.findViewById(R.id.text_title).setOnClickListener(v -> {
            // Tapping the title opens an info dialog showing the styled text built by
            // getTextSpannable.
            final CustomInfoDialog customInfoDialog = new CustomInfoDialog(c, getTextSpannable());
            customInfoDialog.show();
        });

        // The right arrow leads to the text colour page.
        pagerView.findViewById(R.id.btn_right).setOnClickListener(v -> bottomPager.setCurrentItem(1));

        //*************** 글자 크기 ***********************************************************************************************
        IndicatorSeekBar indicatorFontseekbar = pagerView.findViewById(R.id.fontSize_seekBar);
        // Starts from sFontSize rather than the preference, so a page rebuilt after swiping away
        // shows the last dragged value.
        indicatorFontseekbar.setProgress(sFontSize);
        indicatorFontseekbar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Each drag step is sent to the note straight away as a live preview; the value is
                // only written to preferences by saveFsizeLspacing.
                sFontSize = seekParams.progress;
                if (mode == 0) ((POPdiary) c).SetNoteFontSize(sFontSize);
                else ((SharedDiary) c).SetNoteFontSize(sFontSize);
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });

        //*************** 줄 간격 ***********************************************************************************************
        IndicatorSeekBar indicatorseekbar = pagerView.findViewById(R.id.lineSpacing_seekBar);
        indicatorseekbar.setProgress(sLineSpacing);
        indicatorseekbar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // progressFloat keeps the fractional part of the spacing, for example 1.5, which
                // the int progress used for font size would lose.
                sLineSpacing = seekParams.progressFloat;
                if (mode == 0) ((POPdiary) c).SetNoteLineSpacing(sLineSpacing);
                else ((SharedDiary) c).SetNoteLineSpacing(sLineSpacing);
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });

        //*************** 정렬 표시 클릭 ***********************************************************************************************
        TableLayout table_text_aline = pagerView.findViewById(R.id.table_text_aline);

        // Preselects the cell whose tag equals the mode's current alignment; tags are strings that
        // act both as the cell's identity and as the value sent to the activity. The labeled break
        // ends both loops at the first match, and children that are not TableRows or cells that
        // are not ImageViews are skipped.
        int rc = table_text_aline.getChildCount();
        loop:
        for (int i = 0; i < rc; i++) {
            View row = table_text_aline.getChildAt(i);
            if (row instanceof TableRow) {
                TableRow tableRow = (TableRow) row;
                int cn = tableRow.getChildCount();
                for (int j = 0; j < cn; j++) {
                    View cell = tableRow.getChildAt(j);
                    if (cell instanceof ImageView) {
                        ImageView imageView = (ImageView) cell;
                        String userAlign = mode == 0 ? Utils.txtAlign : SharedDiary.txtAlign;
                        if (imageView.getTag().toString().equals(userAlign)) {
                            imageView.setSelected(true);
                            break loop;
                        }
                    }
                }
            }
        }

        //테이블 레이아웃 내에 이미지 뷰를 찾아서 클릭 이벤트 작용
        for (int i = 0; i < rc; i++) {
            View row = table_text_aline.getChildAt(i);
            if (row instanceof TableRow) {
                TableRow tableRow = (TableRow) row;
                int cn = tableRow.getChildCount();
                for (int j = 0; j < cn; j++) {
                    View cell = tableRow.getChildAt(j);
                    if (cell instanceof ImageView) {
                        ImageView imageView = (ImageView) cell;
                        // Every cell gets a listener that clears the selected state of all image
                        // cells in all rows and then selects the clicked one, so exactly one
                        // alignment shows as chosen across the whole table.
                        imageView.setOnClickListener(v -> {
                            //이전의 선택된것을 해제한다.
                            for (int i1 = 0; i1 < table_text_aline.getChildCount(); i1++) {
                                View otherRow = table_text_aline.getChildAt(i1);
                                if (otherRow instanceof TableRow) {
                                    TableRow otherTableRow = (TableRow) otherRow;
                                    int otherCellCount = otherTableRow.getChildCount();
                                    for (int j1 = 0; j1 < otherCellCount; j1++) {
                                        View otherCell = otherTableRow.getChildAt(j1);
                                        if (otherCell instanceof ImageView) {
                                            ImageView otherImage = (ImageView) otherCell;
                                            if (otherImage.isSelected()) otherImage.setSelected(false);
                                        }
                                    }
                                }
                            }
                            ImageView clicked = (ImageView) v;
                            clicked.setSelected(true);

                            // The mode's static alignment field is updated before the activity is
                            // told, so both hold the same value; a mode other than 0 or 1 only
                            // changes the highlight.
                            switch (mode) {
                                case 0:
                                    Utils.txtAlign = clicked.getTag().toString();
                                    ((POPdiary) c).SetNoteTextAline(Utils.txtAlign);
                                    break;
                                case 1:
                                    SharedDiary.txtAlign = clicked.getTag().toString();
                                    ((SharedDiary) c).SetNoteTextAline(SharedDiary.txtAlign);
                                    break;
                            }
                        });
                    }
                }
            }
        }

    }

    /**
     * Builds the text colour page. Its keep switch follows the same rule as the alignment one, and
     * its arrows lead to pages 0 and 2.
     */
    private void BottomPagerTxtColor(View pagerView) {

        Switch keepTxtColor_switch = pagerView.findViewById(R.id.keepTxtColor_switch);
        if (mode == 0 && ((POPdiary) c).mDiary == null) {
            keepTxtColor_switch.setChecked(Utils.pref.getBoolean("keepUserTxtColor", false));
            keepTxtColor_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                keepTxtColor_switch.setChecked(isChecked);
                Utils.savePrefs("keepUserTxtColor", isChecked);
            });
        } else {
            pagerView.findViewById(R.id.keepTxtColor_switch_layout).setVisibility(View.GONE);
        }

        pagerView.findViewById(R.id.btn_left).setOnClickListener(v -> bottomPager.setCurrentItem(0));

        pagerView.findViewById(R.id.btn_right).setOnClickListener(v -> bottomPager.setCurrentItem(2));

        TableLayout table_text_color = pagerView.findViewById(R.id.table_text_color);

        //이전에 선택한것을 찾아 준다.
        int rc = table_text_color.getChildCount();

        // Preselects the cell whose tag equals the current text colour, or a cell tagged "bgmatch"
        // if the row-then-column scan reaches that one first, and records in isbgmatch which of
        // the two was picked.
        loop:
        for (int i = 0; i < rc; i++) {
            View row = table_text_color.getChildAt(i);
            if (row instanceof TableRow) {
                TableRow tableRow = (TableRow) row;
                int cn = tableRow.getChildCount();
                for (int j = 0; j < cn; j++) {
                    View cell = tableRow.getChildAt(j);
                    if (cell instanceof ImageView) {
                        ImageView imageView = (ImageView) cell;
                        String userTxtColor = mode == 0 ? Utils.txtColor : SharedDiary.txtColor;
                        if (imageView.getTag().toString().equals(userTxtColor)) {
                            imageView.setSelected(true);
                            isbgmatch = false;
                            break loop;
                        } else if (imageView.getTag().toString().equals("bgmatch")) {
                            imageView.setSelected(true);
                            isbgmatch = true;
                            break loop;
                        }
                    }
                }
            }
        }

        //테이블 레이아웃 내에 이미지 뷰를 찾아서 클릭 이벤트 작용
        for (int i = 0; i < rc; i++) {
            View row = table_text_color.getChildAt(i);
            if (row instanceof TableRow) {
                TableRow tableRow = (TableRow) row;
                int cn = tableRow.getChildCount();
                for (int j = 0; j < cn; j++) {
                    View cell = tableRow.getChildAt(j);
                    if (cell instanceof ImageView) {
                        ImageView imageView = (ImageView) cell;
                        // Same single-selection handling as the alignment table: clear every
                        // selected image cell, then select the clicked one.
                        imageView.setOnClickListener(v -> {
                            //이전의 선택된것을 해제한다.
                            for (int i1 = 0; i1 < table_text_color.getChildCount(); i1++) {
                                View otherRow = table_text_color.getChildAt(i1);
                                if (otherRow instanceof TableRow) {
                                    TableRow otherTableRow = (TableRow) otherRow;
                                    int otherCellCount = otherTableRow.getChildCount();
                                    for (int j1 = 0; j1 < otherCellCount; j1++) {
                                        View otherCell = otherTableRow.getChildAt(j1);
                                        if (otherCell instanceof ImageView) {
                                            ImageView otherImage = (ImageView) otherCell;
                                            if (otherImage.isSelected()) otherImage.setSelected(false);
                                        }
                                    }
                                }
                            }
                            ImageView clicked = (ImageView) v;
                            clicked.setSelected(true);

                            switch (mode) {
                                case 0:
                                    // The "bgmatch" cell has no colour of its own: it copies the
                                    // current background colour into the text colour and sets
                                    // isbgmatch, so later background picks keep the two equal.
                                    if (clicked.getTag().toString().equals("bgmatch")) {
                                        Utils.txtColor = Utils.bgColor;
                                        isbgmatch = true;
                                    } else {
                                        Utils.txtColor = clicked.getTag().toString();
                                        isbgmatch = false;
                                    }
                                    ((POPdiary) c).SetTextColor(Utils.txtColor);
                                    break;
                                case 1:
                                    if (clicked.getTag().toString().equals("bgmatch")) {
                                        SharedDiary.txtColor = SharedDiary.bgColor;
                                        isbgmatch = true;
                                    } else {
                                        SharedDiary.txtColor = clicked.getTag().toString();
                                        isbgmatch = false;
                                    }
                                    ((SharedDiary) c).SetTextColor(SharedDiary.txtColor);
                                    break;
                            }
                        });
                    }
                }
            }
        }

    }

    /**
     * Builds the background colour page, the last of the three, so it only wires a left arrow back
     * to page 1.
     */
    private void BottomPagerBgColor(View pagerView) {

        Switch keepBgColor_switch = pagerView.findViewById(R.id.keepBgColor_switch);
        pagerView.findViewById(R.id.button_left).setOnClickListener(v -> bottomPager.setCurrentItem(1));
        // Same visibility rule as the other keep switches; the flag saved here tells
        // saveUserTextBgAttr whether to keep the background as userBgColor.
        if (mode == 0 && ((POPdiary) c).mDiary == null) {
            keepBgColor_switch.setChecked(Utils.pref.getBoolean("keepUserBgColor", false));
            keepBgColor_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                keepBgColor_switch.setChecked(isChecked);
                Utils.savePrefs("keepUserBgColor", isChecked);
            });
        } else {
            pagerView.findViewById(R.id.keepBgColor_switch_layout).setVisibility(View.GONE);
        }

        TableLayout table_bg_color = pagerView.findViewById(R.id.table_bg_color);

        //이전에 선택한것을 찾아 준다.
        int rc = table_bg_color.getChildCount();

        loop:
        for (int i = 0; i < rc; i++) {
            View row = table_bg_color.getChildAt(i);
            if (row instanceof TableRow) {
                TableRow tableRow = (TableRow) row;
                int cn = tableRow.getChildCount();
                for (int j = 0; j < cn; j++) {
                    View cell = tableRow.getChildAt(j);
                    if (cell instanceof ImageView) {
                        ImageView imageView = (ImageView) cell;
                        // Preselects the cell whose tag equals the mode's current background
                        // colour, stopping at the first match.
                        String userBgColor = mode == 0 ? Utils.bgColor : SharedDiary.bgColor;
                        if (imageView.getTag().toString().equals(userBgColor)) {
                            imageView.setSelected(true);
                            break loop;
                        }
                    }
                }
            }
        }

        //테이블 레이아웃 내에 이미지 뷰를 찾아서 클릭 이벤트 작용
        for (int i = 0; i < rc; i++) {
            View row = table_bg_color.getChildAt(i);
            if (row instanceof TableRow) {
                TableRow tableRow = (TableRow) row;
                int cn = tableRow.getChildCount();
                for (int j = 0; j < cn; j++) {
                    View cell = tableRow.getChildAt(j);
                    if (cell instanceof ImageView) {
                        ImageView imageView = (ImageView) cell;
                        // Single-selection handling as in the other tables, then the chosen tag
                        // becomes the mode's background colour.
                        imageView.setOnClickListener(v -> {
                            //이전의 선택된것을 해제한다.
                            for (int i1 = 0; i1 < table_bg_color.getChildCount(); i1++) {
                                View otherRow = table_bg_color.getChildAt(i1);
                                if (otherRow instanceof TableRow) {
                                    TableRow otherTableRow = (TableRow) otherRow;
                                    int otherCellCount = otherTableRow.getChildCount();
                                    for (int j1 = 0; j1 < otherCellCount; j1++) {
                                        View otherCell = otherTableRow.getChildAt(j1);
                                        if (otherCell instanceof ImageView) {
                                            ImageView otherImage = (ImageView) otherCell;
                                            if (otherImage.isSelected()) otherImage.setSelected(false);
                                        }
                                    }
                                }
                            }
                            ImageView clicked = (ImageView) v;
                            clicked.setSelected(true);

                            switch (mode) {
                                case 0:
                                	// Mode 0 here calls the static POPdiary.POPActivity instead of
                                	// c, so that field must hold the live POPdiary; mode 1
                                	// likewise relies on SharedDiary.SharedActivity.
                                	Utils.bgColor = clicked.getTag().toString();
                                    ((POPdiary) POPdiary.POPActivity).SetBgColor(Utils.bgColor);
                                	//상태바 색조절
                                	((POPdiary) POPdiary.POPActivity).StatusBarColor(Utils.bgColor);
                                    //텍스트 컬러 한몸일시 글자색 변경
                                    if (isbgmatch) {
                                        // While text is in bgmatch state, the new background is
                                        // copied into the text colour as well. For example, after
                                        // picking bgmatch and then background X, both the text and
                                        // the background become X.
                                        Utils.txtColor = Utils.bgColor;
                                        ((POPdiary) POPdiary.POPActivity).SetTextColor(Utils.txtColor);
                                    }
                                    break;
                                case 1:
                                    SharedDiary.bgColor = clicked.getTag().toString();
                                    ((SharedDiary) SharedDiary.SharedActivity).SetBgColor(SharedDiary.bgColor);
                                    //상태바 색조절
                                    ((SharedDiary) SharedDiary.SharedActivity).StatusBarColor(SharedDiary.bgColor);
                                    //텍스트 컬러 한몸일시 글자색 변경
                                    if (isbgmatch) {
                                        SharedDiary.txtColor = SharedDiary.bgColor;
                                        ((SharedDiary) SharedDiary.SharedActivity).SetTextColor(SharedDiary.txtColor);
                                    }
                                    break;
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Joins the two strings with a blank line between them, colours the detail indigo from its
     * start to the end, and puts a centred caution icon over the detail's first character. For
     * example, title "AB" and detail "CD" give "AB\n\nCD": start is 4, the colour covers 4 to 6
     * and the icon covers 4 to 5.
     */
    private SpannableString getTextSpannable() {
        String title = c.getString(R.string.diary_43);
        String detail = c.getString(R.string.diary_44);
        String message = title + "\n\n" + detail;

        SpannableString spannableString = new SpannableString(message);

        int start = message.indexOf(detail);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.indigo_01)), start, spannableString.length(), 0);
        spannableString.setSpan(new CenteredImageSpan(c, R.drawable.ic_caution), start, start + 1, 0);

        return spannableString;
    }

    //각각 체크된 설정을 프리퍼런스에 저장한다.
    public void saveUserTextBgAttr() {
        // Each keep flag is checked on its own, and only flagged values are copied from the Utils
        // fields into the user* keys; SharedDiary's static colours and alignment are never saved
        // here.
        if (Utils.pref.getBoolean("keepUserAlign", false)) {
            Utils.savePrefs("userAlign", Utils.txtAlign);
        }
        if (Utils.pref.getBoolean("keepUserTxtColor", false)) {
            Utils.savePrefs("userTxtColor", Utils.txtColor);
        }
        if (Utils.pref.getBoolean("keepUserBgColor", false)) {
            Utils.savePrefs("userBgColor", Utils.bgColor);
        }
    }

    /**
     * Writes only values that differ from those read when the dialog was made. For example, opened
     * at 16, dragged to 20 and back to 16, nothing is saved. In mode 0 any saved change also sets
     * the activity's isChangeFsizeLspacing flag.
     */
    public void saveFsizeLspacing() {
        // Font size is compared as an exact int; line spacing is compared as a float with !=, so
        // any difference in the stored float counts as a change.
        if (oldFontSize != sFontSize) {
            Utils.savePrefs("fontSize", sFontSize);
            if (mode == 0) {
                ((POPdiary) c).isChangeFsizeLspacing = true;
            }
        }
        if (oldLineSpacing != sLineSpacing) {
            Utils.savePrefs("lineSpacing", sLineSpacing);
            if (mode == 0) {
                ((POPdiary) c).isChangeFsizeLspacing = true;
            }
        }
    }

    /**
     * Serves the three pages and follows page changes. A page is built fresh each time the
     * ViewPager instantiates it, which attaches its listeners again and repeats the preselection
     * scan.
     */
    private class BottomPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        private LayoutInflater mInflater;

        public BottomPagerAdapter(Context c) {
            super();
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public int getCount() {
            // Fixed at three pages: text, text colour and background colour.
            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View pagerView = null;

            switch (position) {
                case 0:
                    // Inflated with a null parent and added to the container afterwards, so the
                    // root's layout params are not resolved against the container during
                    // inflation.
                    pagerView = mInflater.inflate(R.layout.bottom_pager_text, null);
                    BottomPagerText(pagerView);
                    break;
                case 1:
                    pagerView = mInflater.inflate(R.layout.bottom_pager_txtcolor, null);
                    BottomPagerTxtColor(pagerView);
                    break;
                case 2:
                    pagerView = mInflater.inflate(R.layout.bottom_pager_bgcolor, null);
                    BottomPagerBgColor(pagerView);
                    break;
            }

            // Runs only on the first page built when the dialog opened on page 0, setting
            // currentPosition to 0 without waiting for a selection event.
            if (is0pos) {
                currentPosition = 0;
                is0pos = false;
            }

            container.addView(pagerView, 0);

            return pagerView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view is all the cleanup done; a page scrolled back in is inflated and
            // wired again by instantiateItem.
            container.removeView((View) object);
        }

        //***************** 뷰페이저 이벤트 처리 *************************************
        private int currentPosition;
        /**
         * Set when a drag starts and then overwritten by onPageScrolled on every scroll callback.
         */
        private int previousPosition;

        /**
         * The current item is saved only when a drag starts.
         */
        @Override
        public void onPageScrollStateChanged(int state) {
            // 페이지가 전환될때, 전환되기 전의 페이지를 미리 저장한다.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) previousPosition = bottomPager.getCurrentItem();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the index of the leftmost page on screen, so during a swipe from page 1
            // toward page 2 this stays at 1, and it stays at 0 while swiping from page 1 back
            // toward page 0.
            if (previousPosition != position) previousPosition = position;
        }

        @Override
        public void onPageSelected(int position) {
            // Records the page the pager has settled on.
            currentPosition = position;
        }

        /**
         * Returns the last selected page, or 0 if no page has been selected yet.
         */
        public int currentPosition() {
            return currentPosition;
        }
    }
}
