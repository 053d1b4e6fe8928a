package com.rensazo.camu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Layout with a main view and a panel: the first child fills the layout, the second child (the
 * panel) sits at the bottom at its own measured height.
 */
public class SlidingUpPanel extends android.view.ViewGroup {

	public SlidingUpPanel(Context context) {
		super(context);
	}

	public SlidingUpPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlidingUpPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The panel's drag handle; kept by the subclass, which decides the touches with it.
	 */
	public void setDragView(View view) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);

		int innerW = Math.max(0, width - getPaddingLeft() - getPaddingRight());
		int innerH = Math.max(0, height - getPaddingTop() - getPaddingBottom());
		int widthSpec = MeasureSpec.makeMeasureSpec(innerW, MeasureSpec.EXACTLY);

		for (int i = 0; i < getChildCount() && i < 2; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			int heightSpec;
			if (i == 0)
				heightSpec = MeasureSpec.makeMeasureSpec(innerH, MeasureSpec.EXACTLY);
			else
				heightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(innerH, MeasureSpec.AT_MOST), 0,
						child.getLayoutParams().height);
			child.measure(widthSpec, heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int bottom = b - t - getPaddingBottom();

		for (int i = 0; i < getChildCount() && i < 2; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			if (i == 0)
				child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			else
				child.layout(left, bottom - child.getMeasuredHeight(), left + child.getMeasuredWidth(), bottom);
		}
	}
}
