/*
 * An ImageView for one roll thumbnail. It draws the image center-cropped and rotated by the item's
 * orientation, then draws upright overlays: a filled check mark when selectable and selected,
 * otherwise an outline, plus an optional video icon. A touch darkens the image while pressed and
 * records whether the press landed near the check mark, which callers read through
 * isCheckmarkPressed.
 */
package com.rensazo.camu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CamuRollThumb extends ImageView {
	private Bitmap mCheckBmp; //check mark when selected
	private Bitmap mUncheckBmp; //little check mark outline when not selected
	private Rect mCheckMarkPos;

	private Bitmap mVideoIcon;
	private Rect mVideoIconPos;

	private int mRotation;
	private Paint mCheckMarkPaint;
	private boolean mCheckmarkPressed;
	private boolean mIsSelectable;

	public CamuRollThumb(Context context) {
		super(context);
		setScaleType(ScaleType.CENTER_CROP);
	}

	public CamuRollThumb(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
	}

	public CamuRollThumb(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.CENTER_CROP);
	}

	/**
	 * Must be called before any touch while a drawable is set, since onTouchEvent reads
	 * mCheckMarkPos without a null check.
	 */
	public void setCheckmark(Bitmap checked, Bitmap unchecked, Rect pos, Paint paint) {
		mCheckMarkPos = pos;
		mCheckBmp = checked;
		mUncheckBmp = unchecked;
		mCheckMarkPaint = paint;
	}

	public void setVideoIcon(Bitmap videoIcon, Rect pos) {
		mVideoIcon = videoIcon;
		mVideoIconPos = pos;
	}

	public void setOrientation(int orientation) {
		// Degrees, passed to canvas.rotate in onDraw.
		mRotation = orientation;
	}

	public boolean isCheckmarkPressed() {
		return mCheckmarkPressed;
	}

	public void updateDrawable(Bitmap bmp) {
		Bitmap curBmp = null;
		BitmapDrawable drawable = (BitmapDrawable) getDrawable();
		if (drawable != null) curBmp = drawable.getBitmap();

		// Sets the bitmap only when it differs from the current one, but always invalidates so the
		// overlays redraw after a selection change.
		if (curBmp != bmp) setImageBitmap(bmp);
		invalidate(); 			
	}

	public void setSelectable(boolean set) {
		mIsSelectable = set;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The hit area is the check mark rect grown by its own size on each side. For
				// example, a rect from (100,10) to (140,50) accepts x from 60 to 180 and y from
				// -30 to 90, with the bounds excluded.
				if (event.getX() > mCheckMarkPos.left - mCheckMarkPos.width() &&
						event.getX() < mCheckMarkPos.right + mCheckMarkPos.width() &&
						event.getY() > mCheckMarkPos.top - mCheckMarkPos.height() &&
						event.getY() < mCheckMarkPos.bottom + mCheckMarkPos.height()) {
					mCheckmarkPressed = true;
				}
				else {
					mCheckmarkPressed = false;					
				}
				// The tint lasts while pressed and is removed on up or cancel.
				getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				getDrawable().clearColorFilter();
				invalidate();
				break;
			}
		}
		// The base class still receives every event, so normal click handling is kept.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) { 
		canvas.save();
		// Only the image is rotated about the view centre; the overlays are drawn after restore
		// and stay upright.
		canvas.rotate(mRotation, getWidth()/2.0f, getHeight()/2.0f);
		super.onDraw(canvas);
		canvas.restore();

		BitmapDrawable drawable = (BitmapDrawable) getDrawable();
		if (drawable == null || drawable.getBitmap() == null || getWidth() == 0 || getHeight() == 0) {
			return; // Nothing to draw
		}

		// Draw checkmark
		Bitmap bmp = (mIsSelectable && isSelected()) ? mCheckBmp : mUncheckBmp;
		if(bmp != null) {
			canvas.drawBitmap(bmp, null, mCheckMarkPos, mCheckMarkPaint);
		}

		// Draw video icon
		if(mVideoIcon != null) {
			canvas.drawBitmap(mVideoIcon, null, mVideoIconPos, mCheckMarkPaint);
		}
	}

	static public interface OnCustomClickListener {
		void onThumbClicked(CamuRollThumb clickedView, int position);
	};
}
