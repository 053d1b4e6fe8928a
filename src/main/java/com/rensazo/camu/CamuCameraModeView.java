/*
 * A three-button switch between photo, snap and video shooting modes that stores the chosen mode
 * in CamuSettings and reports it to a listener. It reads the saved mode at construction and starts
 * hidden. show(true) highlights the current mode, applies the margins from setPos and expands the
 * view; show(false) collapses it.
 */
package com.rensazo.camu;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class CamuCameraModeView extends LinearLayout {

	/**
	 * These values are persisted through CamuSettings and passed to ModeListener.
	 */
	public static final int MODE_PHOTO	= 0;
	public static final int MODE_SNAP	= 1;
	public static final int MODE_VIDEO	= 2;
	
	
	public interface ModeListener {
		void modeChanged(int newMode);
	}
	
	private SquareImageButton mPhotoBtn;
	private SquareImageButton mSnapBtn;
	private SquareImageButton mVideoBtn;
	
	private int mMode = MODE_PHOTO;
	
	private ModeListener mListener;

	private int mAngle;
	
	private int mPosX;
	private int mPosY;

	
	
	public CamuCameraModeView(Context context) {
		super(context);
		initComponent(context);
	}

	public CamuCameraModeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponent(context);
	}

	protected void initComponent(final Context context) {
		LayoutInflater.from(context).inflate(R.layout.camera_mode_menu, this, true);
		
		mVideoBtn = (SquareImageButton) findViewById(R.id.cmm_videoBtn);
		// mutate() gives this button its own drawable state, so changes to it are not shared with
		// other users of the same resource.
		mVideoBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_video_toggle).mutate());
		mVideoBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				setMode(MODE_VIDEO);
			}
		});
		
		mPhotoBtn = (SquareImageButton) findViewById(R.id.cmm_photoBtn);
		mPhotoBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_instant_toggle).mutate());
		mPhotoBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				setMode(MODE_PHOTO);
			}
		});		
		
		mSnapBtn = (SquareImageButton) findViewById(R.id.cmm_snapBtn);
		mSnapBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_camera_toggle).mutate());
		mSnapBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				setMode(MODE_SNAP);
			}
		});
		
		// Restores the saved mode; it is only highlighted once show(true) or a click runs.
		mMode = CamuSettings.getShootingMode();
		
		setVisibility(GONE);
	}
	
	public void setListener(ModeListener listener) {		
		mListener = listener;
	}
	
	public int getMode() {
		return mMode;
	}

	/**
	 * Every click persists the mode and notifies the listener, even when the same mode is clicked
	 * again.
	 */
	private void setMode(int mode) {
		mMode = mode;
		hilightCurrentMode();
		CamuSettings.setShootingMode(mMode);
		if (mListener != null) {
			mListener.modeChanged(mMode);
		}
	}
	
	/**
	 * Rotates the buttons at once, whether or not the view is visible.
	 */
	public void rotateTo(float angle) {
		mAngle = (int) angle;
		updateLayout();
	}
	
	public void show(boolean set) {		
			updateLayout();
			
			if (set) {				
				hilightCurrentMode();		
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		        // Left margin from x and bottom margin from y; setPos must be called first,
		        // otherwise both margins are 0, and the parent must be a FrameLayout for the cast.
		        lp.setMargins(mPosX, 0, 0, mPosY);
		        CamuUIHelpers.expand(this);
			} else {
				CamuUIHelpers.collapse(this);
			}
	}
	
	public void setPos(int x, int y) {
		mPosX = x;
		mPosY = y;
	}
	
	public boolean isVisible() {
		return getVisibility() == View.VISIBLE;
	}
	
	private void updateLayout() {
		mVideoBtn.rotateTo(mAngle);
		mPhotoBtn.rotateTo(mAngle);
		mSnapBtn.rotateTo(mAngle);
	}

	private void hilightCurrentMode() {
		int selectedColor = getResources().getColor(R.color.cam_mode_selected);				
		
		mVideoBtn.setBackgroundColor(Color.TRANSPARENT);
		mPhotoBtn.setBackgroundColor(Color.TRANSPARENT);
		mSnapBtn.setBackgroundColor(Color.TRANSPARENT);
		
		switch (mMode) {
		// default falls into MODE_PHOTO, so an unknown saved value highlights the photo button.
		default:
		case MODE_PHOTO: mPhotoBtn.setBackgroundColor(selectedColor); break;
		case MODE_SNAP: mSnapBtn.setBackgroundColor(selectedColor); break;
		case MODE_VIDEO: mVideoBtn.setBackgroundColor(selectedColor); break;
		}
	}

}
