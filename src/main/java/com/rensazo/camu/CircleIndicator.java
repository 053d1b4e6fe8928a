/*
 * A page indicator that draws a row of dots with one filled for the current item and optional
 * centred text below. After showAnim it fades out over time. Setters update the fields and
 * invalidate, and onDraw decays the opacity using wall-clock time, requesting new frames until it
 * reaches zero. The text layout is built lazily and cached in mTextLayout, and it is cleared
 * whenever the text or rotation changes. onMeasure sizes the view from the item count, dot spacing
 * and text size.
 */
package com.rensazo.camu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class CircleIndicator extends View {

    /**
     * Pixels, not scaled by density: the text is drawn this far below the top, and measureHeight
     * reserves 1.5 times it.
     */
    private final int mMargin = 40;

    private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mCentered = true;
    private int mNumItems;
    private int mCurItem;
    private float mRadius;
    private float mSpacing;
    private TextPaint mTextPaint = null;
    private float mTextSize;
    private StaticLayout mTextLayout = null;
    private String mText;
    /**
     * Opacity driver. Values above 1 are clamped when drawing, so the 1.25 set by showAnim holds
     * full opacity for 0.5 s at 0.5 per second, then fades from 1 to 0 in 2 s.
     */
    private float mAlpha = 0.0f;
    /**
     * Seconds of the previous animated frame; showAnim resets it to 0 so the first frame's large
     * gap is capped.
     */
    private float mLastTS = 0.0f;
    private boolean mAutoHide = true;
    private boolean mShowText = true;

    /**
     * Defaults are 10 items with item 5 current. Sizes scale with display density: radius 4 dp,
     * spacing 20 dp between dot centres, text 50 dp. The font is loaded from the app's assets
     * through CamuApp.
     */
    private void initComponent(Context ctx) {
        mNumItems = 10;
        mCurItem = 5;
        mText = null;

        mPaintPageFill.setStyle(Paint.Style.FILL);
        mPaintPageFill.setColor(Color.rgb(255, 255, 255));
        mPaintPageFill.setAlpha(64);

        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(Color.rgb(0, 0, 0));
        mPaintStroke.setAlpha(255);
        // With a stroke width of 0, pageFillRadius equals mRadius in onDraw, so the outline
        // circles are skipped.
        mPaintStroke.setStrokeWidth(0);

        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(Color.rgb(255, 255, 255));
        mPaintFill.setAlpha(255);

        Typeface filterTextFont = Typeface.createFromAsset(CamuApp.getAssetMgr(), "fonts/Roboto-Thin.ttf");
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTypeface(filterTextFont);
        mTextSize = 50*ctx.getResources().getDisplayMetrics().density;
        mTextPaint.setTextSize(mTextSize);

        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setShadowLayer(1, 0, 0, Color.BLACK);

        mRadius = 4*ctx.getResources().getDisplayMetrics().density;
        mSpacing = 5 * mRadius;
    }

    public CircleIndicator(Context context) {
        super(context, null);
        initComponent(context);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent(context);
    }

    public CircleIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initComponent(context);
    }

    public void rotateTo(float angle) {
        // Throws ClassCastException unless the parent is a RotateLayout. The angle is truncated to
        // an int, and the cached text layout is dropped so it is rebuilt after rotation.
        RotateLayout.LayoutParams lp = (RotateLayout.LayoutParams)getLayoutParams();
        lp.mAngle = (int)angle;
        setLayoutParams(lp);
        mTextLayout = null;
        invalidate();
    }

    public void setShowText(boolean set) {
        mShowText = set;
    }

    public void setItemCount(int cnt) {
        // Does not invalidate or adjust mCurItem; the new count is used at the next measure and
        // draw.
        mNumItems = cnt;
    }

    public void setText(String text) {
        // Rebuilds and redraws only when the text actually changes.
        if (mText == null || !text.equals(mText)) {
            mText = text;
            mTextLayout = null;
            invalidate();
        }
    }

    public void setCurrentItem(int idx, String text) {
        mCurItem = idx;
        // Only the upper bound is clamped: index 12 with 10 items becomes 9.
        if (idx >= mNumItems)
            mCurItem = mNumItems - 1;
        mText = text;
        mTextLayout = null;
        invalidate();
    }

    public void showAnim() {
        // Restarts the fade at full opacity.
        mAlpha = 1.25f;
        mLastTS = 0;
        invalidate();
    }

    public void setAutoHide(boolean set) {
        // Without auto-hide the opacity stops decaying and stays at its current value.
        mAutoHide = set;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw indicators
        if (mNumItems > 1)
        {
            if (mAutoHide && mAlpha > 0) {
                float ts = (float) (System.nanoTime() / 1000000000.0);
                float dt = ts - mLastTS;
                // Caps each step at 0.1 s, so a long gap between frames lowers the opacity by at
                // most 0.05.
                if (dt > 0.1f)
                    dt = 0.1f;
                mLastTS = ts;
                mAlpha -= 0.5f * dt;
                // Requests another frame so the fade keeps running without outside calls.
                postInvalidate();
            }

            // Once faded, nothing is drawn and no further frames are requested.
            if (mAlpha <= 0) {
                mAlpha = 0.0f;
                return;
            }

            float alpha = CamuImageUtils.clamp(mAlpha, 0.0f, 1.0f);
            // The page fill keeps its base opacity of 64 scaled by the fade; the other paints
            // scale from 255.
            mPaintPageFill.setAlpha((int)(64 * alpha));
            mPaintStroke.setAlpha((int)(255 * alpha));
            mPaintFill.setAlpha((int)(255 * alpha));
            mTextPaint.setAlpha((int)(255 * alpha));

            final int width = getWidth();

            int paddingLeft = getPaddingLeft();
            int paddingRight = getPaddingRight();
            int paddingTop = getPaddingTop();

            float shortOffset = paddingTop + mRadius;
            float longOffset = paddingLeft + mRadius;
            if (mCentered)
            {
                // Shifts the row so the dots sit centred. At density 2 (radius 8, spacing 40) with
                // width 1080, no padding and 10 items, this gives 540 - 200 = 340, so the dots run
                // from x = 356 to 716 around a midpoint of 536.
                final float allWidth = (width - paddingLeft - paddingRight) / 2.0f - mNumItems * mSpacing / 2.0f;
                longOffset += allWidth + (mRadius);
            }

            // Shrinks the fill by half the stroke so it sits inside the outline, and outlines are
            // drawn only when the stroke is wider than zero.
            float pageFillRadius = mRadius;
            if (mPaintStroke.getStrokeWidth() > 0)
                pageFillRadius -= (mPaintStroke.getStrokeWidth() / 2.0f);

            //Draw stroked circles
            for (int i = 0; i < mNumItems; i++)
            {
                float dX = longOffset + (i * mSpacing);
                if (mPaintPageFill.getAlpha() > 0)
                    canvas.drawCircle(dX, shortOffset, pageFillRadius, mPaintPageFill);

                if (pageFillRadius != mRadius)
                    canvas.drawCircle(dX, shortOffset, mRadius, mPaintStroke);
            }
            //Draw the filled circle for the current item
            float dX = longOffset + mCurItem * mSpacing;
            canvas.drawCircle(dX, shortOffset, mRadius, mPaintFill);

            if (mTextLayout == null && mText != null && mShowText) {
                // Wrapped to the full view width and centred; the result is cached until the text
                // or rotation changes.
                mTextLayout = new StaticLayout(mText, mTextPaint, getWidth(),
                        Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            }
            if (mTextLayout != null) {
                canvas.save();
                canvas.translate(0, mMargin);
                mTextLayout.draw(canvas);
                canvas.restore();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
    }

    /**
     * EXACTLY takes the given size. Otherwise the width is the spacing per item plus one dot
     * diameter plus padding, for example 10*40 + 16 = 416 at density 2, capped by AT_MOST.
     */
    private int measureWidth(int measureSpec)
    {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY)
            result = specSize;
        else {
            // Calculate the width according the views count
            result = (int)(getPaddingLeft() + getPaddingRight() + (mNumItems * mSpacing) + 2*mRadius);
            if (specMode == MeasureSpec.AT_MOST)
                result = Math.min(result, specSize);
        }
        return result;
    }

    private int measureHeight(int measureSpec)
    {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        else {
            result = (int)(2*mRadius + getPaddingTop() + getPaddingBottom() + 1);
            if (mShowText)
                result += mTextSize + mMargin * 1.5;

            if (specMode == MeasureSpec.AT_MOST)
                result = Math.min(result, specSize);
        }

        return result;
    }
}
