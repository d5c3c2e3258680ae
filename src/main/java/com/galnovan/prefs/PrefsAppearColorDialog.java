/*
 * Presents a table of color swatches as a single-choice picker seeded with a stored key. The key
 * chooses between a day and a dark layout and marks the swatch whose view tag equals it. Tapping a
 * swatch clears every selection and records that swatch's tag. Only the positive button sets isOK,
 * so callers read getSelectedColor from their dismiss listener only when isOK() is true.
 */
package com.galnovan.prefs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galnovan.popdiary.R;

public class PrefsAppearColorDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private TableLayout root;
    private String selectedColor;
    /**
     * Stays false unless the positive button is pressed; any other dismissal leaves it false.
     */
    private boolean isOK;

    public PrefsAppearColorDialog(Context context, String selectedColor) {
        super(context, R.style.MaterialDialog);
        this.context = context;
        this.selectedColor = selectedColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys starting with "color", such as "color_theme_01", load the day palette. Any other
        // key, such as "night_cyan_202", loads the dark palette.
        if (selectedColor.startsWith("color")) {
        	setContentView(R.layout.prefs_appear_color_dialog);
        } else {
        	setContentView(R.layout.prefs_appear_dark_color_dialog);
        }
        // Both layouts must supply the two button ids and dia_color_content, which are used right
        // after inflation.
        initDialogButton();
        initColorTable();
    }

    /**
     * Only TableRow children and their ImageView cells are visited; other views are skipped. Each
     * ImageView needs a tag, because getTag().toString() is called on it. If no tag equals the
     * key, no swatch starts selected.
     */
    private void initColorTable() {
        root = findViewById(R.id.dia_color_content);

        int i, j;
        int count = root.getChildCount();
        // mark the currently selected color and stop at the first match
        search:
        for (i = 0; i < count; ++i) {
            View view = root.getChildAt(i);
            if (view instanceof TableRow) {
                TableRow tableRow = (TableRow) view;
                int cellCount = tableRow.getChildCount();
                for (j = 0; j < cellCount; ++j) {
                    View cell = tableRow.getChildAt(j);
                    if (cell instanceof ImageView) {

                        ImageView imageView = (ImageView) cell;

                        if (imageView.getTag().toString().equals(selectedColor)) {
                            imageView.setSelected(true);
                            break search;
                        }
                    }
                }
            }
        }

        // The second pass gives each swatch a click listener. Each listener rescans every row and
        // clears all selections first, so at most one swatch stays selected.
        count = root.getChildCount();
        for (i = 0; i < count; ++i) {
            View view = root.getChildAt(i);
            if (view instanceof TableRow) {
                TableRow tableRow = (TableRow) view;
                int cellCount = tableRow.getChildCount();
                for (j = 0; j < cellCount; ++j) {
                    View cell = tableRow.getChildAt(j);
                    if (cell instanceof ImageView) {
                        ImageView imageView = (ImageView) cell;
                        imageView.setOnClickListener(v -> {
                            int rowCount = root.getChildCount();
                            for (int k = 0; k < rowCount; ++k) {
                                View row = root.getChildAt(k);
                                if (row instanceof TableRow) {
                                    TableRow otherRow = (TableRow) row;
                                    int otherCount = otherRow.getChildCount();
                                    for (int m = 0; m < otherCount; ++m) {
                                        View other = otherRow.getChildAt(m);
                                        if (other instanceof ImageView) {
                                            ImageView otherSwatch = (ImageView) other;
                                            if (otherSwatch.isSelected()) otherSwatch.setSelected(false);
                                        }
                                    }
                                }
                            }

                            imageView.setSelected(true);
                            // selectedColor changes on tap even if the user later cancels, which
                            // is why callers must check isOK().
                            selectedColor = ((ImageView) v).getTag().toString();
                        });
                    }
                }
            }
        }
    }

    private void initDialogButton() {
        TextView positive = findViewById(R.id.dialog_positive);
        TextView negative = findViewById(R.id.dialog_negative);
        positive.setText(context.getString(R.string.dialog_02));
        negative.setText(context.getString(R.string.dialog_01));
        positive.setOnClickListener(this);
        negative.setOnClickListener(this);
    }

    /**
     * Both buttons dismiss the dialog. The positive one sets isOK first, so the flag is already
     * true when the caller's dismiss listener runs.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_positive:
                isOK = true;
                dismiss();
                break;
            case R.id.dialog_negative:
                dismiss();
                break;
        }
    }

    public String getSelectedColor() {
        return selectedColor;
    }

    public boolean isOK() {
        return isOK;
    }
}
