/*
 * Shows a music-list options menu as a narrow dialog anchored to the window's top end. Its radio
 * groups mirror three saved preferences: musicTitle, musicSortBy and musicOrder. initMenuDrawer
 * reads the stored ints, checks the matching buttons, and then attaches listeners that write each
 * new choice straight back to preferences. The single menu item records its view id in navItemId
 * and dismisses the dialog, so getNavItemId tells that item apart from a plain dismissal.
 */
package com.galnovan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galnovan.popdiary.R;
import com.galnovan.utils.Utils;

public class MusicMenuDrawer extends Dialog {
    /**
     * A value of -1 means no menu item was chosen. Only the click listener changes it.
     */
    private int navItemId = -1;

    public MusicMenuDrawer(Context context) {
        super(context, R.style.MenuDrawer);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.music_play_menu);
        getWindow().getAttributes().windowAnimations = R.style.GrowFromTop;
        // The width is 182 dp converted to pixels, and the height wraps the content.
        getWindow().setLayout(Utils.dp2px(182.0F), WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.TOP | Gravity.END);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View menu_01 = findViewById(R.id.music_menu_01);
        menu_01.setOnClickListener(mClickListener);

        initMenuDrawer();
    }

    public int getNavItemId() {
        return navItemId;
    }

    private final View.OnClickListener mClickListener = view -> {
        int id = view.getId();

        // When Utils.clickInterval() returns false, the click is ignored and navItemId is left
        // unchanged.
        if(!Utils.clickInterval()) return;

        if(id == R.id.music_menu_01) {
            navItemId = view.getId();
            dismiss();
        }
    };

    /**
     * These hold the preference values as read when the menu was built. The listeners save changes
     * but do not update these fields.
     */
    int mTitle;
    int mSortBy;
    int mOrder;

    private void initMenuDrawer() {
        mTitle = Utils.pref.getInt("musicTitle", 0);
        mSortBy = Utils.pref.getInt("musicSortBy", 0);
        mOrder = Utils.pref.getInt("musicOrder", 0);

        // Buttons are checked before the listeners below are attached, so restoring the saved
        // state does not write it back. A stored value outside the listed cases checks no button
        // here.
        switch (mTitle){
            case 0:
                ((RadioButton) findViewById(R.id.radio_08)).setChecked(true);
                break;
            case 1:
                ((RadioButton) findViewById(R.id.radio_07)).setChecked(true);
                break;
        }

        switch (mSortBy){
            case 0:
                ((RadioButton) findViewById(R.id.radio_01)).setChecked(true);
                break;
            case 1:
                ((RadioButton) findViewById(R.id.radio_02)).setChecked(true);
                break;
            case 2:
                ((RadioButton) findViewById(R.id.radio_03)).setChecked(true);
                break;
            case 3:
                ((RadioButton) findViewById(R.id.radio_04)).setChecked(true);
                break;
        }

        switch (mOrder){
            case 0:
                ((RadioButton) findViewById(R.id.radio_05)).setChecked(true);
                break;
            case 1:
                ((RadioButton) findViewById(R.id.radio_06)).setChecked(true);
                break;
        }

        ((RadioGroup) findViewById(R.id.radioGroup_03)).setOnCheckedChangeListener((group, checkedId) -> {
            // radio_07 saves 1 and radio_08 saves 0, which matches the restore switch above.
            switch (checkedId) {
                case R.id.radio_07:
                    Utils.savePrefs("musicTitle", 1);
                    break;
                case R.id.radio_08:
                    Utils.savePrefs("musicTitle", 0);
                    break;
            }
        });

        ((RadioGroup) findViewById(R.id.radioGroup_01)).setOnCheckedChangeListener((group, checkedId) -> {
            // Sort keys 0 to 3 map to radio_01 through radio_04, the same mapping used when
            // restoring.
            switch (checkedId) {
                case R.id.radio_01:
                    Utils.savePrefs("musicSortBy", 0);
                    break;
                case R.id.radio_02:
                    Utils.savePrefs("musicSortBy", 1);
                    break;
                case R.id.radio_03:
                    Utils.savePrefs("musicSortBy", 2);
                    break;
                case R.id.radio_04:
                    Utils.savePrefs("musicSortBy", 3);
                    break;
            }
        });

        ((RadioGroup) findViewById(R.id.radioGroup_02)).setOnCheckedChangeListener((group, checkedId) -> {
            // Order 0 is radio_05 and order 1 is radio_06, mirroring the restore switch.
            switch (checkedId) {
                case R.id.radio_05:
                    Utils.savePrefs("musicOrder", 0);
                    break;
                case R.id.radio_06:
                    Utils.savePrefs("musicOrder", 1);
                    break;
            }
        });
    }
}
