/*
 * Supplies a centred default message when the layout gives it no text of its own.
 */
package com.galnovan.lib.errorview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.galnovan.popdiary.R;

/**
 * Empty-state view of a backup list (ListView.setEmptyView): the layout's text, or "no backups".
 */
public class ErrorView extends AppCompatTextView {

    public ErrorView(Context context) {
        this(context, null);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Gravity is changed only together with the default text; text set in the layout keeps the
        // layout's own gravity.
        if (TextUtils.isEmpty(getText())) {
            setText(R.string.error_view_empty);
            setGravity(Gravity.CENTER);
        }
    }
}
