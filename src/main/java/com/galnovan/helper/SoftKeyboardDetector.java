/*
 * Watches its own height for soft keyboard changes and reports shown or hidden through two
 * optional listeners.
 */
package com.galnovan.helper;

import android.content.Context;
import android.view.View;

/**
 * An empty view laid over a window's content (addContentView, MATCH_PARENT). When the soft
 * keyboard opens the window is resized, so this view's height drops; when it closes the height
 * comes back. Each change of more than 100 dp calls the matching listener.
 */
public class SoftKeyboardDetector extends View {

    public interface OnShownKeyboardListener {
        void onShowSoftKeyboard();
    }

    public interface OnHiddenKeyboardListener {
        void onHiddenSoftKeyboard();
    }

    private OnShownKeyboardListener onShownKeyboard;
    private OnHiddenKeyboardListener onHiddenKeyboard;

    public SoftKeyboardDetector(Context context) {
        super(context);
    }

    public void setOnShownKeyboard(OnShownKeyboardListener listener) {
        onShownKeyboard = listener;
    }

    public void setOnHiddenKeyboard(OnHiddenKeyboardListener listener) {
        onHiddenKeyboard = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first layout (oldh 0) is no keyboard change.
        if (oldh == 0) return;
        // 100 dp in pixels; for example a density of 2.75 gives 275 px.
        int threshold = (int) (100 * getResources().getDisplayMetrics().density);
        // For example, a drop from 1800 to 1000 px calls the shown listener, while a change from
        // 1800 to 1750 px calls neither listener.
        if (h < oldh - threshold) {
            if (onShownKeyboard != null) onShownKeyboard.onShowSoftKeyboard();
        } else if (h > oldh + threshold) {
            if (onHiddenKeyboard != null) onHiddenKeyboard.onHiddenSoftKeyboard();
        }
    }
}
