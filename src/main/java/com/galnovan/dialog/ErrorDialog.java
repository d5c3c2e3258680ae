/*
 * Single-button alert dialog with a caution icon, a fixed title and a two-paragraph message.
 * onCreate hides the left button and its divider so only the right button remains, and that button
 * dismisses the dialog. contentSpannableText joins two string resources with a blank line between
 * them. It styles the second paragraph bold, in the primary_Dpurple color.
 */
package com.galnovan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galnovan.popdiary.R;

public class ErrorDialog extends Dialog {
    /**
     * Set by the constructor and used by onCreate and contentSpannableText to resolve strings and
     * colors.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog);

        ImageView icon =  findViewById(R.id.dia_icon);
        TextView title =  findViewById(R.id.dia_title);
        TextView content =   findViewById(R.id.dia_content);
        TextView btn = findViewById(R.id.dia_btn_right);
        findViewById(R.id.dia_btn_line).setVisibility(View.GONE);
        findViewById(R.id.dia_btn_left).setVisibility(View.GONE);

        icon.setBackgroundResource(R.drawable.ic_caution2);
        title.setText(context.getString(R.string.backup_72));
        content.setText(contentSpannableText());
            // The single-button background replaces the right button's usual look, since no left
            // button sits beside it.
            btn.setBackgroundResource(R.drawable.dialog_btn_single_s);
            btn.setText(context.getString(R.string.dialog_03));

        btn.setOnClickListener(v -> {
            dismiss();
        });
    }

    public ErrorDialog(Context context) {
        super(context, R.style.MaterialDialog);
        this.context = context;
    }

    public SpannableString contentSpannableText(){
        String text01 = context.getString(R.string.backup_73);
        String text02 = context.getString(R.string.backup_74);
        String text = text01 + "\n\n" + text02;
        SpannableString ss = new SpannableString(text);
        // Both spans run from where text02 first appears to the end. For example, if text01 has 10
        // characters, text02 starts at index 12, after the two newlines.
        int boldStart = text.indexOf(text02);
        // Flag 0 applies no special span-expansion flags, because the text is not edited
        // afterwards.
        ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), boldStart, ss.length(), 0);
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context,R.color.primary_Dpurple)), boldStart,  ss.length(), 0);
        return ss;
    }
}
