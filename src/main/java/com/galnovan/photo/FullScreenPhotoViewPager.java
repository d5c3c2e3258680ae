/*
 * Swipe pager that differs from ViewPager in one way: an IllegalArgumentException raised while
 * deciding whether to intercept a touch is treated as no interception.
 */
package com.galnovan.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager for full-screen photos. A zoomable photo page can hand the pager a multi-touch event
 * whose pointer index is gone; ViewPager then throws IllegalArgumentException, which is dropped
 * here so the swipe simply does not start.
 */
public class FullScreenPhotoViewPager extends ViewPager {

    public FullScreenPhotoViewPager(Context context) {
        super(context);
    }

    public FullScreenPhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false leaves the event with the child page, so the page's own zoom or pan
            // gesture carries on.
            return false;
        }
    }
}
