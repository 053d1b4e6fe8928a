package com.rensazo.camu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button that measures itself square and turns its image to the device orientation.
 * Angles are counter-clockwise degrees (0, 90, 180, 270); only the image turns, the button's
 * bounds and touch area stay as laid out.
 */
public class SquareImageButton extends ImageButton {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private float mAngle = 0;
	private boolean mRotationScaling = true;
	private final Matrix mTmpMatrix = new Matrix();
	private final RectF mTmpRect = new RectF();

	public SquareImageButton(Context context) {
		super(context);
	}

	public SquareImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// ImageButton forces itself focusable after reading the attributes; honour an explicit
		// android:focusable="false" so list rows holding this button still get item clicks.
		if (attrs != null)
			setFocusable(attrs.getAttributeBooleanValue(ANDROID_NS, "focusable", true));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		int side;
		// With one side unspecified the width decides.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				|| MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
			side = w;
		else
			side = Math.min(w, h);
		setMeasuredDimension(side, side);
	}

	/**
	 * Turns the image counter-clockwise by angle degrees.
	 */
	public void rotateTo(float angle) {
		if (mAngle != angle) {
			mAngle = angle;
			invalidate();
		}
	}

	/**
	 * true (default): the turned image may be scaled down to fit the content box; false: it keeps
	 * its size while turned.
	 */
	public void setEnableRotationScaling(boolean enable) {
		if (mRotationScaling != enable) {
			mRotationScaling = enable;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mAngle % 360 == 0) {
			super.onDraw(canvas);
			return;
		}

		int cw = getWidth() - getPaddingLeft() - getPaddingRight();
		int ch = getHeight() - getPaddingTop() - getPaddingBottom();
		float cx = getPaddingLeft() + cw / 2.0f;
		float cy = getPaddingTop() + ch / 2.0f;

		canvas.save();
		canvas.rotate(-mAngle, cx, cy);
		if (mRotationScaling) {
			float s = getRotationScale(cw, ch);
			canvas.scale(s, s, cx, cy);
		}
		super.onDraw(canvas);
		canvas.restore();
	}

	/**
	 * Scale (at most 1) that keeps the turned image inside the cw x ch content box.
	 */
	private float getRotationScale(int cw, int ch) {
		Drawable d = getDrawable();
		if (d == null || cw <= 0 || ch <= 0)
			return 1.0f;

		// The image as ImageView draws it, in content coordinates, then turned around the centre.
		mTmpRect.set(d.getBounds());
		getImageMatrix().mapRect(mTmpRect);
		mTmpMatrix.setRotate(-mAngle, cw / 2.0f, ch / 2.0f);
		mTmpMatrix.mapRect(mTmpRect);

		float s = 1.0f;
		if (mTmpRect.width() > 0)
			s = Math.min(s, cw / mTmpRect.width());
		if (mTmpRect.height() > 0)
			s = Math.min(s, ch / mTmpRect.height());
		return s;
	}
}
