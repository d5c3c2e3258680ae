/*
 * Shows a transparent, full-width popup listing the entries of a calendar day. On creation it
 * inflates its layout and finds the date, lunar-date, list and empty-state views. It passes them
 * to the owning POPdiary activity, which fills them. A tap on the container or the close button
 * dismisses the popup. The new button asks the activity to start a new diary and then dismisses.
 */
package com.galnovan.calendar;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galnovan.popdiary.POPdiary;
import com.galnovan.popdiary.R;

public class CalendarPopupWindow extends Dialog {
    Context context;

    /**
     * The context must be a POPdiary activity, because onCreate and the new-diary button cast it
     * and any other context throws ClassCastException.
     */
    public CalendarPopupWindow(@NonNull Context context) {
        super(context, R.style.TransparentDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_popup_view);
        // Edits the window's existing attribute object in place to stretch the width and set the
        // enter and exit animation.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.windowAnimations = R.style.CustomDialogAnimation;

        TextView cal_date = findViewById(R.id.calendar_popup_date);
        TextView cal_lunar_date = findViewById(R.id.calendar_popup_lunar);
        ListView listView = findViewById(R.id.calendar_popup_list);
        LinearLayout empty_view = findViewById(R.id.calendar_popup_empty);
        RelativeLayout parent = findViewById(R.id.calendar_popup_container);
        ImageView popup_close = findViewById(R.id.calendar_btn_close);
        ImageView popup_new = findViewById(R.id.calendar_btn_new);

        ((POPdiary)context).SetCalendarPopupList(cal_date, cal_lunar_date, listView, empty_view);
        // A tap on the outer container closes the popup, the same as the close button.
        parent.setOnClickListener(view -> {
            dismiss();
        });

        popup_close.setOnClickListener(view -> {
            dismiss();
        });

        popup_new.setOnClickListener(view -> {
            ((POPdiary)context).CalendarNewDiary();
            dismiss();
        });

    }
}
