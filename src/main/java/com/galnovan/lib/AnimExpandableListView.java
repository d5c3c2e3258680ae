/*
 * Fades group children in on expand and out on collapse. setAdapter keeps the adapter only when it
 * is an AnimatedExpandableListAdapter; expandGroupWithAnimation marks the group on it, and the
 * final getChildView then fades in each row it builds for that group. collapseGroupWithAnimation
 * fades the visible child rows itself and collapses after the fade ends.
 */
package com.galnovan.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose groups open and close with a fade: child rows fade in when a group is
 * expanded with expandGroupWithAnimation, and fade out before collapseGroupWithAnimation closes
 * the group. The adapter gives its rows through getRealChildView / getRealChildrenCount.
 */
public class AnimExpandableListView extends ExpandableListView {
    private static final int DURATION = 250;
    /**
     * Stays null for other adapter types, and then expandGroupWithAnimation is a plain expand.
     */
    private AnimatedExpandableListAdapter adapter;

    public AnimExpandableListView(Context context) {
        super(context);
    }

    public AnimExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof AnimatedExpandableListAdapter) {
            this.adapter = (AnimatedExpandableListAdapter) adapter;
        }
    }

    public boolean expandGroupWithAnimation(int groupPos) {
        // Set before expanding so that the rows built during the expand layout see the mark.
        if (adapter != null) adapter.animateGroup = groupPos;
        return expandGroup(groupPos);
    }

    public boolean collapseGroupWithAnimation(int groupPos) {
        boolean fading = false;
        // Only attached views are walked: child i sits at flat position getFirstVisiblePosition()
        // + i, and the rows of the group are picked out by their packed position.
        for (int i = 0; i < getChildCount(); i++) {
            long packed = getExpandableListPosition(getFirstVisiblePosition() + i);
            if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD
                    && getPackedPositionGroup(packed) == groupPos) {
                getChildAt(i).animate().alpha(0f).setDuration(DURATION);
                fading = true;
            }
        }
        // With no visible child rows there is nothing to fade, so the group collapses at once.
        if (!fading) return collapseGroup(groupPos);
        // The collapse waits for the fade to finish; true is returned before the collapse has
        // actually happened.
        postDelayed(() -> collapseGroup(groupPos), DURATION);
        return true;
    }

    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {
        /**
         * -1 means no group is fading in.
         */
        private int animateGroup = -1;

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            // Recycled rows may still be faded out or mid-animation.
            view.animate().cancel();
            view.setAlpha(1f);
            if (groupPosition == animateGroup) {
                view.setAlpha(0f);
                view.animate().alpha(1f).setDuration(DURATION);
                // The mark is cleared only when the group's last child row is built, so rows built
                // before that, for example by scrolling, also fade in.
                if (isLastChild) animateGroup = -1;
            }
            return view;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
