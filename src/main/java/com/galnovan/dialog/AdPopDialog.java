/*
 * Promotional dialog. Tapping the image or its text dismisses the dialog and opens another app's
 * store listing. A checkbox row toggles and saves a boolean preference, and the positive view just
 * closes the dialog.
 */
package com.galnovan.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovan.popdiary.R;
import com.galnovan.utils.Utils;

public class AdPopDialog extends Dialog {

    private Context context;

    public AdPopDialog(Context context) {
        super(context, R.style.Dialog);
        this.context = context;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_dialog_pop);

        ImageView adLink = findViewById(R.id.ad_imageView);
        adLink.setOnClickListener(v -> {
            dismiss();
            goAppPage();
        });

        View adLinkText = findViewById(R.id.ad_text_layout);
        adLinkText.setOnClickListener(v -> {
            dismiss();
            goAppPage();
        });

        CheckBox checkBox = findViewById(R.id.checkbox);
        // The whole row toggles the box. The new checked state is written to "adPOP2" right away,
        // so it persists even if the dialog is then closed another way.
        findViewById(R.id.checkbox_layout).setOnClickListener(view -> {
            checkBox.setChecked(!checkBox.isChecked());
            Utils.savePrefs("adPOP2", checkBox.isChecked());
        });

        // The dismiss button is the view with id positive.
        TextView positive = findViewById(R.id.positive);
        positive.setOnClickListener(v -> {
            dismiss();
        });

    }

    /**
     * Tries the market scheme first. An ActivityNotFoundException means no app handles it, so the
     * web listing opens instead.
     */
    public void goAppPage() {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.enex9.reviewz")));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.enex9.reviewz")));
        }
    }
}
