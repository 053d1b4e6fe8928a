/*
 * Bottom bar with one or two buttons that slides in and out with animations. The singleButton
 * attribute picks which layout is inflated; the right button may be absent, leaving it null, so
 * the right-side setters check for it. show and dismiss share mHideAnimRunning, so a show during a
 * running hide cancels it and the hide's end listener then leaves the view visible.
 */
package com.rensazo.camu;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

public class BottomPopupView extends LinearLayout
{
	private Animation mShowAnim;
	private Animation mHideAnim;
	/**
	 * True only between dismiss() starting the hide animation and either its end or a later
	 * show(); the end listener hides the view only while it is set.
	 */
	private boolean mHideAnimRunning = false;
	private Button mTextLeft;
	private Button mTextRight;
	private LinearLayout mRoot;

	public BottomPopupView(Context context)
	{
		super(context);
		initComponent(context, null, 0);
	}


	public BottomPopupView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initComponent(context, attrs, 0);
	}

	
	/**
	 * defStyle is passed as the default style attribute; both constructors pass 0.
	 */
	protected void initComponent(Context context, AttributeSet attrs, int defStyle)
	{
	    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomPopupView, defStyle, 0);
	    boolean single = a.getBoolean(R.styleable.BottomPopupView_singleButton, false);
	    a.recycle();

	    if (single)
			LayoutInflater.from(context).inflate(R.layout.bottom_popup_single, this, true);
	    else
			LayoutInflater.from(context).inflate(R.layout.bottom_popup_double, this, true);
	    
		mShowAnim = AnimationUtils.loadAnimation(context, R.anim.bottom_popup_anim_show);
		mHideAnim = AnimationUtils.loadAnimation(context, R.anim.bottom_popup_anim_hide);
		mHideAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Skipped when show() ran during the hide, since show clears the flag and the view
				// must stay visible.
				if (mHideAnimRunning)
				{
					clearAnimation();
					setVisibility(View.GONE);
					mHideAnimRunning = false;
				}
			}
		});
		
		mTextLeft = (Button) findViewById(R.id.bp_text_left);
		mTextRight = (Button) findViewById(R.id.bp_text_right);
		mRoot = (LinearLayout) findViewById(R.id.bp_root);
		// Starts visible without animation, so a first show() does nothing until dismiss() has
		// run.
		setVisibility(View.VISIBLE);
	}
	
	public void setListenerLeft(OnClickListener listener)
	{
		mTextLeft.setOnClickListener(listener);
	}
	
	public void setTextLeft(CharSequence text)
	{
		mTextLeft.setText(text);
	}
	
	public void setListenerRight(OnClickListener listener)
	{
		if (mTextRight != null)
			mTextRight.setOnClickListener(listener);
	}
	
	public void setTextRight(CharSequence text)
	{
		if (mTextRight != null)
			mTextRight.setText(text);
	}
	
	/**
	 * green picks the green selector, otherwise the white one; nothing changes when there is no
	 * right button.
	 */
	public void setRightTextStyle(boolean green)
	{
		if (mTextRight != null)
		{
			if (green)
				mTextRight.setTextColor(getContext().getResources().getColorStateList(R.drawable.greentextbtn_color_selector));
			else
				mTextRight.setTextColor(getContext().getResources().getColorStateList(R.drawable.whitebtn_color_selector));
		}
	}
	
	public void setColor(int color)
	{
		mRoot.setBackgroundColor(color);
	}

	
	/**
	 * Also runs while a hide is still animating: clearAnimation stops it and the show animation
	 * replaces it.
	 */
	public void show() 
	{
		if (getVisibility() != View.VISIBLE || mHideAnimRunning) 
		{
			mHideAnimRunning = false;
			clearAnimation();
			startAnimation(mShowAnim);
			setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * The view stays visible until the hide animation ends; calling again before then restarts the
	 * hide.
	 */
	public void dismiss() 
	{
		if (getVisibility() != View.GONE) 
		{
			startAnimation(mHideAnim);
			mHideAnimRunning = true;
		}
	}
}
