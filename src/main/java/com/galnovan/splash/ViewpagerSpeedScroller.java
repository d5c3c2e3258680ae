/*
 * Scroller whose scrolls run for a fixed 1000 ms, whatever duration the caller requests, so every
 * scroll takes the same time regardless of distance.
 */
package com.galnovan.splash;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ViewpagerSpeedScroller extends Scroller {
    /**
     * Duration in milliseconds passed to every scroll started through either override.
     */
    private final int mDuration = 1000;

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
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        // Without this override, the four-argument form would use the base class's own default
        // duration.
        super.startScroll(startX, startY, dx, dy, mDuration);
    }
}
