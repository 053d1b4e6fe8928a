/*
 * Horizontal scroller that pages by whole screen widths and can have user scrolling switched off.
 * setCurrentPage scrolls to the page index times the screen width and records the index, which
 * reset() returns to its starting value of -1.
 */
package com.rensazo.camu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class CameraToolbarPager extends HorizontalScrollView
{   
	private boolean	mScrollable = true;
	private int		mCurrentPage = -1;
    
    
	public CameraToolbarPager(Context context) 
	{
		super(context);
		init();
	}
	

	public CameraToolbarPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	
	public CameraToolbarPager(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}	
		
	
	private void init()
	{   	
		setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER);		
	}

	
	public void setScrollingEnabled(boolean enabled)
	{
		mScrollable = enabled;
	}

	
	public boolean isScrollable()
	{
		return mScrollable;
	}

	
	public void setCurrentPage(int idx, boolean immediate)
	{
		// The context must be an Activity or this cast throws. Example: on a 720-pixel-wide
		// screen, page 2 scrolls to x = 1440.
		Point screenSize = CamuImageUtils.getScreenSize((Activity) getContext());
		
		if (immediate) 
			scrollTo(idx * screenSize.x, 0);
		else 
			smoothScrollTo(idx * screenSize.x, 0);
		
		// Recorded at once, even while a smooth scroll is still moving.
		mCurrentPage = idx;
	}
	
	
	public int getCurrentPage() 
	{
		return mCurrentPage;
	}
	
	
	public void reset() 
	{
		mCurrentPage = -1;
	}
	
	
	/**
	 * With scrolling disabled the event is left unhandled instead of being passed to the scroller.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) 
	{
		if (mScrollable)
			return super.onTouchEvent(ev);
		else
			return false;		
	}
	
	
	/**
	 * Disabled scrolling never takes touches away from child views, so they keep receiving them.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) 
	{
		if (!mScrollable)
			return false;
		else				
			return super.onInterceptTouchEvent(ev);
	}	
}
