/*
 * Lets the user pick a text color with a picker, a six-digit hex field or a table of recent
 * colors, with a sample preview. The type selects the recent list: 1 uses the "recent_hexColor"
 * preference and any other value uses "url_recentColor". Each list is one string of "#RRGGBB"
 * entries joined by "―", newest first. The hex field and the picker update each other through
 * afterTextChanged and onColorChanged, with fromHex breaking the loop. On the positive button the
 * chosen color is stored at the head of the list and isOK becomes true; callers read isOK,
 * getColor and getRecentColor after dismiss.
 */
package com.galnovan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galnovan.helper.SoftKeyboardDetector;
import com.galnovan.lib.colorpickerview.ColorPickerView;
import com.galnovan.popdiary.R;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;

import java.util.regex.Pattern;

public class FontColorDialog extends Dialog
        implements ColorPickerView.OnColorChangedListener, View.OnClickListener, View.OnTouchListener, TextWatcher {
    private ImageView preview;
    private ColorPickerView colorPicker;
    private TextView text;
    private TextView colorHex;
    /**
     * Stays false unless the positive button was pressed, so a cancelled dialog reports no choice.
     */
    private boolean isOK;
    private Context context;
    private TableLayout colorTable;
    /**
     * Holds an alpha-free "#RRGGBB" string, set only by the positive button and null otherwise.
     */
    private String sHexColor;
    private int type;

    public FontColorDialog(Context context, int type) {
        super(context, R.style.Dialog);
        this.context = context;
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);

        setContentView(R.layout.dialog_font_color);

        preview = findViewById(R.id.txtColor_preview);
        text = findViewById(R.id.txtColor_text);
        colorHex = findViewById(R.id.txtColor_hex);
        colorPicker = findViewById(R.id.colorPickerView);
        colorTable = findViewById(R.id.txtColor_table);

        setColorPickerLayout();

        // The first entry is the newest color and becomes the start color. A missing preference
        // yields a one-entry list holding the default.
        String[] prefColor;
        if(type == 1) {
            prefColor = Utils.pref.getString("recent_hexColor", "#0EC8CF").split("―");
        } else {
            prefColor = Utils.pref.getString("url_recentColor", "#FF9100").split("―");
        }

        // The picker listener is registered last, inside initCustomColor. So the start color is
        // shown by initPicker's direct view updates, not by a callback.
        initRecentColor(prefColor);
        initPicker(prefColor[0]);
        initCustomColor();
        setupSoftKeyboardDetector();

        TextView negative = findViewById(R.id.negative);
        TextView positive = findViewById(R.id.positive);

        negative.setText(context.getString(R.string.dialog_01));
        positive.setText(context.getString(R.string.dialog_03));

        negative.setOnClickListener(this);
        positive.setOnClickListener(this);
    }

    /**
     * Fixed size: the width is Utils.dp2px(312) less Utils.dp2px(32), and the height is that width
     * less Utils.dp2px(46).
     */
    private void setColorPickerLayout() {
        int width = Utils.dp2px(312) -Utils.dp2px(32);
        int height = width -Utils.dp2px(18 +28);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        colorPicker.setLayoutParams(layoutParams);
    }

    /**
     * Expects a "#"-prefixed string that Color.parseColor accepts; Color.parseColor throws
     * IllegalArgumentException otherwise. It updates the preview, sample text and hex field
     * itself, so it works even before the picker listener is set. Recent-cell taps reuse it.
     */
    private void initPicker(String sColor) {
        preview.setColorFilter(Color.parseColor(sColor), PorterDuff.Mode.SRC_IN);
        text.setTextColor(Color.parseColor(sColor));

        // The hex field shows the digits without "#", e.g. "#0EC8CF" becomes "0EC8CF".
        colorHex.setText(getHexSubString(sColor));
        colorHex.setTextColor(ContextCompat.getColor(context, ThemeUtils.getPrimaryColor(context)));

        colorPicker.setColor(Color.parseColor(sColor), true);

        ((TextView) findViewById(R.id.txtColor_x)).setTextColor(ContextCompat.getColor(context, ThemeUtils.getPrimaryColor(context)));
    }

    private void setupSoftKeyboardDetector() {
        SoftKeyboardDetector softKeyboardDetector = new SoftKeyboardDetector(context);
        addContentView(softKeyboardDetector, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        softKeyboardDetector.setOnShownKeyboard(() -> { });
        softKeyboardDetector.setOnHiddenKeyboard(() -> { });
    }

    private Pattern hexPattern;

    /**
     * The filters run in array order: at most six characters, then upper case, then hex digits
     * only. An insertion containing any other character is dropped by returning "", and the field
     * is emptied. Returning null keeps the text as the earlier filters left it. Deletions pass,
     * because an empty source matches the pattern.
     */
    private void initCustomColor() {
        hexPattern = Pattern.compile("^[0-9a-fA-F]*$");
        InputFilter[] filters = new InputFilter[3];
        filters[0] = new InputFilter.LengthFilter(6);
        filters[1] = new InputFilter.AllCaps();
        filters[2] = (source, start, end, dest, dstart, dend) -> {
            if (!hexPattern.matcher(source).matches()) {
                colorHex.setText("");
                return "";
            }
            return null;
        };

        colorHex.setFilters(filters);
        colorHex.addTextChangedListener(this);

        colorHex.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                InputMethodManager inputMgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.showSoftInput(colorHex, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // Stops parent views from intercepting the drag, so the picker keeps the gesture;
        // returning false still lets the picker handle the event.
        colorPicker.setOnTouchListener((v, event) -> {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        });

        colorPicker.setOnColorChangedListener(this);
    }

    /**
     * Set in afterTextChanged just before it moves the picker, so the following onColorChanged
     * does not rewrite the hex field the user is typing in. onColorChanged clears it again at its
     * end.
     */
    private boolean fromHex;

    @Override
    public void onColorChanged(int color) {
        preview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        text.setTextColor(color);

        // For a change that came from the picker, it writes the new hex and, if the field had
        // focus, hides the keyboard and drops focus so typing and dragging do not compete.
        if (!fromHex) {
            colorHex.setText(getHexString(color));

            if (colorHex.hasFocus()) {
                InputMethodManager inputMgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.hideSoftInputFromWindow(colorHex.getWindowToken(), 0);
                colorHex.clearFocus();
            }

        }
        fromHex = false;
    }

    /**
     * Reads the picker's current color including alpha, unlike getRecentColor, which has none.
     */
    public int getColor() {
        return colorPicker.getColor();
    }

    /**
     * Masks off alpha, e.g. 0x800EC8CF becomes "#0EC8CF"; this is the form that gets stored.
     */
    private String getHex(int color) {
        return "#" + String.format("%06X", (0xFFFFFF & color));
    }

    private String getHexString(int color) {
        return String.format("%06X", (0xFFFFFF & color));
    }

    private String getHexSubString(String hex) {
        return hex.substring(1);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    /**
     * Acts only while the field has focus, so text set by code while the field is unfocused does
     * not feed back into the picker. An equal color is skipped to avoid a redundant update.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (colorHex.isFocused()) {
            int color = parseColorString(s.toString());

            if (color != colorPicker.getColor()) {
                fromHex = true;
                colorPicker.setColor(color, true);
            }
        }
    }

    /**
     * Turns the field's digits into an opaque color according to their length, and ignores a
     * leading "#". For example, "0EC8" gives R=0, G=0x0E, B=0xC8, and "0EC8CF" splits into RR, GG
     * and BB. An empty string gives black and more than eight digits give white. The hex-only
     * filter keeps the field's text to digits Integer.parseInt can read.
     */
    private int parseColorString(String sColor) throws NumberFormatException {
        if (sColor.startsWith("#")) {
            sColor = sColor.substring(1);
        }

        int A, R, G, B;

        if (sColor.length() == 0) {
            A = 0xFF;
            R = G = B = 0x00;
        } else if (sColor.length() <= 2) {
            int color = Integer.parseInt(sColor, 16);

            A = 0xFF;
            R = G = 0x00;
            B = color;
        } else if (sColor.length() == 3) {
            A = 0xFF;
            R = Integer.parseInt(sColor.substring(0, 1), 16);
            G = Integer.parseInt(sColor.substring(1, 2), 16);
            B = Integer.parseInt(sColor.substring(2, 3), 16);
        } else if (sColor.length() == 4) {
            A = 0xFF;
            R = 0x00;
            G = Integer.parseInt(sColor.substring(0, 2), 16);
            B = Integer.parseInt(sColor.substring(2, 4), 16);
        } else if (sColor.length() == 5) {
            A = 0xFF;
            R = Integer.parseInt(sColor.substring(0, 1), 16);
            G = Integer.parseInt(sColor.substring(1, 3), 16);
            B = Integer.parseInt(sColor.substring(3, 5), 16);
        } else if (sColor.length() == 6) {
            A = 0xFF;
            R = Integer.parseInt(sColor.substring(0, 2), 16);
            G = Integer.parseInt(sColor.substring(2, 4), 16);
            B = Integer.parseInt(sColor.substring(4, 6), 16);
        } else if (sColor.length() == 7) {
            A = Integer.parseInt(sColor.substring(0, 1), 16);
            R = Integer.parseInt(sColor.substring(1, 3), 16);
            G = Integer.parseInt(sColor.substring(3, 5), 16);
            B = Integer.parseInt(sColor.substring(5, 7), 16);
        } else if (sColor.length() == 8) {
            A = Integer.parseInt(sColor.substring(0, 2), 16);
            R = Integer.parseInt(sColor.substring(2, 4), 16);
            G = Integer.parseInt(sColor.substring(4, 6), 16);
            B = Integer.parseInt(sColor.substring(6, 8), 16);
        } else {
            A = 0xFF;
            R = G = B = 0xFF;
        }

        return Color.argb(A, R, G, B);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view != colorHex && colorHex.hasFocus()) {

            colorHex.clearFocus();

            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(colorHex.getWindowToken(), 0);
            colorHex.clearFocus();

            return true;
        }
        return false;
    }

    /**
     * Fills the ImageView cells of all TableRows in order with the saved colors. Each filled cell
     * is tinted, tagged with its color string, and calls initPicker when tapped. Cells past the
     * end of the list get an empty tag, so taps and setPrefRecentColor ignore them. Entries beyond
     * the number of cells are not shown.
     */
    private void initRecentColor(String[] recentColor) {
        int childCount = colorTable.getChildCount();

        // Counts over the whole table, so each row goes on where the row before it stopped.
        int iCheckColor = 0;

        for (int i = 0 ; i < childCount ; i++) {
            View view = colorTable.getChildAt(i);

            if (view instanceof TableRow) {
                TableRow row = (TableRow) view;

                int cellCount = row.getChildCount();

                for (int j = 0 ; j < cellCount ; j++) {
                    View cellView = row.getChildAt(j);

                    if (cellView instanceof ImageView) {
                        ImageView image = (ImageView) cellView;

                        if(iCheckColor < recentColor.length){
                            image.setColorFilter(Color.parseColor(recentColor[iCheckColor]), PorterDuff.Mode.SRC_IN);
                            image.setTag(recentColor[iCheckColor]);
                            image.setOnClickListener(v -> {
                                String tag = ((ImageView) v).getTag().toString();
                                if (!TextUtils.isEmpty(tag)) {
                                    initPicker(tag);

                                }

                            });

                            iCheckColor++;
                        }else{
                            image.setTag("");

                        }
                    }
                }
            }
        }

    }

    /**
     * Rebuilds the list with the chosen color first, then each non-empty cell tag in table order
     * except the chosen one. For example, cells "#111111", "#222222", "" and the choice "#222222"
     * give "#222222―#111111". A new color adds one entry, so the stored list can hold one more
     * entry than there are cells.
     */
    private void setPrefRecentColor(String sColor) {
        StringBuilder backColor = new StringBuilder().append(sColor);

        int childCount = colorTable.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View view = colorTable.getChildAt(i);

            if (view instanceof TableRow) {
                TableRow row = (TableRow) view;

                int cellCount = row.getChildCount();
                for (int j = 0; j < cellCount; j++) {
                    View cellView = row.getChildAt(j);

                    if (cellView instanceof ImageView) {
                        String sCurrColor = ((ImageView) cellView).getTag().toString();
                        if (!TextUtils.isEmpty(sCurrColor) && !sCurrColor.equals(sColor))
                            backColor.append("―").append(sCurrColor);
                    }
                }
            }
        }

        Utils.savePrefs(((type == 1) ? "recent_hexColor" : "url_recentColor"), backColor.toString());

    }

    /**
     * Only the positive button saves and sets isOK; every click, positive or not, ends in dismiss.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.positive:
                sHexColor = getHex(colorPicker.getColor());
                setPrefRecentColor(sHexColor);
                isOK = true;
        }
        dismiss();

    }

    public boolean isOK() {
        return isOK;
    }

    /**
     * Returns the "#RRGGBB" string saved by the positive button, or null if it was not pressed.
     */
    public String getRecentColor() {
        return sHexColor;
    }

}
