/*
 * Lets the user pick a year and a month. The month grid is made of TextView cells inside
 * LinearLayout rows under one container. The constructor takes a 1-based month: it stores it
 * 0-based in selectedMonth and keeps the 1-based text in mMonth to find the cell to highlight at
 * start. Cell clicks, the current-month button and the year arrows update the public selectedYear
 * and selectedMonth, which the caller's button listeners can read. The current choice is held as
 * the cell view's selected state, so each handler clears the old cell before marking the new one.
 */
package com.galnovan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galnovan.popdiary.R;
import com.galnovan.utils.ThemeUtils;

import java.util.Calendar;

public class MonthPicker extends Dialog {
    private Context context;
    /**
     * These fields are public so the caller's listeners can read the result. selectedMonth is
     * 0-based, and selectedYear has no bounds.
     */
    public int selectedYear, selectedMonth;
    private int pickertype;
    private View.OnClickListener mpLeftClickListener, mpRightClickListener;

    private TextView tv_picker_year;
    private String mMonth;
    private LinearLayout root;

    public MonthPicker(Context context, int year, int month, View.OnClickListener mpLeftClickListener,
                       View.OnClickListener mpRightClickListener, int pickertype) {
        super(context, R.style.Dialog);
        this.context = context;
        this.selectedYear = year;
        // For example, month 3 stores selectedMonth 2 and mMonth "3".
        this.selectedMonth = month - 1;
        this.mpLeftClickListener = mpLeftClickListener;
        this.mpRightClickListener = mpRightClickListener;
        this.pickertype = pickertype;
        this.mMonth = String.valueOf(month);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.picker_month);
        tv_picker_year = findViewById(R.id.tv_picker_year);
        ImageView btn_picker_this = findViewById(R.id.btn_picker_this);
        ImageView btn_picker_left = findViewById(R.id.btn_picker_left);
        ImageView btn_picker_right = findViewById(R.id.btn_picker_right);
        TextView btn_positive = findViewById(R.id.positive);
        TextView btn_negative = findViewById(R.id.negative);

        // The positive button runs the right listener and the negative button runs the left one.
        // This class attaches nothing else to them.
        btn_positive.setOnClickListener(mpRightClickListener);
        btn_negative.setOnClickListener(mpLeftClickListener);
        btn_positive.setText(context.getString(R.string.dialog_02));
        btn_negative.setText(context.getString(R.string.dialog_01));

        tv_picker_year.setText(String.valueOf(selectedYear));

        initAttrs(btn_picker_this, btn_picker_left, btn_picker_right);
    }

    private void initAttrs(ImageView btn_picker_this, ImageView btn_picker_left, ImageView btn_picker_right) {
        root = findViewById(R.id.month_picker_content);
        // Highlight the initially selected month
        loop:for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (!(v instanceof LinearLayout))
                continue;
            for (int k = 0; k < ((LinearLayout) v).getChildCount(); k++) {
                View tv = ((LinearLayout) v).getChildAt(k);
                if (!(tv instanceof TextView))
                    continue;
                // Cells are matched by their displayed text, so they must show plain month
                // numbers. The labeled break stops both loops at the first match, and if no cell
                // matches, none starts out selected.
                if (((TextView) tv).getText().toString().equals(mMonth)) {
                    tv.setSelected(true);
                    ThemeUtils.SelectedCircleColor(context, (TextView) tv);
                    ((TextView) tv).setTextColor(ContextCompat.getColor(context, R.color.white_black));
                    break loop;
                }
            }
        }

        // Every TextView cell in the rows gets the same handler. Container children that are not
        // LinearLayouts, and row children that are not TextViews, are skipped.
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (!(v instanceof LinearLayout))
                continue;
            for (int k = 0; k < ((LinearLayout) v).getChildCount(); k++) {
                View tv = ((LinearLayout) v).getChildAt(k);
                if (!(tv instanceof TextView))
                    continue;

                tv.setOnClickListener(clicked -> {
                    // Every selected cell is reset to the plain circle background and dark text
                    // before the clicked cell is marked, so at most one cell stays selected.
                    for (int i1 = 0; i1 < root.getChildCount(); i1++) {
                        View row = root.getChildAt(i1);
                        if (!(row instanceof LinearLayout))
                            continue;
                        for (int k1 = 0; k1 < ((LinearLayout) row).getChildCount(); k1++) {
                            View cell = ((LinearLayout) row).getChildAt(k1);
                            if (!(cell instanceof TextView))
                                continue;
                            if (cell.isSelected()) {
                                cell.setSelected(false);
                                cell.setBackgroundResource(R.drawable.circle_btn_s);
                                ((TextView) cell).setTextColor(ContextCompat.getColor(context, R.color.black_01));
                            }
                        }
                    }
                    clicked.setSelected(true);
                    ThemeUtils.SelectedCircleColor(context, (TextView) clicked);
                    ((TextView) clicked).setTextColor(ContextCompat.getColor(context, R.color.white_black));
                    // The clicked cell's text is parsed back to a number, so cell "12" gives
                    // selectedMonth 11. Cell text must be an integer.
                    selectedMonth = Integer.parseInt(((TextView) clicked).getText().toString()) - 1;
                });
            }
        }

        // Jumps to today's year and month. The field mMonth still keeps the initial month.
        btn_picker_this.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            int this_year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is 0-based, so one is added to match the cell text. For a July date,
            // MONTH is 6 and cell "7" is matched.
            int this_month = calendar.get(Calendar.MONTH) + 1;
            tv_picker_year.setText(String.valueOf(this_year));
            selectedYear = this_year;

            String thisMonthText = String.valueOf(this_month);
            // A single pass selects the matching cell and clears any other selected cell, so the
            // old selection never survives next to the new one.
            for (int i = 0; i < root.getChildCount(); i++) {
                View row = root.getChildAt(i);
                if (!(row instanceof LinearLayout))
                    continue;
                for (int k = 0; k < ((LinearLayout) row).getChildCount(); k++) {
                    View cell = ((LinearLayout) row).getChildAt(k);
                    if (!(cell instanceof TextView))
                        continue;
                    if (((TextView) cell).getText().toString().equals(thisMonthText)) {
                        cell.setSelected(true);
                        ThemeUtils.SelectedCircleColor(context, (TextView) cell);
                        ((TextView) cell).setTextColor(ContextCompat.getColor(context, R.color.white_black));
                        selectedMonth = Integer.parseInt(((TextView) cell).getText().toString()) - 1;
                    } else {
                        if (cell.isSelected()) {
                            cell.setSelected(false);
                            cell.setBackgroundResource(R.drawable.circle_btn_s);
                            ((TextView) cell).setTextColor(ContextCompat.getColor(context, R.color.black_01));
                        }
                    }
                }
            }
        });

        // Arrows change the year by one and long presses change it by ten, and the shown year is
        // refreshed each time. The selected month stays the same.
        btn_picker_left.setOnClickListener(v -> tv_picker_year.setText(String.valueOf(--selectedYear)));
        btn_picker_right.setOnClickListener(v -> tv_picker_year.setText(String.valueOf(++selectedYear)));
        btn_picker_left.setOnLongClickListener(v -> {
            tv_picker_year.setText(String.valueOf(selectedYear -= 10));
            // Returning true consumes the long press, so a click does not fire after it and the
            // year is not changed again.
            return true;
        });

        btn_picker_right.setOnLongClickListener(v -> {
            tv_picker_year.setText(String.valueOf(selectedYear += 10));
            return true;
        });

    }
}
