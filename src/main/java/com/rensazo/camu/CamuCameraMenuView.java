/*
 * A pop-up menu for picking the capture mode (normal, square, 2/3/4 collage or split), with flash,
 * auto timer and super focus buttons beside it. It inflates a large layout with fade animations on
 * screens over 6 inches and a smaller layout with menu animations otherwise, then starts hidden.
 * show() animates the menu in, sizes and rotates the grid, and marks the active mode's button;
 * dismiss() starts the hide animation, and its end listener sets the view to GONE. Mode buttons
 * carry their mode in a tag and route through setMode, which updates the one shared CameraMode
 * object and notifies the listener. setMaxSize must be called before show(), because updateLayout
 * reads it.
 */
package com.rensazo.camu;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class CamuCameraMenuView extends LinearLayout {

    
    /**
     * Listener for any change in camera mode
     */
    public interface CameraModeListener {
        /**
         * setMode always passes -1 as clickedMode, button clicks included; activeMode is the live
         * shared object and already holds the new mode.
         */
        void cameraModeChanged(int clickedMode, CameraMode activeMode);
    }
    
    /** Camera mode object.
     * Used to keep track of current camera mode set
     */
    public static class CameraMode {
        
        /**
         * These values are stored in the mode buttons' tags and in mCaptureMode;
         * updateSelectedMode maps each one to a single button.
         */
        public static final int CAPTURE_MODE_NORMAL = 0;
        public static final int CAPTURE_MODE_SQUARE = 1;
        public static final int CAPTURE_MODE_COLLAGE_2 = 2;
        public static final int CAPTURE_MODE_COLLAGE_3 = 3;
        public static final int CAPTURE_MODE_COLLAGE_4 = 4;
        public static final int CAPTURE_MODE_SPLIT = 5;

        /**
         * Starts at 0, which is CAPTURE_MODE_NORMAL.
         */
        int mCaptureMode;        
    }

    /**
     * Set by dismiss() and cleared when the hide animation ends or when show() interrupts it;
     * while it is set the view is still drawn but isVisible() reports false.
     */
    private boolean mHideAnimRunning = false;

    private Animation mShowAnim;

    private Animation mHideAnim;

    private LinearLayout mGridLayout;

    private SquareImageButton mFlashButton;

    private SquareImageButton mAutoTimerButton;

    private SquareImageButton mSuperFocusButton;

    private SquareImageButton mNormalModeButton;

    private SquareImageButton mSquareModeButton;

    private SquareImageButton mCollage2ModeButton;

    private SquareImageButton mCollage3ModeButton;

    private SquareImageButton mCollage4ModeButton;

    private SquareImageButton mSplitModeButton;

    /**
     * Whole degrees, truncated from rotateTo's float; updateLayout copies it into the grid's
     * RotateLayout params.
     */
    private int mAngle;

    /** Maximum allowed dimensions of this view */
    private Point mMaxSize;

    /** Camera mode object, what holds the current camera mode */
    private CameraMode mActiveMode = new CameraMode();
    
    /** Listener object, who listens to this view */
    private CameraModeListener mListener;

    /**
     * Read only in initComponent, which runs from the constructor before hideButtons can set
     * either flag, so both buttons are always looked up.
     */
    private boolean mHideFlash;

    private boolean mHideSuperFocus;
        
    public CamuCameraMenuView(Context context) {
        super(context);
        initComponent(context);
    }

    public CamuCameraMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent(context);
    }

    public void setListener(CameraModeListener l) {
        mListener = l;
    }

    /**
     * Returns the live object, not a copy, so later setMode calls show through to holders of it.
     */
    public CameraMode getActiveMode() {
        return mActiveMode;
    }

    /**
     * True for every mode except normal, so collage and split count here as well as square.
     */
    public boolean isSquareMode() {
    	return mActiveMode.mCaptureMode != CameraMode.CAPTURE_MODE_NORMAL;
    }
    
    private void updateMode(int clickedMode) {
        if (mListener != null)
            mListener.cameraModeChanged(clickedMode, mActiveMode);
    }
    
    /**
     * Notifies only on a real change, so re-selecting the active mode is silent; it does not
     * refresh button selection.
     */
    public void setMode(int captureMode) {
    	if (captureMode != mActiveMode.mCaptureMode) {
    		mActiveMode.mCaptureMode = captureMode;
    		updateMode(-1);
    	}
    }

    protected void initComponent(Context context) {
    	// E.g. a 7-inch screen gets camera_menu_large with fades, and a 5-inch phone gets
    	// camera_menu with the show/hide animations.
    	if (CamuUIHelpers.getScreenSizeInInches() > 6f) {
			LayoutInflater.from(context).inflate(R.layout.camera_menu_large, this, true);
			mShowAnim = AnimationUtils.loadAnimation(context, R.anim.gen_fade_in);
	        mHideAnim = AnimationUtils.loadAnimation(context, R.anim.gen_fade_out);
		} else {
			LayoutInflater.from(context).inflate(R.layout.camera_menu, this, true);
			mShowAnim = AnimationUtils.loadAnimation(context, R.anim.cam_menu_show);
	        mHideAnim = AnimationUtils.loadAnimation(context, R.anim.cam_menu_hide);
		}
                
        // updateLayout casts this view's params to RotateLayout.LayoutParams, so both layouts must
        // place cmp_grid inside a RotateLayout.
        mGridLayout = (LinearLayout) findViewById(R.id.cmp_grid);         
        
        if (!mHideFlash)
        	mFlashButton = (SquareImageButton) findViewById(R.id.cm_flash);
        
        mAutoTimerButton = (SquareImageButton) findViewById(R.id.cm_auto);
        
        if (!mHideSuperFocus)
        	mSuperFocusButton = (SquareImageButton) findViewById(R.id.cm_blur);

        mNormalModeButton = (SquareImageButton) findViewById(R.id.cm_full);
        // The tag is boxed as an Integer and unboxed by mModeButtonListener.
        mNormalModeButton.setTag(CameraMode.CAPTURE_MODE_NORMAL);
        mNormalModeButton.setOnClickListener(mModeButtonListener);
        
        mSquareModeButton = (SquareImageButton) findViewById(R.id.cm_square); 
        mSquareModeButton.setTag(CameraMode.CAPTURE_MODE_SQUARE);
        mSquareModeButton.setOnClickListener(mModeButtonListener);
        
        mCollage2ModeButton = (SquareImageButton) findViewById(R.id.cm_collage_2); 
        mCollage2ModeButton.setTag(CameraMode.CAPTURE_MODE_COLLAGE_2);
        mCollage2ModeButton.setOnClickListener(mModeButtonListener);
        
        mCollage3ModeButton = (SquareImageButton) findViewById(R.id.cm_collage_3); 
        mCollage3ModeButton.setTag(CameraMode.CAPTURE_MODE_COLLAGE_3);
        mCollage3ModeButton.setOnClickListener(mModeButtonListener);
        
        mCollage4ModeButton = (SquareImageButton) findViewById(R.id.cm_collage_4); 
        mCollage4ModeButton.setTag(CameraMode.CAPTURE_MODE_COLLAGE_4);
        mCollage4ModeButton.setOnClickListener(mModeButtonListener);
        
        mSplitModeButton = (SquareImageButton) findViewById(R.id.cm_split); 
        mSplitModeButton.setTag(CameraMode.CAPTURE_MODE_SPLIT);
        mSplitModeButton.setOnClickListener(mModeButtonListener);
        
        // Completes a dismiss only if the flag is still set, so a show() that cleared it
        // mid-animation keeps the menu visible.
        mHideAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation a
					) {}
			
			@Override
			public void onAnimationRepeat(Animation a
					) {}
			
			@Override
			public void onAnimationEnd(Animation a) {
				if (mHideAnimRunning) {
					clearAnimation();
					setVisibility(View.GONE);
					mHideAnimRunning = false;
				}
			}
		});        
        // Starts hidden so that the first show() plays the entry animation.
        setVisibility(View.GONE);
    }

    public boolean isVisible() {
    	return getVisibility() != View.GONE && !mHideAnimRunning;
	}

    public void setMaxSize(Point size) {
        mMaxSize = size;
    }

    public void show() {
        // Restarts the show animation when the menu is hidden or fading out; the flag is cleared
        // first so the hide listener won't then set it GONE.
        if (getVisibility() != View.VISIBLE || mHideAnimRunning) {
            mHideAnimRunning = false;
        	clearAnimation();
            startAnimation(mShowAnim);
            setVisibility(View.VISIBLE);        
        }
        // Runs on every call, even when the menu was already visible, so the size, angle and
        // selection are refreshed.
        updateLayout();
        updateSelectedMode();
    }

    /**
     * Clears all six mode buttons, then selects one; an unknown mode leaves none selected, and the
     * collage modes also deselect the auto timer.
     */
    public void updateSelectedMode() {
        mNormalModeButton.setSelected(false);
        mSquareModeButton.setSelected(false);
        mCollage2ModeButton.setSelected(false);
        mCollage3ModeButton.setSelected(false);
        mCollage4ModeButton.setSelected(false);
        mSplitModeButton.setSelected(false);
        
        switch (mActiveMode.mCaptureMode) {
        case CameraMode.CAPTURE_MODE_NORMAL:
            mNormalModeButton.setSelected(true);
            break;
        case CameraMode.CAPTURE_MODE_COLLAGE_2:
            mCollage2ModeButton.setSelected(true);
            mAutoTimerButton.setSelected(false);
            break;
        case CameraMode.CAPTURE_MODE_COLLAGE_3:
            mCollage3ModeButton.setSelected(true);
            mAutoTimerButton.setSelected(false);
            break;
        case CameraMode.CAPTURE_MODE_COLLAGE_4:
            mCollage4ModeButton.setSelected(true);
            mAutoTimerButton.setSelected(false);
            break;
        case CameraMode.CAPTURE_MODE_SPLIT:
            mSplitModeButton.setSelected(true);
            break;
        case CameraMode.CAPTURE_MODE_SQUARE:
            mSquareModeButton.setSelected(true);
            break;
        }
    }

    public void dismiss() {
        // Ignored while already hidden or hiding, so the hide animation is never restarted.
        if (getVisibility() != View.GONE && !mHideAnimRunning) {
            startAnimation(mHideAnim);
            mHideAnimRunning = true;
        }
    }

    public void rotateTo(float newAngle) {
        mAngle = (int) newAngle;
        // Checks VISIBLE rather than isVisible(), so it also relayouts during a fade-out; when
        // hidden, show() applies the stored angle later.
        if (getVisibility() == View.VISIBLE) {
            updateLayout();
        }
    }

    /**
     * Sets the mode from the clicked button's tag, then refreshes selection; the listener fires
     * only if the mode actually changed.
     */
    private OnClickListener mModeButtonListener = new OnClickListener() {
        
        public void onClick(View v) {
            setMode((Integer) v.getTag());
            updateSelectedMode();  
        }
    };

    /**
     * Makes the grid a square whose side is mMaxSize.x: e.g. a max size of 720x1280 gives a
     * 720x720 grid rotated by mAngle.
     */
    private void updateLayout() {

        RotateLayout.LayoutParams lp = (RotateLayout.LayoutParams) mGridLayout.getLayoutParams();
        lp.width = mMaxSize.x;
        lp.height = mMaxSize.x;
        lp.mAngle = mAngle;
        mGridLayout.setLayoutParams(lp);
        mGridLayout.requestLayout();

    }

	/**
	 * Hides the containers around the buttons and nulls the references, so the flash and super
	 * focus setters below become no-ops; passing false does not restore anything.
	 */
	public void hideButtons(boolean hideFlash, boolean hideSuperFocus) {
		mHideFlash = hideFlash;
		mHideSuperFocus = hideSuperFocus;
		
		if (hideFlash) {
			View v = mGridLayout.findViewById(R.id.cm_flash_container);
			v.setVisibility(View.GONE);
			mFlashButton = null;
		}
		
		if (hideSuperFocus) {
			View v = mGridLayout.findViewById(R.id.cm_blur_container);
			v.setVisibility(View.GONE);
			mSuperFocusButton = null;
		}
	}

	public void setFlashButtonSelected(boolean selected) {
		if (mFlashButton != null)
			mFlashButton.setSelected(selected);
	}

	public void setFlashButtonEnabled(boolean enabled) {
		if (mFlashButton != null)
			mFlashButton.setEnabled(enabled);
	}

	public void setSuperFocusSelected(boolean set) {
		if (mSuperFocusButton != null)
			mSuperFocusButton.setSelected(set);
	}

	/**
	 * The auto timer button is never nulled, so no null check is needed here.
	 */
	public void setAutoTimerButtonSelected(boolean selected) {
		mAutoTimerButton.setSelected(selected);
	}
	
	public void setAutoTimerButtonEnabled(boolean enabled) {
		mAutoTimerButton.setEnabled(enabled);
	}

}
