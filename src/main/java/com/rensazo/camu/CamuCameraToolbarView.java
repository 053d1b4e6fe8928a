/*
 * Builds the camera toolbar from an inflated layout and switches its buttons' visibility, enabled
 * state, rotation and images as the camera UI mode changes. The shutter, photos, mode, video
 * cancel and video done buttons come from this view's own layout in the constructor. The menu and
 * switch-camera buttons are fetched from the activity by postInit, which must run before
 * setButtonsEnabled, setMenuButtonsVisible or setMode, since those use the menu button without a
 * null check. A capture-only flag keeps the photos and mode buttons hidden in every later
 * showPhotos and showVideoMode call. The shutter's current state lives in its view tag, which
 * setShutterState reads to cross-fade from the old drawable to the new one.
 */
package com.rensazo.camu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class CamuCameraToolbarView extends LinearLayout {

	/**
	 * Shutter states 0 to 3 are stored as the shutter button's tag and select its drawable.
	 */
	public static final int SHUTTER_STATE_PHOTO = 0;
	public static final int SHUTTER_STATE_VIDEO = 1;
	public static final int SHUTTER_STATE_PHOTO_LOCKED = 2;
	public static final int SHUTTER_STATE_VIDEO_LOCKED = 3;
	
	private SquareImageButton mMenuButton = null;
	private SquareImageButton mSwitchcamButton = null;
	private SquareImageButton mPhotosButton = null;
	private SquareImageButton mVideoModeButton = null;
	private SquareImageButton mShutterButton = null;
	private SquareImageButton mVideoCancelButton = null;
	private SquareImageButton mVideoDoneButton = null;
	/**
	 * Starts true, changes only in setButtonsEnabled and is reported by getIsEnabled.
	 */
	private boolean mButtonsEnabled = true;
	/**
	 * While true, showPhotos and showVideoMode keep their buttons GONE even when asked to show
	 * them.
	 */
	private boolean mCaptureOnlyMode = false;
	

	public CamuCameraToolbarView(Context context) {
		super(context);
		initComponent(context);
	}
	
	public CamuCameraToolbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponent(context);
	}


	protected void initComponent(Context context) {
		// Attaching to this view makes the layout's children its own, so the findViewById calls
		// below search them.
		LayoutInflater.from(context).inflate(R.layout.camera_shutterbar, this, true);

		mVideoModeButton = (SquareImageButton) findViewById(R.id.ca_modeButton);
		
		//video cancel/done
		mVideoCancelButton = (SquareImageButton) findViewById(R.id.ca_videoCancelButton);
		// Cancel and done stay hidden until setMode enters the paused-recording mode.
		mVideoCancelButton.setVisibility(View.GONE);
		mVideoDoneButton = (SquareImageButton) findViewById(R.id.ca_videoDoneButton);
		mVideoDoneButton.setVisibility(View.GONE);		
		
		//photos button
		mPhotosButton = (SquareImageButton) findViewById(R.id.ca_photosButton);
		
		//shutter button
		mShutterButton = (SquareImageButton) findViewById(R.id.ca_shutterButton);
		mShutterButton.setEnableRotationScaling(false);
		// Seeding the tag keeps the Integer unboxing in setShutterState from meeting a null tag,
		// which would throw.
		mShutterButton.setTag(SHUTTER_STATE_PHOTO);

		
		mShutterButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The cast requires this view to be inflated with a CamuCameraActivity as its
				// context. Returning true consumes the long press, so no ordinary click follows
				// it.
				CamuCameraActivity activity=(CamuCameraActivity)getContext();
				activity.shutterLongPress();
				return true;
			}
        });
		
		
		//set the photos button default thumbnail
		setPreviousMediaThumb(null);
	}


	// the menu and switch-camera buttons live in the activity's layout, not in this view
	public void postInit(Context context) {
		// These ids are searched in the whole activity window, so this works only after the
		// activity's content view is set.
		mMenuButton = (SquareImageButton) ((Activity)context).findViewById(R.id.ca_menuButton);

		mSwitchcamButton = (SquareImageButton) ((Activity)context).findViewById(R.id.ca_switchCamButton);
		mSwitchcamButton.setEnableRotationScaling(false);
	}
	
	
	/**
	 * Passing false does nothing. Removing the button from the content view and nulling the field
	 * makes every later switch-camera call skip it through the null checks.
	 */
	public void hideButtons(boolean hideSwitchCam) {
		if (hideSwitchCam) {
			ViewGroup contentArea = (ViewGroup) ((Activity) getContext()).findViewById(android.R.id.content);
			View v = contentArea.findViewById(R.id.ca_switchCamButton);
			contentArea.removeView(v);
			mSwitchcamButton = null;
		}
	}
	
	
	/**
	 * Any field may be null here: the menu and switch-camera buttons before postInit, and the
	 * switch-camera button after hideButtons(true).
	 */
	public void rotateButtonsTo(float angle) {
		//rotate if not null
		if (mMenuButton != null)
			mMenuButton.rotateTo(angle);
		if (mSwitchcamButton != null)
			mSwitchcamButton.rotateTo(angle);
		if (mPhotosButton != null)
			mPhotosButton.rotateTo(angle);
		if (mVideoModeButton != null)
			mVideoModeButton.rotateTo(angle);
		if (mShutterButton != null)
			mShutterButton.rotateTo(angle);
	}


	public boolean getIsEnabled() {
		return mButtonsEnabled;
	}
	
	

	// .............................................................................................
	// Buttons visibility functions
	
	public void setButtonsEnabled(boolean set) {
		// GONE also drops the buttons from layout. The shutter, by contrast, stays visible and is
		// only disabled.
		int vis = set ? View.VISIBLE : View.GONE;
		mMenuButton.setVisibility(vis);
		
		if (mSwitchcamButton != null) {
			mSwitchcamButton.setVisibility(vis);
		}	
		
		
		mShutterButton.setEnabled(set);
		
		mButtonsEnabled = set;
	}


	public void showPhotos(boolean show) {
		if (!show) {
			mPhotosButton.setVisibility(View.GONE);
		} else { 
			// Even when shown, the button stays GONE in capture-only mode.
			mPhotosButton.setVisibility(mCaptureOnlyMode ? View.GONE : View.VISIBLE);
		}
	}
	
	
	public void setSwitchCamSelected(boolean selected) {
		if (mSwitchcamButton != null)
			mSwitchcamButton.setSelected(selected);
	}

	private void showSwitchCam(boolean show) {
		if (mSwitchcamButton != null)
			mSwitchcamButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	

	/**
	 * A null bitmap is replaced by a 128 by 128 bitmap filled with one colour and given rounded
	 * corners of radius 5.
	 */
	public void setPreviousMediaThumb(Bitmap bmp) {
		if (bmp == null) {
			//use the default image
			bmp = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(0x7F7F7F7F);
			bmp = CamuImageUtils.getRoundedCornerBitmap(getContext(), bmp, 5, bmp.getWidth(), bmp.getHeight());
		}
		
		mPhotosButton.setImageBitmap(bmp);
	}
	
	
	private void showVideoMode(boolean show) {
		// Visible only when show is true and capture-only mode is off. For example, show true with
		// capture-only on gives GONE.
		mVideoModeButton.setVisibility(show && !mCaptureOnlyMode ? View.VISIBLE : View.GONE);
	}
	
	
	// .............................................................................................

	public void setMenuButtonsVisible(boolean set) {
		mMenuButton.setVisibility(set ? View.VISIBLE : View.GONE);
		// This does nothing if the switch-camera button was removed by hideButtons.
		showSwitchCam(set);
	}


	// this is how we alternate GUI elements depending on mode or state
	public void setMode(int mode) {

		// Each branch sets all six of menu, cancel, done, switch camera, mode and photos, so the
		// result depends only on the mode given and not on the previous one.
		if (mode == CamuLib.CAMERAUIMODE_READYTORECORD) {
			mMenuButton.setVisibility(View.GONE);
			mVideoCancelButton.setVisibility(View.GONE);
			mVideoDoneButton.setVisibility(View.GONE);
			showSwitchCam(true);
			showVideoMode(true);
			showPhotos(true);

		} else 
		if (mode == CamuLib.CAMERAUIMODE_RECORDINGVIDEO) {
			// While recording, the mode and photos buttons are hidden so only the shutter and
			// switch camera remain.
			mMenuButton.setVisibility(View.GONE);
			mVideoCancelButton.setVisibility(View.GONE);
			mVideoDoneButton.setVisibility(View.GONE);
			showSwitchCam(true);
			showVideoMode(false);
			showPhotos(false);
			
		} else 
		if (mode == CamuLib.CAMERAUIMODE_RECORDINGVIDEO_PAUSED) {
			mMenuButton.setVisibility(View.GONE);
			// Only the paused state offers cancel and done.
			mVideoCancelButton.setVisibility(View.VISIBLE);
			mVideoDoneButton.setVisibility(View.VISIBLE);
			showSwitchCam(true);
			showVideoMode(false);
			showPhotos(false);
			
		} else 
		if (mode == CamuLib.CAMERAUIMODE_POSTSHARE_NOEDIT || mode == CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO
				|| mode == CamuLib.CAMERAUIMODE_POSTEDITANDSHARE || mode == CamuLib.CAMERAUIMODE_VIDEORECORDED) {
			// These post-capture and editing modes hide switch camera but keep the mode and photos
			// buttons.
			mMenuButton.setVisibility(View.GONE);
			mVideoCancelButton.setVisibility(View.GONE);
			mVideoDoneButton.setVisibility(View.GONE);
			showSwitchCam(false);
			showVideoMode(true);
			showPhotos(true);			
		} else {
			//CAMERA MODE
			mMenuButton.setVisibility(View.VISIBLE);
			mVideoCancelButton.setVisibility(View.GONE);
			mVideoDoneButton.setVisibility(View.GONE);
			showSwitchCam(true);
			showVideoMode(true);
			showPhotos(true);
		}
	}


	// .............................................................................................
	// the shutter button has 4 states: photo, video, photo locked, video locked

	private Drawable getShutterDrawableForState(int state) {
		switch (state) {
			case SHUTTER_STATE_VIDEO: return getResources().getDrawable(R.drawable.shutter_video);
			case SHUTTER_STATE_PHOTO_LOCKED: return getResources().getDrawable(R.drawable.shutter_locked);
			case SHUTTER_STATE_VIDEO_LOCKED: return getResources().getDrawable(R.drawable.shutter_video_locked);
			// SHUTTER_STATE_PHOTO and any value outside 1 to 3 both get the plain shutter
			// drawable.
			default: return getResources().getDrawable(R.drawable.shutter);
		}
	}



	/**
	 * Mode-button states are the CamuCameraModeView modes, not the SHUTTER_STATE constants; any
	 * other value shows the instant toggle.
	 */
	private Drawable getVideoModeDrawableForState(int mode) {
		switch (mode) {
			case CamuCameraModeView.MODE_SNAP: return getResources().getDrawable(R.drawable.ic_camera_toggle);
			case CamuCameraModeView.MODE_VIDEO: return getResources().getDrawable(R.drawable.ic_video_toggle);
			default: return getResources().getDrawable(R.drawable.ic_instant_toggle);
		}
	}



	public void setModeButtonState(int mode) {
		mVideoModeButton.setImageDrawable(getVideoModeDrawableForState(mode));
	}



	/**
	 * The no-argument Handler binds to the calling thread's Looper, so this must be called from a
	 * thread that has one. The runnable runs about 10 ms later. It reads the tag at that moment,
	 * so two quick calls chain: the second fades from the first call's target.
	 */
	public void setShutterState(final int state) {
		
		// defer the update slightly and cross-fade to the new shutter drawable
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
	   	     public void run() {
	   	    	int oldState = (Integer)mShutterButton.getTag();
	   			// A repeated state does nothing. For example, tag 0 and state 1 fade from shutter
	   			// to shutter_video over 300 ms, then the tag becomes 1.
	   			if (oldState != state) {
	   				TransitionDrawable transition;
	   				Drawable drawables[] = { getShutterDrawableForState(oldState), getShutterDrawableForState(state) };
	   				transition = new TransitionDrawable(drawables);
					transition.setCrossFadeEnabled(true);
					mShutterButton.setImageDrawable(transition);
	   				transition.startTransition(300);
	   				mShutterButton.setTag(state);
	   			}    	    	     
	   	    }
	   	}, 10);			
	}

	
	/**
	 * Turning the flag off does not re-show anything. The buttons return only on the next setMode,
	 * showPhotos or showVideoMode call.
	 */
	public void setCaptureOnlyMode(boolean set) {
		mCaptureOnlyMode = set;
		
		if (set) {
			showPhotos(false);
			showVideoMode(false);

		}
	}
	
	public boolean captureOnlyMode() {
		return mCaptureOnlyMode;
	}

}
