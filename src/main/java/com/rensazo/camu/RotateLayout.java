package com.rensazo.camu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Layout that shows each child turned by its LayoutParams.mAngle (counter-clockwise degrees,
 * 0/90/180/270, as SquareImageButton.rotateTo). A child turned by 90 or 270 is measured with the
 * offered width and height swapped, so a child measured w x h occupies h x w here. Children are
 * centred. The turn is set as the child's rotation around its centre, so the framework draws it
 * turned and maps touches (buttons, PhotoView gestures) into the child's own coordinates.
 */
public class RotateLayout extends ViewGroup {

	public static class LayoutParams extends ViewGroup.MarginLayoutParams {

		/** Counter-clockwise turn of the child in degrees. */
		public int mAngle;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
			if (source instanceof LayoutParams)
				mAngle = ((LayoutParams) source).mAngle;
		}

		public LayoutParams(ViewGroup.MarginLayoutParams source) {
			super(source);
			if (source instanceof LayoutParams)
				mAngle = ((LayoutParams) source).mAngle;
		}
	}

	public RotateLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private static boolean isTurnedSideways(int angle) {
		int a = ((angle % 360) + 360) % 360;
		return a == 90 || a == 270;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int padW = getPaddingLeft() + getPaddingRight();
		int padH = getPaddingTop() + getPaddingBottom();
		int maxW = 0;
		int maxH = 0;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;

			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			boolean sideways = isTurnedSideways(lp.mAngle);
			int marginW = lp.leftMargin + lp.rightMargin;
			int marginH = lp.topMargin + lp.bottomMargin;

			// Sideways, the child's width comes from this layout's height and vice versa.
			int childWidthSpec = getChildMeasureSpec(sideways ? heightMeasureSpec : widthMeasureSpec,
					(sideways ? padH : padW) + marginW, lp.width);
			int childHeightSpec = getChildMeasureSpec(sideways ? widthMeasureSpec : heightMeasureSpec,
					(sideways ? padW : padH) + marginH, lp.height);
			child.measure(childWidthSpec, childHeightSpec);

			int w = child.getMeasuredWidth() + marginW;
			int h = child.getMeasuredHeight() + marginH;
			maxW = Math.max(maxW, sideways ? h : w);
			maxH = Math.max(maxH, sideways ? w : h);
		}

		maxW = Math.max(maxW + padW, getSuggestedMinimumWidth());
		maxH = Math.max(maxH + padH, getSuggestedMinimumHeight());
		setMeasuredDimension(resolveSize(maxW, widthMeasureSpec), resolveSize(maxH, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cx = getPaddingLeft() + (r - l - getPaddingLeft() - getPaddingRight()) / 2;
		int cy = getPaddingTop() + (b - t - getPaddingTop() - getPaddingBottom()) / 2;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;

			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// Laid out unturned with its centre on this layout's centre, then turned around it.
			int left = cx - w / 2;
			int top = cy - h / 2;
			child.layout(left, top, left + w, top + h);
			// The default pivot is the child's centre.
			child.setRotation(-lp.mAngle);
		}
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		if (p instanceof ViewGroup.MarginLayoutParams)
			return new LayoutParams((ViewGroup.MarginLayoutParams) p);
		return new LayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}
}
