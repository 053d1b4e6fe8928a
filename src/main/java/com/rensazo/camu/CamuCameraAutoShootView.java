/*
 * Panel with a number wheel for choosing an auto-shoot count from 1 to 3, which can be rotated to
 * follow the device angle. The wheel shows indexes 0 to 2, and mAutoShootCnt is kept as index plus
 * one, both when the user scrolls and when setAutoShootCnt moves the wheel. The angle is stored on
 * each rotateTo but applied to the container's RotateLayout params only while the panel is
 * visible, and show(true) applies the latest angle.
 */
package com.rensazo.camu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CamuCameraAutoShootView extends LinearLayout 
{    
    private SelectorWheelView mNumberWheel;
    private LinearLayout mContainer;
    
	/**
	 * Count starting from 1, one more than the wheel index.
	 */
	private int mAutoShootCnt = 1;
	private int mAngle;

	
    public CamuCameraAutoShootView(Context context) 
    {
		super(context);
        initComponent(context);
	}
    

    public CamuCameraAutoShootView(Context context, AttributeSet attrs) 
    {
		super(context, attrs);
        initComponent(context);
	}    

    
    protected void initComponent(Context context) 
    {
		LayoutInflater.from(context).inflate(R.layout.autoshoot_view, this, true);

        mContainer = (LinearLayout) findViewById(R.id.asv_container);
		
		mNumberWheel = (SelectorWheelView) findViewById(R.id.asv_numberWheel);
		// Values 1 to 3, so wheel index 0 shows 1.
		mNumberWheel.setViewAdapter(new ListAdapter(context, 1, 3, 1));
		mNumberWheel.setCurrentItem(mAutoShootCnt - 1);
		mNumberWheel.setVisibleItems(4);
		mNumberWheel.setListener(new SelectorWheelView.SelectorWheelListener()
		{
			@Override
			public void onScrollingStarted(SelectorWheelView wheel)
			{
			}
			
			@Override
			public void onScrollingFinished(SelectorWheelView wheel)
			{
			}
			
			@Override
			public void onItemClicked(SelectorWheelView wheel, int itemIndex)
			{
			}
			
			@Override
			public void onChanged(SelectorWheelView wheel, int oldValue, int newValue)
			{
				// Example: moving the wheel to index 2 sets the count to 3.
				mAutoShootCnt = newValue + 1;
			}
		});
    }

    
    public int getAutoShootCnt() 
    {
    	return mAutoShootCnt;
    }

    
    /**
     * Expects 1 to 3; a cnt of 2 selects wheel index 1.
     */
    public void setAutoShootCnt(int cnt)
    {
    	mAutoShootCnt = cnt;
    	mNumberWheel.setCurrentItem(mAutoShootCnt - 1, true);
    }
    
    
	public void show(boolean set)
	{
		setVisibility(set ? View.VISIBLE : View.GONE);
		if (set)
			updateLayout();
	}
	
	
	public void rotateTo(float angle)
	{
		// Truncated to whole degrees.
		mAngle = (int) angle;
		if (getVisibility() == View.VISIBLE)   
			updateLayout();		
	}	

	
	private void updateLayout()
	{
		// The container must sit in a RotateLayout, or this cast throws.
		RotateLayout.LayoutParams lp = (RotateLayout.LayoutParams) mContainer.getLayoutParams();
		lp.mAngle = mAngle;
		mContainer.setLayoutParams(lp);
		requestLayout();		
	}	
	
		
    private static class ListAdapter extends SelectorWheelView.NumericSelectorWheelAdapter
	{
		public ListAdapter(Context context, int minValue, int maxValue, int current)
		{
			super(context, minValue, maxValue);
			setTextSize(32);
		}
		
		@Override
		protected void configureTextView(TextView view)
		{
			super.configureTextView(view);
			view.setTypeface(Typeface.SANS_SERIF);
		}
		
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent)
		{
			return super.getItem(index, cachedView, parent);
		}
	}
}
