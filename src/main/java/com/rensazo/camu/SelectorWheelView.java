package com.rensazo.camu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Vertical wheel picker: shows setVisibleItems rows of the adapter's items with the current one
 * in the middle on a highlight band. A vertical drag moves through the items; a tap on a row
 * selects it. Index changes are reported through SelectorWheelListener.onChanged.
 */
public class SelectorWheelView extends View {

	public interface SelectorWheelListener {
		void onScrollingStarted(SelectorWheelView wheel);
		void onScrollingFinished(SelectorWheelView wheel);
		void onItemClicked(SelectorWheelView wheel, int itemIndex);
		/** oldValue and newValue are item indices. */
		void onChanged(SelectorWheelView wheel, int oldValue, int newValue);
	}

	/**
	 * Items are the numbers minValue..maxValue shown in TextViews.
	 */
	public static class NumericSelectorWheelAdapter {
		private Context mContext;
		private int mMinValue;
		private int mMaxValue;
		private int mTextSize = 24;

		public NumericSelectorWheelAdapter(Context context, int minValue, int maxValue) {
			mContext = context;
			mMinValue = minValue;
			mMaxValue = maxValue;
		}

		public int getItemsCount() {
			return mMaxValue - mMinValue + 1;
		}

		/** Text size in sp. */
		public void setTextSize(int size) {
			mTextSize = size;
		}

		protected void configureTextView(TextView view) {
			view.setTextColor(Color.WHITE);
			view.setShadowLayer(2, 0, 1, 0xC0000000);
			view.setGravity(Gravity.CENTER);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
		}

		public View getItem(int index, View cachedView, ViewGroup parent) {
			TextView view;
			if (cachedView instanceof TextView) {
				view = (TextView) cachedView;
			} else {
				view = new TextView(mContext);
				// TextView needs layout params once it has been measured and its text changes.
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			configureTextView(view);
			view.setText(String.valueOf(mMinValue + index));
			return view;
		}
	}

	private static final int DIMMED_ALPHA = 110;

	private NumericSelectorWheelAdapter mAdapter;
	private SelectorWheelListener mListener;
	private int mVisibleItems = 3;
	private int mCurrentItem = 0;

	private View mItemView;
	private int mItemHeight;

	/** Offset of the rows from their rest position in px, while dragging or animating. */
	private float mScrollOffset;
	private boolean mDragging;
	private float mDownY;
	private float mLastY;
	private final int mTouchSlop;
	private ValueAnimator mAnimator;

	private final Paint mHighlightPaint = new Paint();

	public SelectorWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHighlightPaint.setColor(0x40FFFFFF);
	}

	public void setViewAdapter(NumericSelectorWheelAdapter adapter) {
		mAdapter = adapter;
		mItemView = null;
		mItemHeight = 0;
		requestLayout();
		invalidate();
	}

	public void setListener(SelectorWheelListener listener) {
		mListener = listener;
	}

