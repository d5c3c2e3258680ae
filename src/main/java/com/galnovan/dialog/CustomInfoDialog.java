/*
 * Information dialog with an optional title, styled or plain message text, and a single button
 * that dismisses it.
 */
package com.galnovan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.galnovan.popdiary.R;

public class CustomInfoDialog extends Dialog {
    private SpannableString mContent;

    private String mTitle;
    private Context context;

    /**
     * With no title, mTitle stays null and the title view is hidden.
     */
    public CustomInfoDialog(Context context, SpannableString mContent) {
        super(context, R.style.Dialog);
        this.mContent = mContent;
    }

    public CustomInfoDialog(Context context, String mTitle, String content) {
        super(context, R.style.Dialog);
        this.mTitle = mTitle;
        // Plain text is wrapped as a SpannableString so all constructors share one field; null
        // stays null.
        this.mContent = content != null ? new SpannableString(content) : null;
    }

    public CustomInfoDialog(Context context, String mTitle, SpannableString mContent) {
        super(context, R.style.Dialog);
        this.mTitle = mTitle;
        this.mContent = mContent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom_info);
        TextView mTitleView = findViewById(R.id.dialog_title);
        TextView mContentView = findViewById(R.id.dialog_content);
        // A null or empty title hides the title view instead of leaving a blank line.
        if(TextUtils.isEmpty(mTitle)) {
            mTitleView.setVisibility(View.GONE);
        } else {
            mTitleView.setText(mTitle);
        }
        mContentView.setText(mContent);
        findViewById(R.id.positive).setOnClickListener(v -> {
            dismiss();
        });
    }
}
