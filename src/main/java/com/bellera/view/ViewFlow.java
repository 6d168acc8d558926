/*
 * Shows one adapter item at a time as the only child of the frame, and replaces it after a
 * horizontal fling. Each touch goes through onInterceptTouchEvent into a GestureDetector. When its
 * onFling sees a clear horizontal swipe, it sets mFlung and moves the selection by one, so the
 * intercept returns true and the rest of the gesture comes to onTouchEvent. setSelection clamps
 * the position, rebuilds the child only when the position changes, and reports to the indicator on
 * every call.
 */
package com.bellera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Shows one view of an adapter at a time, filling the whole frame. A horizontal swipe moves to the
 * next item (swipe left) or the previous one (swipe right), and an optional TextChangedCustom is
 * told the position after each change.
 */
public class ViewFlow extends FrameLayout {

	private Adapter mAdapter;
	private TextChangedCustom mIndicator;
	/**
	 * -1 means no view has been added yet, and updateIndicator stays silent until then.
	 */
	private int mCurrent = -1;
	/**
	 * Set by onFling and cleared at each ACTION_DOWN; it makes the intercept take the gesture and
	 * stops onTouchEvent from feeding the detector again.
	 */
	private boolean mFlung;
	private int mTouchSlop;
	private GestureDetector mGesture;

	public ViewFlow(Context context) {
		super(context);
		init(context);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// e1 can be null when the detector never saw the down event; without an adapter
				// there is nothing to move to.
				if (e1 == null || mAdapter == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				// The travel must pass the touch slop and be faster horizontally than vertically;
				// e.g. dx of -120 px with velocity (-900, 300) counts as a swipe left.
				if (Math.abs(dx) <= mTouchSlop || Math.abs(velocityX) <= Math.abs(velocityY)) {
					return false;
				}
				mFlung = true;
				// A negative dx (finger moved left) goes forward; because setSelection clamps, a
				// fling past either end keeps the same item and only refreshes the indicator.
				setSelection(dx < 0 ? mCurrent + 1 : mCurrent - 1);
				return true;
			}
		});
	}

	/**
	 * Sets the items to show and shows the first one.
	 */
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		// Makes setSelection(0) differ from mCurrent, so the new adapter's first view is built
		// even when the old adapter was also at 0.
		mCurrent = -1;
		removeAllViews();
		setSelection(0);
	}

	public void setFlowIndicator(TextChangedCustom indicator) {
		mIndicator = indicator;
		updateIndicator();
	}

	/**
	 * Shows the item at position, clamped to the first and last item.
	 */
	public void setSelection(int position) {
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return;
		}
		// Example: with 5 items, -1 becomes 0 and 7 becomes 4.
		position = Math.max(0, Math.min(position, mAdapter.getCount() - 1));
		if (position != mCurrent) {
			removeAllViews();
			// convertView is always null, so the adapter builds a fresh view on every change; the
			// old child was removed just before.
			addView(mAdapter.getView(position, null, this),
					new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			mCurrent = position;
		}
		updateIndicator();
	}

	private void updateIndicator() {
		if (mIndicator != null && mAdapter != null && mCurrent >= 0) {
			mIndicator.onSwitched(mCurrent, mAdapter.getCount());
		}
	}

	/**
	 * Every gesture starts here, so the detector sees it even when a child takes the touch. Once a
	 * horizontal fling is found the rest of the gesture is taken from the child.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mFlung = false;
		}
		mGesture.onTouchEvent(ev);
		return mFlung;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// ACTION_DOWN has already reached the detector in onInterceptTouchEvent.
		if (ev.getActionMasked() != MotionEvent.ACTION_DOWN && !mFlung) {
			// After a fling the rest of the gesture is skipped, so the detector is not fed a swipe
			// already acted on.
			mGesture.onTouchEvent(ev);
		}
		return true;
	}
}
