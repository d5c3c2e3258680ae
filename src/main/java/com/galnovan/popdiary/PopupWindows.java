/*
 * Wraps a PopupWindow tied to one anchor view, for small menus. The window is created empty in the
 * constructor. Each showMenuQuickAction first calls onCreate, where a subclass is expected to call
 * setContentView. It then sets a wrap-content size and makes the window focusable and closed by
 * outside touches before dropping it below the anchor.
 */
package com.galnovan.popdiary;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Base of the small menus anchored to a view. A subclass builds its content in onCreate, which
 * runs right before the window is shown.
 */
public class PopupWindows {
    protected View anchor;
    protected PopupWindow window;

    public PopupWindows(View anchor) {
        this.anchor = anchor;
        // The window starts with no content; setContentView must have run before it is shown.
        window = new PopupWindow(anchor.getContext());
    }

    protected void onCreate() {
    }

    public void setContentView(View root) {
        window.setContentView(root);
    }

    /**
     * Shows the menu below the anchor, moved by the given offsets. A touch outside closes it.
     */
    public void showMenuQuickAction(int xOff, int yOff) {
        // onCreate runs on every show, so a subclass builds its content again each time the menu
        // opens.
        onCreate();
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background lets the content view's own shape show through.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setTouchable(true);
        window.setFocusable(true);
        // Together with setFocusable, a touch outside the popup dismisses it.
        window.setOutsideTouchable(true);
        window.showAsDropDown(anchor, xOff, yOff);
    }

    public void dismiss() {
        window.dismiss();
    }
}
