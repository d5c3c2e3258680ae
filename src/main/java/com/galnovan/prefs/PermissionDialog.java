/*
 * Shows a permission notice whose icons and texts are chosen by the integer mode passed at
 * construction, and records whether the user closed it with its done button. A caller creates it
 * with a mode, shows it, and reads isDone after it is dismissed. isDone is true only after the
 * done button; any other way of closing the dialog leaves it false.
 */
package com.galnovan.prefs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovan.popdiary.R;

public class PermissionDialog extends Dialog {

    /**
     * Starts false and is never reset, so once the done button has been used, the same instance
     * keeps reporting true.
     */
    private boolean isDone;
    private int mode;

    public PermissionDialog(Context context, int mode) {
        super(context, R.style.MaterialDialog);
        this.mode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_dialog);

        ImageView storage = findViewById(R.id.permission_storage);
        ImageView contacts = findViewById(R.id.permission_contacts);
        TextView title = findViewById(R.id.permission_title);
        TextView content = findViewById(R.id.permission_content);
        TextView done = findViewById(R.id.permission_done);

        done.setOnClickListener(doneClickListener);

        // Modes 0, 1, 3 and 6 show only the storage icon under the permission_03 title. Mode 4
        // shows only the contacts icon under permission_05, and modes 2 and 5 show both icons
        // under permission_01. Each mode has its own body text, and any other value leaves the
        // layout's defaults untouched.
        switch (mode) {
            case 0:
                storage.setVisibility(View.VISIBLE);
                contacts.setVisibility(View.GONE);
                title.setText(R.string.permission_03);
                content.setText(R.string.permission_13);
                break;
            case 4:
                storage.setVisibility(View.GONE);
                contacts.setVisibility(View.VISIBLE);
                title.setText(R.string.permission_05);
                content.setText(R.string.permission_16);
                break;
            case 1:
                storage.setVisibility(View.VISIBLE);
                contacts.setVisibility(View.GONE);
                title.setText(R.string.permission_03);
                content.setText(R.string.permission_12);
                break;
            case 3:
                storage.setVisibility(View.VISIBLE);
                contacts.setVisibility(View.GONE);
                title.setText(R.string.permission_03);
                content.setText(R.string.permission_15);
                break;
            case 2:
                storage.setVisibility(View.VISIBLE);
                contacts.setVisibility(View.VISIBLE);
                title.setText(R.string.permission_01);
                content.setText(R.string.permission_14);
                break;
            case 6:
                storage.setVisibility(View.VISIBLE);
                contacts.setVisibility(View.GONE);
                title.setText(R.string.permission_03);
                content.setText(R.string.permission_19);
                break;
            case 5:
                storage.setVisibility(View.VISIBLE);
                contacts.setVisibility(View.VISIBLE);
                title.setText(R.string.permission_01);
                content.setText(R.string.permission_11);
                break;
        }
    }

    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The flag is set before dismiss so that a dismiss listener already sees true.
            isDone = true;
            dismiss();
        }
    };

    public boolean isDone() {
        return isDone;
    }
}
