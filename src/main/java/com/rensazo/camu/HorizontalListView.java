package com.rensazo.camu;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * List that lays its adapter's views out left to right, each as wide as its LayoutParams.width
 * and as high as the list. It passes itself as the parent to getView, lays out again when the
 * adapter's data changes, fires the OnItemClickListener on a tap and scrolls sideways by dragging
 * when the items are wider than the list.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private boolean mItemsChanged = true;
	/** Right edge of the last laid out item, plus padding. */
	private int mContentWidth;
	private GestureDetector mGestureDetector;
	/** Scroll position when the finger went down. */
	private int mDownScrollX;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mItemsChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mDownScrollX = getScrollX();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Measured from the finger's down point, so the list keeps up with it (summing the
				// truncated steps would lose a fraction of a pixel per move).
				int x = mDownScrollX + (int) (e1.getX() - e2.getX());
				scrollTo(Math.max(0, Math.min(getMaxScrollX(), x)), 0);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int position = getPositionAt(e.getX() + getScrollX(), e.getY());
				if (position != INVALID_POSITION)
					performItemClick(getChildAt(position), position, mAdapter.getItemId(position));
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);

		removeAllViewsInLayout();
		mItemsChanged = true;
		scrollTo(0, 0);
		requestLayout();
		invalidate();
	}

	/**
	 * The list keeps no selection: nothing in the app selects an item.
	 */
	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	private int getMaxScrollX() {
		return Math.max(0, mContentWidth - getWidth());
	}

	/** Position of the visible item at x (content coordinates), or INVALID_POSITION. */
	private int getPositionAt(float x, float y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == VISIBLE
					&& x >= child.getLeft() && x < child.getRight()
					&& y >= child.getTop() && y < child.getBottom())
				return i;
		}
		return INVALID_POSITION;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int padH = getPaddingTop() + getPaddingBottom();

		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? getSuggestedMinimumWidth() : MeasureSpec.getSize(widthMeasureSpec);

		// Without an exact height the list is as high as an item.
		int height = 0;
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
				&& mAdapter != null && mAdapter.getCount() > 0) {
			View item = getChildCount() > 0 ? getChildAt(0) : mAdapter.getView(0, null, this);
			item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					getChildMeasureSpec(heightMeasureSpec, padH, ViewGroup.LayoutParams.WRAP_CONTENT));
			height = item.getMeasuredHeight();
		}
		height = Math.max(height + padH, getSuggestedMinimumHeight());

		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mAdapter == null)
			return;

		// Views are fetched again only when the data or the size changed; getView sizes the items
		// from this list's width.
		if (changed || mItemsChanged)
			fillViews();

		int top = getPaddingTop();
		int height = Math.max(0, b - t - top - getPaddingBottom());
		int listWidth = Math.max(0, r - l - getPaddingLeft() - getPaddingRight());
		int x = getPaddingLeft();

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;

			ViewGroup.LayoutParams lp = child.getLayoutParams();
			int widthSpec;
			if (lp.width >= 0)
				widthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
			else if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT)
				widthSpec = MeasureSpec.makeMeasureSpec(listWidth, MeasureSpec.EXACTLY);
			else
				widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

			child.layout(x, top, x + child.getMeasuredWidth(), top + height);
			x += child.getMeasuredWidth();
		}
		mContentWidth = x + getPaddingRight();

		if (getScrollX() > getMaxScrollX())
			scrollTo(getMaxScrollX(), 0);
	}

	/** One child per adapter position, reusing the child that showed the same position. */
	private void fillViews() {
		mItemsChanged = false;

		View[] old = new View[getChildCount()];
		for (int i = 0; i < old.length; i++)
			old[i] = getChildAt(i);
		removeAllViewsInLayout();

		for (int i = 0; i < mAdapter.getCount(); i++) {
			View child = mAdapter.getView(i, i < old.length ? old[i] : null, this);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp == null)
				lp = generateDefaultLayoutParams();
			addViewInLayout(child, i, lp, true);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When the items overflow, keep a parent scroller (the toolbar pager) from taking the drag.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && getMaxScrollX() > 0 && getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Taken so the whole gesture reaches dispatchTouchEvent even when no item takes the touch.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
