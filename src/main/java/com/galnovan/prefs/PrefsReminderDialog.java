/*
 * Shows a dialog for editing a reminder's title, content and icon, filled from stored preferences
 * and written back by saveAlarmData. onCreate loads the saved text into the two fields and then
 * calls initReminderIcon. That method highlights the saved icon and gives every icon in the table
 * a click handler, so one icon is selected at a time and its tag is kept in selectedIcon.
 * saveAlarmData reads the fields and selectedIcon, so it must run after onCreate. It commits only
 * when something changed and records that in a flag that callers read through isUpdateAlarm.
 */
package com.galnovan.prefs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.galnovan.popdiary.R;
import com.galnovan.utils.Utils;

public class PrefsReminderDialog extends Dialog {
    private TableLayout table;
    private EditText title, content;
    /**
     * Tag of the currently highlighted icon; it changes only in memory until saveAlarmData stores
     * it.
     */
    private String selectedIcon;
    /**
     * Padding in pixels from the 8dp dimension, reapplied whenever an icon's background changes.
     */
    private int padding;
    private Context context;
    /**
     * Stays false until saveAlarmData commits a change, and nothing here sets it back to false.
     */
    private boolean isUpdateAlarm;

    public PrefsReminderDialog(Context context) {
        super(context, R.style.MaterialStatusbar);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.prefs_reminder_dialog);
        getWindow().setWindowAnimations(R.style.DialogAnimationSlideUp);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        table = findViewById(R.id.alarm_table);
        title = findViewById(R.id.alarm_title);
        content = findViewById(R.id.alarm_content);
        ImageView back_btn = findViewById(R.id.alarm_back);
        back_btn.setOnClickListener(alarmListener);
        String alarmTitle = Utils.pref.getString("reminder_title", context.getString(R.string.setting_74));
        String alarmContent = Utils.pref.getString("reminder_content", "");
        title.setText(alarmTitle);
        content.setText(alarmContent);
        // Must be read before initReminderIcon, which applies this padding to the highlighted
        // icon.
        padding = (int) content.getResources().getDimension(R.dimen.dimen_8);
        initReminderIcon();
    }

    private void initReminderIcon() {
        // With nothing stored, the icon tagged ic_reminder_01 is the one marked.
        selectedIcon = Utils.pref.getString("reminder_icon", "ic_reminder_01");
        int count = table.getChildCount();
        // Stop scanning all rows once the saved icon has been marked
        outer:
        for(int i = 0; i < count; i++) {
            View row = table.getChildAt(i);
            if(row instanceof TableRow) {
                TableRow tableRow = (TableRow) row;
                int cnt = tableRow.getChildCount();
                for(int j = 0; j < cnt; j++) {
                    View view = tableRow.getChildAt(j);
                    if(view instanceof ImageView) {
                        ImageView imageView = (ImageView) view;
                        // Icons are matched by their view tag, which is the same string stored
                        // under reminder_icon.
                        String tag = imageView.getTag().toString();
                        if(tag.equals(selectedIcon)) {
                            imageView.setSelected(true);
                            imageView.setBackgroundResource(R.drawable.circle_cred_n);
                            // Padding is set again after the background, because setting a
                            // background drawable may replace the view's padding.
                            imageView.setPadding(padding, padding, padding, padding);
                            break outer;
                        }
                    }
                }
            }
        }

        int row = table.getChildCount();
        for(int i = 0; i < row; i++) {
            View view = table.getChildAt(i);
            if(view instanceof TableRow) {
                TableRow tableRow = (TableRow) view;
                int col = tableRow.getChildCount();
                for(int j = 0; j < col; j++) {
                    View imageView = tableRow.getChildAt(j);
                    // Each handler clears the highlight from every selected icon in all rows and
                    // then highlights the clicked one, so exactly one icon ends up selected.
                    if(imageView instanceof ImageView) imageView.setOnClickListener(v -> {
                        int r = table.getChildCount();
                        for(int k = 0; k < r; k++) {
                            View child = table.getChildAt(k);
                            if(child instanceof TableRow) {
                                TableRow tr = (TableRow) child;
                                int c = tr.getChildCount();
                                for(int m = 0; m < c; m++) {
                                    View temp = tr.getChildAt(m);
                                    if(temp instanceof ImageView) {
                                        ImageView iv = (ImageView) temp;
                                        if(iv.isSelected()) {
                                            iv.setSelected(false);
                                            iv.setBackgroundResource(R.drawable.circle_grey_05);
                                            iv.setPadding(padding, padding, padding, padding);
                                        }
                                    }
                                }
                            }
                        }
                        ImageView ivr = (ImageView) v;
                        ivr.setSelected(true);
                        ivr.setBackgroundResource(R.drawable.circle_cred_n);
                        ivr.setPadding(padding, padding, padding, padding);

                        // Only the in-memory choice changes here; closing the dialog without
                        // calling saveAlarmData leaves the stored icon as it was.
                        selectedIcon = ivr.getTag().toString();
                    });
                }
            }
        }
    }

    /**
     * Only the back button uses this listener, and it just dismisses the dialog without saving.
     */
    private View.OnClickListener alarmListener = v -> {
        switch (v.getId()) {
            case R.id.alarm_back:
                dismiss();
                break;
        }
    };

    public void saveAlarmData() {
        String alarmTitle = title.getText().toString().trim();
        String alarmContent = content.getText().toString().trim();
        // A blank title falls back to the default string, so a stored title is never empty. For
        // example, "   " trims to "" and becomes the default.
        if(TextUtils.isEmpty(alarmTitle)) {
            alarmTitle = context.getString(R.string.setting_74);
        }
        boolean sameTitle = alarmTitle.equals(Utils.pref.getString("reminder_title", context.getString(R.string.setting_74)));
        boolean sameContent = alarmContent.equals(Utils.pref.getString("reminder_content", ""));
        boolean sameIcon = selectedIcon.equals(Utils.pref.getString("reminder_icon", "ic_reminder_01"));
        // If all three values match what is stored, nothing is written and the update flag keeps
        // its value.
        if(sameTitle && sameContent && sameIcon) return;
        Utils.edit.putString("reminder_title", alarmTitle);
        Utils.edit.putString("reminder_content", alarmContent);
        Utils.edit.putString("reminder_icon", selectedIcon);
        // commit writes the values synchronously, so they are stored before the flag is raised.
        Utils.edit.commit();
        isUpdateAlarm = true;
    }

    /**
     * Reports whether saveAlarmData has written new values since the dialog was constructed.
     */
    public boolean isUpdateAlarm() {
        return isUpdateAlarm;
    }

}
