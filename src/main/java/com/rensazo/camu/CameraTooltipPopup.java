/*
 * Shows one shared tooltip popup at a time with a line of text, placed relative to an anchor view
 * or at the top of the activity's content. show reuses mInstance when it exists, changing only its
 * text and position; a new instance is built only after dismiss has cleared it. Each instance
 * closes itself five seconds after it is built.
 */
package com.rensazo.camu;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class CameraTooltipPopup extends PopupWindow
{
	private static CameraTooltipPopup mInstance = null;
	
	
	/**
	 * Show popup tooltip at location, temporarily
	 * anchor, optional anchor to place popup
	 * y_offset, mandatory, explicit offset for popup 
	 */
	public static CameraTooltipPopup show(Activity context, ViewGroup anchor, int y_offset, String text1)
	{
		// Width is fixed when the popup is built: two thirds of the anchor's width, or full width
		// without an anchor; a later show with another anchor keeps the old width.
		if (mInstance == null)
		{
			ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.camera_tooltip_popup, anchor, false);
			int width = (anchor == null) ? android.view.ViewGroup.LayoutParams.FILL_PARENT : anchor.getWidth() * 2 / 3;
			mInstance = new CameraTooltipPopup(layout, width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, false);
		}

	    TextView text = (TextView) mInstance.getContentView().findViewById(R.id.tip_text1);
	    text.setText(text1);
			
	    if (anchor != null)
	    {	    
			int[] loc = new int[2];

			// measure(0, 0) leaves both directions unspecified, giving the content's natural
			// height before it has been laid out.
			mInstance.getContentView().measure(0, 0);
			anchor.getLocationOnScreen(loc);
			// Example: anchor top at y = 800, anchor height 100, popup height 60 gives offset =
			// 800 - 100 + 30 = 730, then y_offset is added.
			int offset = loc[1] - anchor.getHeight() + mInstance.getContentView().getMeasuredHeight()/2;		
			mInstance.showAtLocation(anchor, Gravity.TOP, 0, offset + y_offset);
	    }
	    else
	    {
	    	View parent = context.findViewById(android.R.id.content);	    	
	    	// Without a content view there is nothing to attach to, so null is returned and the
	    	// shared instance stays unshown.
	    	if (parent == null)
	    		return null;
			mInstance.showAtLocation(parent, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, y_offset);
	    }
		
		return mInstance;
	}

	
	public static void dismissAll() 
	{
		if (mInstance != null)
			mInstance.dismiss();
	}	

	
	public CameraTooltipPopup(Context context)
	{
		super(context);
	}	
	
	
	private CameraTooltipPopup(View contentView, int width, int height, boolean focusable) 
	{
		super(contentView, width, height, focusable);
		
		// The timer starts when the popup is built, not at each show, so a reused instance still
		// closes five seconds after it was first made.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				dismiss();
			}
		}, 5000); 
		
		setAnimationStyle(R.style.TooltipAnimationPopup);
	}
	
	 
	/**
	 * Also drops the shared instance, so the next show builds a new popup, with its own
	 * auto-dismiss, for the activity that shows it.
	 */
	@Override
	public void dismiss() 
	{
		super.dismiss();
		if (mInstance == this)
			mInstance = null;
	}	
}
