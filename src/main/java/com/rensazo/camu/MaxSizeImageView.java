package com.rensazo.camu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view whose measured size is its drawable scaled to fit the size the parent offers,
 * keeping the drawable's aspect: never larger than the offered size, never larger than the fitted
 * image. With nothing offered (unspecified) the drawable's own size is used.
 */
public class MaxSizeImageView extends ImageView {

	public MaxSizeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return;

		int iw = d.getIntrinsicWidth();
		int ih = d.getIntrinsicHeight();
		int padW = getPaddingLeft() + getPaddingRight();
		int padH = getPaddingTop() + getPaddingBottom();

		int maxW = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? iw : Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - padW);
		int maxH = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
				? ih : Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - padH);

		// e.g. a 640x480 image offered 720x1280 measures 720x540
		float scale = Math.min((float) maxW / iw, (float) maxH / ih);
		setMeasuredDimension(Math.round(iw * scale) + padW, Math.round(ih * scale) + padH);
	}
}
