package com.galnovan.lib.errorview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Empty-state view of a list (ListView.setEmptyView): the message is the layout's text.
 */
public class ErrorView extends AppCompatTextView {

    public ErrorView(Context context) {
        super(context);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
