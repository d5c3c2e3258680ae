/*
 * Draws a section header over the top of a RecyclerView after its rows, so the section of the
 * first visible row stays labelled while scrolling. The adapter supplies the header view and a
 * state for a position through PinnedHeaderInterface. On every draw the header view is measured at
 * the list's width, laid out and drawn on the list's canvas. When the state is 2, the header is
 * shifted up by however much it overlaps the first child.
 */
package com.galnovan.popdiary;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that draws the header of the first visible row's section pinned at its top. When
 * the adapter reports state 2 (the next row starts a new section), the header is pushed up by that
 * row so the two headers do not overlap.
 */
public class PinnedHeaderGroupView extends RecyclerView {

	/**
	 * Adapter contract read in dispatchDraw; only state value 2 changes the drawing, and any other
	 * value leaves the header at the top.
	 */
	public interface PinnedHeaderInterface {
		int getPinnedHeaderState(int position);
		View getPinnedHeaderView(int position);
	}

	public PinnedHeaderGroupView(@NonNull Context context) {
		super(context);
	}

	public PinnedHeaderGroupView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderGroupView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The rows are drawn first so the header is painted over them.
		super.dispatchDraw(canvas);

		// The header is drawn only when the adapter implements the interface, has items, and the
		// layout manager is linear.
		if (!(getAdapter() instanceof PinnedHeaderInterface) || getAdapter().getItemCount() == 0
				|| !(getLayoutManager() instanceof LinearLayoutManager)) return;
		int position = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
		if (position == NO_POSITION) return;

		PinnedHeaderInterface adapter = (PinnedHeaderInterface) getAdapter();
		View header = adapter.getPinnedHeaderView(position);
		// The header view is never added as a child, so it is measured and laid out here on every
		// frame: full width exactly, height unspecified so it takes its natural height.
		header.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int headerHeight = header.getMeasuredHeight();
		header.layout(0, 0, getWidth(), headerHeight);

		int top = 0;
		if (adapter.getPinnedHeaderState(position) == 2 && getChildCount() > 0) {
			int bottom = getChildAt(0).getBottom();
			// Example: header 60 px tall and first child bottom at 25 gives top -35, so the
			// header's bottom meets that row's bottom; a bottom of 60 or more leaves top at 0.
			if (bottom < headerHeight) top = bottom - headerHeight;
		}
		canvas.save();
		canvas.translate(0, top);
		header.draw(canvas);
		canvas.restore();
	}
}
