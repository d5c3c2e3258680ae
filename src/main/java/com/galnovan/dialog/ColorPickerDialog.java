/*
 * Color picker that pushes each color change straight into three views owned by the caller: a hex
 * label, a panel tinted with SRC_IN and a cover tinted with SRC_OVER. It also updates its own
 * title and preview. The caller passes the start color, and after dismiss getSColor reads the
 * picker's current color. A tap on the outer container or on the close icon dismisses the dialog.
 */
package com.galnovan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovan.lib.colorpickerview.ColorPickerView;
import com.galnovan.popdiary.R;
import com.galnovan.utils.Utils;

public class ColorPickerDialog extends Dialog implements ColorPickerView.OnColorChangedListener, View.OnClickListener {
    private ColorPickerView colorPicker;
    private ImageView preview;

    private TextView title;
    private Context context;
    private int sColor;

    private TextView p_hex;
    private ImageView p_panel;
    private ImageView p_cover;

    public ColorPickerDialog(Context context, int color, TextView p_hex, ImageView p_panel, ImageView p_cover) {
        super(context, R.style.MaterialTranslucent);
        this.context = context;
        sColor = color;

        this.p_hex = p_hex;
        this.p_panel = p_panel;
        this.p_cover = p_cover;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bottom_colorpicker);
        getWindow().getAttributes().windowAnimations = R.style.BgColorDialogAnimation;

        colorPicker = findViewById(R.id.colorPickerView);
        preview = findViewById(R.id.bottom_preview);
        title = findViewById(R.id.bottom_title);

        setColorPickerLayout();
        initPicker();

        RelativeLayout bottom_container = findViewById(R.id.bottom_container);
        ImageView bottom_close = findViewById(R.id.bottom_close);
        bottom_container.setOnClickListener(this);
        bottom_close.setOnClickListener(this);
    }

    /**
     * Sizes the picker from the screen: the width is Utils.SCREEN_WIDTH less Utils.dp2px(48), and
     * the height is that width less Utils.dp2px(8), centered horizontally.
     */
    private void setColorPickerLayout() {
        int width = Utils.SCREEN_WIDTH -Utils.dp2px(48);
        int height = width -Utils.dp2px(18 -10);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        colorPicker.setLayoutParams(layoutParams);
    }

    /**
     * The listener is registered before setColor, so any change the picker reports for the start
     * color already reaches onColorChanged.
     */
    private void initPicker() {
        colorPicker.setOnColorChangedListener(this);
        colorPicker.setColor(sColor, true);
    }

    @Override
    public void onColorChanged(int color) {
        title.setText(getHex(color));
        preview.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        p_hex.setText(getHex(color));
        p_panel.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        p_cover.setColorFilter(color, PorterDuff.Mode.SRC_OVER);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bottom_container:
            case R.id.bottom_close:
                dismiss();
                break;
        }
    }

    /**
     * Returns the picker's live color, not the start value sColor, so it reflects the last change
     * even when the dialog is simply closed.
     */
    public int getSColor() {
        return colorPicker.getColor();
    }

    /**
     * Eight hex digits keep the alpha, e.g. opaque red 0xFFFF0000 becomes "#FFFF0000".
     */
    private String getHex(int color) {
        return "#" + String.format("%08X", color);
    }
}
