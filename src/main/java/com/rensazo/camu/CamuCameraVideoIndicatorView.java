/*
 * Shows the elapsed recording time as mm:ss and lets callers set the flash button's selected and
 * enabled state. While this view is visible, a runnable re-reads CamuLib.getCurrentRecordingTime
 * about every 200 ms and reposts itself. Visibility changes start or stop that loop through
 * mRunning.
 */
package com.rensazo.camu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class CamuCameraVideoIndicatorView extends LinearLayout {
	
	private TextView mTimeText=null;
	private SquareImageButton mFlashButton = null;
	private int mPos=0;
	private boolean mRunning = false;
	
	public CamuCameraVideoIndicatorView(Context context) {
		super(context);
		
		init(context);
	}
		
	public CamuCameraVideoIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.camera_videoindicator, this, true);
		mTimeText = (TextView) findViewById(R.id.cvi_time);
		mFlashButton = (SquareImageButton) findViewById(R.id.cvi_flashButton);
	}
	
	public void setFlashButtonSelected(boolean selected) {
		if (mFlashButton != null) {
			mFlashButton.setSelected(selected);
		}
	}
	
	public void setFlashButtonEnabled(boolean enabled) {
		if (mFlashButton != null) {
			mFlashButton.setEnabled(enabled);
		}
	}	
	
	private Runnable mAnimRunner = new Runnable() {
        public void run() {
        	// The recording time is scaled by 1000 into milliseconds. For example, 75.4 gives
        	// 75400 ms, so minutes are 1 - 0 = 1 and seconds are 75 - 60 = 15, shown as "01:15".
        	// Subtracting whole hours makes the minutes wrap at 60.
        	mPos = (int)(CamuLib.getCurrentRecordingTime()*1000);

        	// mm:ss of the current recording
        	mTimeText.setText(String.format("%02d:%02d", 
            		TimeUnit.MILLISECONDS.toMinutes(mPos) - TimeUnit.HOURS.toMinutes(
            				TimeUnit.MILLISECONDS.toHours(mPos)),
            				TimeUnit.MILLISECONDS.toSeconds(mPos) - TimeUnit.MINUTES.toSeconds(
            						TimeUnit.MILLISECONDS.toMinutes(mPos))));
        	
        	step();
        }
    };
    
    private void step() {
        // No callbacks are removed when hiding. The loop simply stops reposting after its next run
        // once mRunning is false.
        if (mRunning) {
        	postDelayed(mAnimRunner, 200);
        }
    }
    
    
    @Override
	 public void onVisibilityChanged(View changedView, int visibility) {
	        super.onVisibilityChanged(changedView, visibility);
	        if (visibility == View.VISIBLE)
	            show(true);
	        else
	            show(false);
	    }	
    
    
    private void show(boolean set) {
        // The guard keeps repeated VISIBLE notifications from starting a second posting loop
        // alongside the first.
        if (mRunning != set) {
            mRunning = set;
            if (mRunning) {
            	step();
            }
        }
    }	
		
}
