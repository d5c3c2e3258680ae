/*
 * Shows a help dialog whose layout and content are chosen by an integer type code given at
 * construction. onCreate picks the manual layout for 202 and the image-and-text layout for any
 * other code, binds the views that layout holds, and then calls initHelpData to fill in the title
 * and content for codes 201 and 202. Text goes through numberSpannableString, which splits a
 * string resource on ':' and draws a numbered icon in place of the first character of each part.
 * Views must be bound before initHelpData runs, because it writes to the fields without checking
 * them.
 */
package com.galnovan.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galnovan.popdiary.R;
import com.galnovan.utils.ThemeUtils;

public class HelpDialog extends Dialog {
    private Activity activity;

    private ImageView image_01;
    private ImageView image_02;
    private ImageView image_03;
    private ImageView image_04;
    private ImageView image_05;
    private ImageView image_06;
    private TextView text_01;
    private TextView text_02;
    private TextView text_03;
    private TextView text_04;
    private TextView text_05;
    private TextView text_06;
    private TextView title;

    private int type;

    public HelpDialog(Activity activity, int type) {
        super(activity, R.style.MaterialTranslucent);
        this.activity = activity;
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.darkThemeNavigationBarColor(this);
        super.onCreate(savedInstanceState);

        // Code 202 loads the manual layout, which only needs two text views. Every other code
        // loads the image-and-text layout.
        setContentView(type != 202 ?
                R.layout.help_dialog : R.layout.help_manual_dialog);
        getWindow().setWindowAnimations(R.style.DialogAnimationPhotoFadeIn);

        findViewById(R.id.help_close).setOnClickListener(v -> dismiss());

        title = findViewById(R.id.help_title);

        // Only the views that the chosen layout holds are bound. For 202, the image fields and
        // texts 03 to 06 stay null, so initHelpData must not touch them for that code.
        if (type != 202) {
            image_01 = findViewById(R.id.help_image_01);
            image_02 = findViewById(R.id.help_image_02);
            image_03 = findViewById(R.id.help_image_03);
            image_04 = findViewById(R.id.help_image_04);
            image_05 = findViewById(R.id.help_image_05);
            image_06 = findViewById(R.id.help_image_06);

            text_01 = findViewById(R.id.help_text_01);
            text_02 = findViewById(R.id.help_text_02);
            text_03 = findViewById(R.id.help_text_03);
            text_04 = findViewById(R.id.help_text_04);
            text_05 = findViewById(R.id.help_text_05);
            text_06 = findViewById(R.id.help_text_06);
        } else {
            text_01 = findViewById(R.id.help_text_01);
            text_02 = findViewById(R.id.help_text_02);
        }

        initHelpData();
    }

    private void initHelpData() {
        // Codes other than 201 and 202 leave the title and content as the layout defines them. For
        // 201, only image_01, image_02 and text_02 are made visible, and image_01 has no text.
        switch (type) {
            case 201:
                title.setText(R.string.setting_01);
                image_01.setImageResource(R.drawable.help_login_1);
                image_01.setVisibility(View.VISIBLE);
                setImageText(image_02, R.drawable.help_login_2, text_02, R.string.help_29);
                break;
            case 202:
                title.setText(R.string.setting_046);
                setSpanText(text_01, R.string.help_58);
                setSpanText(text_02, R.string.help_59);
                break;
        }
    }

    // Splits the text on ':' and prefixes each part with a numbered icon
    private SpannableStringBuilder numberSpannableString(String str) {
        // Icons are chosen by each part's index in the split, so the input must split into at most
        // eight parts.
        int[] resourceArray = {
                R.drawable.ic_number_1,
                R.drawable.ic_number_2,
                R.drawable.ic_number_3,
                R.drawable.ic_number_4,
                R.drawable.ic_number_5,
                R.drawable.ic_number_6,
                R.drawable.ic_number_7,
                R.drawable.ic_number_8
        };
        // For example, "a:b" gives parts drawn with icons 1 and 2. In "a::b" the empty middle part
        // is skipped but still uses its index, so "b" gets icon 3.
        String[] words = str.split(":");
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        for (int i = 0; i < words.length; i++) {
            if (!TextUtils.isEmpty(words[i])) {
                SpannableString span = new SpannableString(words[i]);
                Drawable drawable = ContextCompat.getDrawable(activity, resourceArray[i]);
                // An ImageSpan draws its drawable within the drawable's bounds, so the bounds are
                // set to its intrinsic size first.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                // The span covers the part's first character, so that character is drawn as the
                // icon instead of as text.
                span.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                // Every kept part, including the last one, is followed by a blank line.
                stringBuilder.append(span).append("\n\n");
            }
        }
        return stringBuilder;
    }

    private void setImageText(ImageView imgView, int resId, TextView txtView, int txtId) {
        imgView.setImageResource(resId);
        // Spaces become non-breaking spaces so the TextView does not break lines at them.
        txtView.setText(numberSpannableString(activity.getString(txtId).replace(" ", "\u00A0")));
        imgView.setVisibility(View.VISIBLE);
        txtView.setVisibility(View.VISIBLE);
    }

    private void setSpanText(TextView txtView, int txtId) {
        txtView.setText(numberSpannableString(activity.getString(txtId).replace(" ", "\u00A0")));
        txtView.setVisibility(View.VISIBLE);
    }

}
