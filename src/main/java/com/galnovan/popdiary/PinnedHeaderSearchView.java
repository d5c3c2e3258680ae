/*
 * Adds nothing to PinnedHeaderGroupView's drawing. It gives the search list its own view type and
 * its own adapter interface name, and the constructors only pass their arguments up.
 */
package com.galnovan.popdiary;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The search results list: the same pinned month header as PinnedHeaderGroupView.
 */
public class PinnedHeaderSearchView extends PinnedHeaderGroupView {

	/**
	 * Declares no methods; because it extends the parent interface, an adapter implementing it
	 * passes the parent's instanceof check in dispatchDraw.
	 */
	public interface PinnedHeaderInterface extends PinnedHeaderGroupView.PinnedHeaderInterface {
	}

	public PinnedHeaderSearchView(@NonNull Context context) {
		super(context);
	}

	public PinnedHeaderSearchView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderSearchView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
