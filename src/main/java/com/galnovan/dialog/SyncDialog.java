/*
 * Shows a titled message dialog for Drive sync in one of two layouts chosen by code, either an
 * upload/restore choice or an error report with a single close button. Both layouts come from
 * sync_dialog, and onCreate wires or hides the views depending on the code. The caller supplies
 * the listeners and, in choice mode, reads the picked option through getSync after the user
 * confirms.
 */
package com.galnovan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galnovan.popdiary.R;

/**
 * Drive sync dialog. Code 1 is the account-change choice: upload this device's data (getSync() 1)
 * or restore from Drive (2), confirmed with the ok listener. Any other code is an error report
 * (41 duplicate folders, 400–404 Drive errors) with one button, and shows the code.
 */
public class SyncDialog extends Dialog {

    private final int code;
    private final String title;
    private final String message;
    private final View.OnClickListener dismissListener;
    private final View.OnClickListener okListener;

    /**
     * Stays null until onCreate has run (that is, until the dialog is first shown), which getSync
     * checks before reading the checked button.
     */
    private RadioGroup radioGroup;

    public SyncDialog(Context context, int code, String title, String message, View.OnClickListener dismissListener) {
        this(context, code, title, message, dismissListener, null);
    }

    public SyncDialog(Context context, int code, String title, String message, View.OnClickListener dismissListener, View.OnClickListener okListener) {
        super(context, R.style.Dialog);
        this.code = code;
        this.title = title;
        this.message = message;
        this.dismissListener = dismissListener;
        this.okListener = okListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_dialog);

        TextView titleView = findViewById(R.id.sync_dialog_title);
        TextView messageView = findViewById(R.id.sync_dialog_message);
        TextView codeView = findViewById(R.id.sync_dialog_code);
        TextView cancel = findViewById(R.id.sync_dialog_cancel);
        TextView ok = findViewById(R.id.sync_dialog_ok);
        radioGroup = findViewById(R.id.sync_dialog_choice);

        titleView.setText(title);
        messageView.setText(message);
        // Without a dismiss listener, cancel only closes the dialog.
        cancel.setOnClickListener(dismissListener != null ? dismissListener : v -> dismiss());

        // Only code 1 keeps the radio choice and the ok button; every other code hides both and
        // turns cancel into the close button.
        if (code == 1) {
            codeView.setVisibility(View.GONE);
            // A supplied ok listener replaces the default dismiss, so it must call dismiss itself
            // if the dialog should close after the choice is read.
            ok.setOnClickListener(okListener != null ? okListener : v -> dismiss());
        } else {
            // The code is shown only in error mode, formatted into the syncdlg_code string.
            codeView.setText(getContext().getString(R.string.syncdlg_code, code));
            radioGroup.setVisibility(View.GONE);
            ok.setVisibility(View.GONE);
            cancel.setText(getContext().getString(R.string.syncdlg_close));
        }
    }

    /**
     * 1 = upload this device's data, 2 = restore from Drive, 0 = nothing chosen.
     */
    public int getSync() {
        // Before the first show there are no views, so nothing can have been chosen.
        if (radioGroup == null)
            return 0;
        int checked = radioGroup.getCheckedRadioButtonId();
        if (checked == R.id.sync_dialog_upload)
            return 1;
        if (checked == R.id.sync_dialog_restore)
            return 2;
        return 0;
    }
}
