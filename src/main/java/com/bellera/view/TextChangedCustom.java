/*
 * A TextView that a ViewFlow updates with its current position. The three constructors let it be
 * built in code or inflated from XML, with or without a style.
 */
package com.bellera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bellera.android.R;

/**
 * Text indicator for a ViewFlow. It shows which item is on screen as "n of m".
 */
public class TextChangedCustom extends TextView {

	public TextChangedCustom(Context context) {
		super(context);
	}

	public TextChangedCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextChangedCustom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Called by ViewFlow after each change.
	 * @param position 0-based position now on screen
	 * @param count number of items
	 */
	public void onSwitched(int position, int count) {
		// Shows the position 1-based: position 0 of 5 items is formatted as 1 and 5 in the
		// flow_position string.
		setText(getContext().getString(R.string.flow_position, position + 1, count));
	}
}
