/*
 * Generic confirm dialog with an optional title, a message and up to two buttons. The constructors
 * only store text and listeners; onCreate binds the views, fills them and wires the buttons. The
 * title and icon are hidden when the title is null or empty. The left button is hidden whenever no
 * left listener is set, even if left text was given.
 */
package com.galnovan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovan.popdiary.R;

public class CustomDialog extends Dialog {

    private View.OnClickListener mLeftClickListener;
    private View.OnClickListener mRightClickListener;

    private String mTitle;
    private String mContent;
    private String mLeftButtonText;
    private String mRightButtonText;

    private ImageView mIcon;
    private TextView mTitleView;
    private TextView mContentView;
    /**
     * Public so callers can change the buttons after the dialog is created; both are null until
     * onCreate has run.
     */
    public TextView mLeftButton;
    public TextView mRightButton;

    /**
     * Leaves every text and listener null, so the title and icon are hidden, the left button is
     * hidden and the right button only dismisses.
     */
    public CustomDialog(Context context) {
        super(context, R.style.Dialog);
    }

    /**
     * The title is set to empty, so the title and icon are hidden.
     */
    public CustomDialog(Context context, String mContent, String mRightButtonText) {
        super(context, R.style.Dialog);
        this.mTitle = "";
        this.mContent = mContent;
        this.mRightButtonText = mRightButtonText;
    }

    public CustomDialog(Context context, String mTitle, String mContent, String mRightButtonText) {
        super(context, R.style.Dialog);
        this.mTitle = mTitle;
        this.mContent = mContent;
        this.mRightButtonText = mRightButtonText;
    }

    public CustomDialog(Context context, String mTitle, String mContent, String mRightButtonText, View.OnClickListener mRightClickListener) {
        super(context, R.style.Dialog);
        this.mTitle = mTitle;
        this.mContent = mContent;
        this.mRightButtonText = mRightButtonText;
        this.mRightClickListener = mRightClickListener;
    }

    /**
     * No listeners are passed here, so the left button stays hidden despite its text and the right
     * button only dismisses.
     */
    public CustomDialog(Context context, String mTitle, String mContent, String mLeftButtonText, String mRightButtonText) {
        super(context, R.style.Dialog);
        this.mTitle = mTitle;
        this.mContent = mContent;
        this.mLeftButtonText = mLeftButtonText;
        this.mRightButtonText = mRightButtonText;
    }

    public CustomDialog(Context context, String mTitle, String mContent, View.OnClickListener mLeftClickListener, View.OnClickListener mRightClickListener) {
        super(context, R.style.Dialog);
        this.mTitle = mTitle;
        this.mContent = mContent;
        this.mLeftClickListener = mLeftClickListener;
        this.mRightClickListener = mRightClickListener;
    }

    public CustomDialog(Context context, String mTitle, String mContent, String mLeftButtonText, String mRightButtonText,
                        View.OnClickListener mLeftClickListener, View.OnClickListener mRightClickListener) {
        super(context, R.style.Dialog);
        this.mTitle = mTitle;
        this.mContent = mContent;
        this.mLeftButtonText = mLeftButtonText;
        this.mRightButtonText = mRightButtonText;
        this.mLeftClickListener = mLeftClickListener;
        this.mRightClickListener = mRightClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog);

        // Must run first, because the setters below and the visibility checks use the view fields
        // it assigns.
        setLayout();
        setTitle(mTitle);
        setContent(mContent);
        setLeftButtonText(mLeftButtonText);
        setRightButtonText(mRightButtonText);
        setClickListener(mLeftClickListener, mRightClickListener);

        if(TextUtils.isEmpty(mTitle)) {
            mIcon.setVisibility(View.GONE);
            mTitleView.setVisibility(View.GONE);
        }

        if (mLeftClickListener == null) {
            mLeftButton.setVisibility(View.GONE);
        }
    }

    private void setTitle(String title) {
        mTitleView.setText(title);
    }

    private void setContent(String content) {
        mContentView.setText(content);
    }

    private void setLeftButtonText(String text) {
        mLeftButton.setText(text);
    }

    private void setRightButtonText(String text) {
        mRightButton.setText(text);
    }

    /**
     * Handles four cases. With both listeners, each is used as given. With only a left listener,
     * the right button gets a dismiss action. With only a right listener, the left button is left
     * unwired and is hidden anyway. With neither, the right button dismisses. A right listener
     * that is given replaces dismissal, so it must close the dialog itself if that is wanted.
     */
    private void setClickListener(View.OnClickListener leftListener, View.OnClickListener rightListener) {
        if (leftListener != null && rightListener != null) {
            mLeftButton.setOnClickListener(leftListener);
            mRightButton.setOnClickListener(rightListener);
        } else if (leftListener != null){
            mLeftButton.setOnClickListener(leftListener);
            mRightButton.setOnClickListener(v -> dismiss());
        } else if (rightListener != null) {
            mRightButton.setOnClickListener(rightListener);
        } else {
            mRightButton.setOnClickListener(v -> dismiss());
        }
    }

    /**
     * Only stores the listener. The field is read in onCreate, so this has effect only when called
     * before the dialog is first shown.
     */
    public void setLeftClickListener(View.OnClickListener mLeftClickListener) {
        this.mLeftClickListener = mLeftClickListener;
    }

    private void setLayout() {
        mIcon = findViewById(R.id.dia_icon);
        mTitleView = findViewById(R.id.dia_title);
        mContentView = findViewById(R.id.dia_content);
        mLeftButton = findViewById(R.id.negative);
        mRightButton = findViewById(R.id.positive);
    }
}
