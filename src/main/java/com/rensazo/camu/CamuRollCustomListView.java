/*
 * A ListView that records the current touch point and reports scroll gestures to one listener. A
 * downward drag, or an over-scroll while the first row sits at the top, reports onScrolledToTop
 * with the touch point, and an upward drag reports onScrolledDown. The scroll lock consumes move
 * events so the list itself stops scrolling.
 */
package com.rensazo.camu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class CamuRollCustomListView extends ListView {
	private float mX, mY;
	private float mStartY;
	private ListViewListener mListener;
	private boolean mScrollLock;

	public CamuRollCustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CamuRollCustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CamuRollCustomListView(Context context) {
		super(context);
	}

	public void setListener(ListViewListener listener) {
		mListener = listener;
	}

	public void setScrollLock(boolean set) {
		mScrollLock = set;
	}

	@Override
	protected void onOverScrolled (int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		// notify when over-scrolled at the top while a touch is in progress
		if (mListener != null && scrollY >= 0 && mY != 0 && (getChildCount() == 0 || getChildAt(0).getTop() == 0)) {
			mListener.onScrolledToTop(mX, mY);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mX = event.getX(0);
			mStartY = mY = event.getY(0);
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mX = mY = 0;
			break;

		case MotionEvent.ACTION_MOVE:
			mX = event.getX(0);		
			mY = event.getY(0);
			// Measured from the down point: with a start of 300 and a current 250, dy is 50 and
			// onScrolledDown fires, while a current 350 gives -50 and fires onScrolledToTop if the
			// list is at its top.
			float dy = mStartY - mY;
			if (mListener != null) {
				if (dy > 0) mListener.onScrolledDown();
				else if (dy < 0 && (getChildCount() == 0 || getChildAt(0).getTop() == 0)) mListener.onScrolledToTop(mX, mY);
			}
			// Only move events are consumed; down, up and cancel still reach the ListView.
			if (mScrollLock) return true;
		}

		return super.onTouchEvent(event);
	}

	static public interface ListViewListener { //CamuRoll listview listener
		void onScrolledToTop(float x, float y);
		void onScrolledDown();
	}
}