	public void setVisibleItems(int count) {
		mVisibleItems = Math.max(1, count);
		requestLayout();
		invalidate();
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Selects the item at index (clamped to the adapter's range); with animated the rows glide
	 * from the old item to the new one.
	 */
	public void setCurrentItem(int index, boolean animated) {
		if (mAnimator != null)
			mAnimator.cancel();
		int count = getItemsCount();
		if (count > 0)
			index = Math.max(0, Math.min(count - 1, index));

		int old = mCurrentItem;
		if (index == old) {
			mScrollOffset = 0;
			invalidate();
			return;
		}

		if (animated && mItemHeight > 0) {
			// Start where the old item stood in the middle, then move it out.
			mScrollOffset = (index - old) * mItemHeight;
			mAnimator = ValueAnimator.ofFloat(mScrollOffset, 0);
			mAnimator.setDuration(200);
			mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					mScrollOffset = (Float) animation.getAnimatedValue();
					invalidate();
				}
			});
			mAnimator.start();
		} else {
			mScrollOffset = 0;
		}
		invalidate();
		changeCurrent(index);
	}

	private int getItemsCount() {
		return mAdapter != null ? mAdapter.getItemsCount() : 0;
	}

	/** Binds the shared item view to index, sized to the row, ready to draw. */
	private View bindItem(int index, int width, int height) {
		mItemView = mAdapter.getItem(index, mItemView, null);
		mItemView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		mItemView.layout(0, 0, width, height);
		return mItemView;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int itemWidth = 0;
		mItemHeight = 0;
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getItemsCount(); i++) {
			mItemView = mAdapter.getItem(i, mItemView, null);
			mItemView.measure(unspecified, unspecified);
			itemWidth = Math.max(itemWidth, mItemView.getMeasuredWidth());
			mItemHeight = Math.max(mItemHeight, mItemView.getMeasuredHeight());
		}

		int w = Math.max(itemWidth + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
		int h = Math.max(mItemHeight * mVisibleItems + getPaddingTop() + getPaddingBottom(),
				getSuggestedMinimumHeight());
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));

		// Rows share the height given, so the visible count always fits.
		int contentH = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		if (contentH > 0)
			mItemHeight = contentH / mVisibleItems;
	}

	/** Centre y of the middle row. */
	private float getMiddleY() {
		return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2.0f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getItemsCount();
		if (count == 0 || mItemHeight <= 0)
			return;

		int left = getPaddingLeft();
		int right = getWidth() - getPaddingRight();
		float mid = getMiddleY();

		canvas.save();
		canvas.clipRect(left, getPaddingTop(), right, getHeight() - getPaddingBottom());

		canvas.drawRect(left, mid - mItemHeight / 2.0f, right, mid + mItemHeight / 2.0f, mHighlightPaint);

		for (int i = 0; i < count; i++) {
			float top = mid + (i - mCurrentItem) * mItemHeight + mScrollOffset - mItemHeight / 2.0f;
			if (top + mItemHeight < 0 || top > getHeight())
				continue;

			View v = bindItem(i, right - left, mItemHeight);
			// Rows away from the middle are dimmed.
			boolean centred = Math.abs(top + mItemHeight / 2.0f - mid) < mItemHeight / 2.0f;
			if (centred)
				canvas.save();
			else
				canvas.saveLayerAlpha(left, top, right, top + mItemHeight, DIMMED_ALPHA);
			canvas.translate(left, top);
			v.draw(canvas);
			canvas.restore();
		}
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0 || mItemHeight <= 0)
			return false;

		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (mAnimator != null)
				mAnimator.cancel();
			mScrollOffset = 0;
			mDownY = y;
			mLastY = y;
			mDragging = false;
			return true;

		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(y - mDownY) > mTouchSlop) {
				mDragging = true;
				// The rows follow the finger from where it went down, so a drag of one row
				// moves one item.
				mLastY = mDownY;
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				if (mListener != null)
					mListener.onScrollingStarted(this);
			}
			if (mDragging) {
				dragBy(y - mLastY);
				mLastY = y;
			}
			return true;

		case MotionEvent.ACTION_UP:
			if (mDragging) {
				endDrag();
			} else {
				// A tap selects the row under the finger.
				int index = mCurrentItem + Math.round((y - getMiddleY()) / mItemHeight);
				if (index >= 0 && index < getItemsCount()) {
					if (mListener != null)
						mListener.onItemClicked(this, index);
					setCurrentItem(index, true);
				}
			}
			return true;

		case MotionEvent.ACTION_CANCEL:
			if (mDragging)
				endDrag();
			return true;
		}
		return true;
	}

	/** Moves the rows by dy px; the item that passes the middle becomes the current one. */
	private void dragBy(float dy) {
		mScrollOffset += dy;
		float half = mItemHeight / 2.0f;
		// Dragging down brings the items above into the middle.
		while (mScrollOffset > half && mCurrentItem > 0) {
			mScrollOffset -= mItemHeight;
			changeCurrent(mCurrentItem - 1);
		}
		while (mScrollOffset < -half && mCurrentItem < getItemsCount() - 1) {
			mScrollOffset += mItemHeight;
			changeCurrent(mCurrentItem + 1);
		}
		// No further than half a row past either end.
		mScrollOffset = CamuImageUtils.clamp(mScrollOffset, -half, half);
		invalidate();
	}

	private void changeCurrent(int index) {
		int old = mCurrentItem;
		mCurrentItem = index;
		if (mListener != null)
			mListener.onChanged(this, old, index);
	}

	private void endDrag() {
		mDragging = false;
		mScrollOffset = 0;
		invalidate();
		if (mListener != null)
			mListener.onScrollingFinished(this);
	}
}
