/*
 * Scroller that ignores the duration its caller asks for and runs every scroll for one settable
 * fixed time, 1000 ms by default; IntroActivity installs one set to 500 ms in its ViewPager.
 */
package com.galnovan.intro;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ViewpagerSpeedScroller extends Scroller {
    private int mDuration = 1000;

    public ViewpagerSpeedScroller(Context context) {
        super(context);
    }

    public ViewpagerSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public ViewpagerSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
        super(context, interpolator, flywheel);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Ignore received duration, use fixed one instead
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        // Ignore received duration, use fixed one instead
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    /**
     * Affects only scrolls started after the call.
     */
    public void setDuration(int time) {
        mDuration = time;
    }
}
