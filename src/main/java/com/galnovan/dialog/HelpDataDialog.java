/*
 * Help dialog whose title, picture and numbered rows are chosen by the type passed to the
 * constructor. onCreate wires the close button and then switches on type. Type 303 fills six
 * icon-and-text rows and reveals rows five and six. It also shows a copy button that puts a help
 * string on the clipboard and shows a toast. Type 301 fills only the first four rows, and any
 * other type keeps the layout's default content. setHelpIcon and setHelpText share one rule: -1 in
 * the fifth or sixth slot leaves that row untouched.
 */
package com.galnovan.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galnovan.popdiary.R;
import com.galnovan.utils.Utils;

public class HelpDataDialog extends Dialog {
    /**
     * Chooses the help page that onCreate shows. Only 303 and 301 have content, and other values
     * show the bare layout.
     */
    private int type;
    private Activity activity;


    public HelpDataDialog(@NonNull Activity activity,int type) {
        super(activity, R.style.MaterialTranslucent);
        this.activity = activity;
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_data_dialog);
        // The window animation is set after setContentView, on the window this dialog already
        // owns.
        getWindow().setWindowAnimations(R.style.DialogAnimationPhotoFadeIn);


        ImageView helpClose =  findViewById(R.id.help_close);
        helpClose.setOnClickListener(v -> {
            dismiss();
        });

        TextView helpTitle = findViewById(R.id.help_title);
        ImageView helpImage = findViewById(R.id.help_image);

        switch (type){
            case 303:
                helpTitle.setText(R.string.setting_239);
                helpImage.setImageResource(R.drawable.help_data_diary_02);
                setHelpIcon(R.drawable.ic_dot_purple, R.drawable.ic_number_1, R.drawable.ic_number_2,R.drawable.ic_number_3, R.drawable.ic_number_4, R.drawable.ic_dot_purple);
                setHelpText(R.string.help_44,R.string.help_45,R.string.help_46,R.string.help_47,R.string.help_51,R.string.help_52);
                // Rows five and six are made visible only here, because this type fills them. Type
                // 301 leaves their visibility as the layout defines it.
                findViewById(R.id.help_layout_05).setVisibility(View.VISIBLE);
                findViewById(R.id.help_layout_06).setVisibility(View.VISIBLE);
                TextView helpCopy = findViewById(R.id.copyText);
                helpCopy.setVisibility(View.VISIBLE);
                helpCopy.setOnClickListener(v -> {
                    // Copies a fixed help string resource, not the text on screen.
                    clickCopy(activity.getString(R.string.help_53));
                });
                break;
            case 301:
                helpTitle.setText(R.string.setting_237);
                helpImage.setImageResource(R.drawable.help_data_diary_03);
                // The -1 entries skip rows five and six, matching the -1 checks in setHelpIcon and
                // setHelpText.
                setHelpIcon(R.drawable.ic_dot_purple, R.drawable.ic_dot_purple, R.drawable.ic_number_1, R.drawable.ic_number_2, -1,-1);
                setHelpText(R.string.help_35,R.string.help_36,R.string.help_37,R.string.help_38,-1,-1);
                break;
        }

    }
    /**
     * The first four values must be valid drawable ids. Only icon5 and icon6 may be -1, and each
     * -1 skips its row.
     */
    private void setHelpIcon(int icon1, int icon2, int icon3, int icon4, int icon5, int icon6)
    {
        ImageView icon01 = findViewById(R.id.help_icon_01);
        ImageView icon02 = findViewById(R.id.help_icon_02);
        ImageView icon03 = findViewById(R.id.help_icon_03);
        ImageView icon04 = findViewById(R.id.help_icon_04);

        icon01.setImageResource(icon1);
        icon02.setImageResource(icon2);
        icon03.setImageResource(icon3);
        icon04.setImageResource(icon4);

        if(icon5 != -1) {
            ImageView icon05 = findViewById(R.id.help_icon_05);
            icon05.setImageResource(icon5);
        }
        if(icon6 != -1) {
            ImageView icon06 = findViewById(R.id.help_icon_06);
            icon06.setImageResource(icon6);
        }
    }
    /**
     * Resources.getString throws for an id of -1, which is why the two optional slots are checked
     * before lookup.
     */
    private void setHelpText(int text1, int text2, int text3, int text4, int text5, int text6)
    {
        TextView help01 = findViewById(R.id.help_text_01);
        TextView help02 = findViewById(R.id.help_text_02);
        TextView help03 = findViewById(R.id.help_text_03);
        TextView help04 = findViewById(R.id.help_text_04);

        help01.setText(activity.getString(text1));
        help02.setText(activity.getString(text2));
        help03.setText(activity.getString(text3));
        help04.setText(activity.getString(text4));

        if(text5 != -1) {
            TextView help05 = findViewById(R.id.help_text_05);
            help05.setText(activity.getString(text5));
        }
        if(text6 != -1) {
            TextView help06 = findViewById(R.id.help_text_06);
            help06.setText(activity.getString(text6));
        }
    }


    /**
     * Puts the text on the system clipboard under the label "text". It then confirms with a toast.
     */
    private void clickCopy(String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clip);
        Utils.showToast(activity, activity.getString(R.string.comment_18));
    }
}
