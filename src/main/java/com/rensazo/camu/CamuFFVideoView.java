package com.rensazo.camu;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;

/**
 * 
 * Video player view backed by a native player, drawing decoded frames into a bitmap.
 * 
 * This class is meant to be used in conjunction with {@link android.widget.MediaController MediaController} but
 * you could manually create an instance of MediaController and give it to this class via
 * {@link #setMediaController}.
 * 
 * This class supports the following scaling methods:
 * <ul>
 * <li>SCALE_FILL: Fill entire view area and stretch video to fill it.
 * <li>SCALE_FILL_KEEP_VIDEO_ASPECT: Keep video aspect ratio and fill shortest axis of the video.
 * </ul>
 * In any case the video will never be displayed at resolution higher than the one represented by the video file.
 * 
 * Note also that the native player object is not instantiated until you call 'open'. This is so that you can setup
 * listeners first. That means also that until this object isn't opened it will
 * not behave as expected when any of the MediaPlayer interface methods are called
 *
 */
public class CamuFFVideoView extends View implements MediaController.MediaPlayerControl
{
	/** TAG used for logging */
	private static final String TAG = "CamuFFVideoView";
	
	/**
	 * Event codes passed by the native player to videoEvent; the values must match what the native
	 * side sends.
	 */
	private static final int ET_PREPARED = 1;
	private static final int ET_NEW_FRAME = 0;
	private static final int ET_FINISHED = 2;
	private static final int ET_ERROR = 3;
	
	/** index of the array where video width info will be kept */
	private static final int PARAM_WIDTH = 0;
	/** index of the array where video height info will be kept */
	private static final int PARAM_HEIGHT = 1;
	/** index of the array where video rotation info will be kept */
	private static final int PARAM_ROTATION = 2;
	/** index of the array where video duration info will be kept */
	private static final int PARAM_DURATION = 3;
	
	/** Handle to the native player instance */
	private long mInst = 0;
	
	/** listener to call when video is prepared */
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	/** listener to call when video play has finished */
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	/** listener to call when an error occurs */
	private MediaPlayer.OnErrorListener mOnErrorListener;
	/** bitmap where video is drawn */
	private Bitmap mVideoBmp;
	/** current destination rectangle. The image will be drawn here */
	private Rect mDstRect;
	/** the paint used to draw */
	private Paint mPaint;
	/** true if video is currently playing */
	private boolean mIsPlaying = false;
	/** true if video was paused because the view was hidden */
	private boolean mBackgroundPaused = false;
	/** the media controller used to control video */
	private MediaController mMediaController;
	/** array containing video parameters */
	private int[] mVideoParams = new int[5];
	
	/** The value used for video user-defined rotation. */
	private int mCustomAngle = 0;
	
	/** No rotation of video. @see #setRotateMode(int) */
    public static final int ROTATE_NO_ORIENTATION = 0;
    
    /**
     * Makes the video be rotated according to the angle specified in the video file.
     * @see #setRotateMode(int)
     */
    public static final int ROTATE_USE_VIDEO_ORIENTATION = 1;
    
    /** 
     * Makes the video be rotated by the angle specified when {@link #setRotationAngle(int)} is called.
     * @see #setRotateMode(int)
     */
    public static final int ROTATE_USE_SPECIFIED_ANGLE = 2;
	
	/** Do not preserve aspect ratio. Video will fill entire view */
	public static final int SCALE_FILL = 0;
	/** Preserve aspect ratio while rotating the video and ensuring it fits inside the view */
	public static final int SCALE_FILL_KEEP_VIDEO_ASPECT = 1;
	
	/** Current aspect mode. see {@link #SCALE_FILL} */
	private int mVideoAspectMode = SCALE_FILL;
	/** Current rotation mode. @see ROTATE_NO_ORIENTATION */
	private int mVideoRotateMode = ROTATE_USE_VIDEO_ORIENTATION;
	
	/** Runnable to call when a video is prepared */
	private Runnable mPreparedRunnable = new Runnable()
	{
		public void run()
		{
			// Runs on the UI thread via post, so view size and bitmap creation happen where
			// drawing does; the bitmap is only created once both the video is prepared and the
			// view has a non-zero size.
			setupVideo(getWidth(), getHeight());
			if (mOnPreparedListener != null)
				mOnPreparedListener.onPrepared(null);
		}
	};
	/** Runnable to call when a video has finished playing */
	private Runnable mCompletionRunnable = new Runnable()
	{
		public void run()
		{
			if (mOnCompletionListener != null)
				mOnCompletionListener.onCompletion(null);
		}
	};
	/** Runnable to call when an error occurs */
	private Runnable mErrorRunnable = new Runnable()
	{
		public void run()
		{
			if (mOnErrorListener != null)
				mOnErrorListener.onError(null, 0, 0);
		}
	};
	/** Runnable to call to set the value of 'keepscreenOn' for this view. Allows to do it from any thread */
	private Runnable mSetScreenOn = new Runnable()
	{
		public void run()
		{
			// Reads mIsPlaying at run time rather than at post time, so several quick setPlaying
			// calls end with the latest state.
			setKeepScreenOn(mIsPlaying);
		}
	};
	
	/**
	 * Class constructor used for dynamic instantiation
	 * @param context the application context
	 */
	public CamuFFVideoView(Context context)
	{
		super(context);
	}
	
	/**
	 * GUI system uses this one to instantiate this class via inflater
	 * @param context Application context
	 * @param set set of attributes associated to this view
	 */
	public CamuFFVideoView(Context context, AttributeSet set)
	{
		super(context, set);
	}
	
	/**
	 * GUI system uses this one to instantiate this class via inflater
	 * @param context Application context
	 * @param attrs set of attributes associated to this view
	 * @param defStyle the default style to apply to this view
	 */
	public CamuFFVideoView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Opens the given video file so that it can be played. It also binds the associated
	 * {@link android.widget.MediaController} to it, if any
	 * @param filename path to the video file
	 * @return true if the video could be opened, false otherwise
	 */
	public boolean open(String filename)
	{
		boolean ret = true;
		
		// Any previous video, its bitmap and native handle are released first, so repeated open
		// calls never leak a native instance.
		close();

		// open the video
		mInst = videoOpen(this, CamuApp.getAssetMgr(), filename);
		// A zero handle means the native open failed; every other method treats zero as "not open"
		// and does nothing.
		if(mInst == 0)
		{
			Log.e(TAG, "Failed to open video "+filename);
			ret = false;
		}
		else
		{
			// setup the media controller
			attachMediaController();
			
			if(mMediaController != null)
				mMediaController.setEnabled(true);
		}
		
		return ret;
	}
	
	/**
	 * @return true if video file was opened
	 */
	public boolean isOpen() {
        // Valid from a successful open until close or finalize resets the handle to zero.
        return mInst != 0;
    }

	/**
	 * Tells whether video has to be played in loop or not
	 * @param set true if video must be played in loop
	 */
	public void setLooping(boolean set)
	{
		if(mInst != 0)
			videoSetLooping(mInst, set);
	}
	
	/**
	 * Sets the rotation mode for videos.
	 * @pre mode must be one of ROTATE_NO_ORIENTATION, ROTATE_USE_VIDEO_ORIENTATION OR ROTATE_USE_SPECIFIED_ANGLE
	 * @param mode the rotation mode
	 */
	public void setRotateMode(int mode)
    {
		mVideoRotateMode = mode;
		// Without a bitmap the video is not set up yet; the new mode will be applied when
		// setupVideo next runs after prepare or resize.
		if(mVideoBmp != null)
			setupVideo(getWidth(), getHeight());
    }
	
	/**
	 * Sets the rotation angle and switches the rotation mode to ROTATE_USE_SPECIFIED_ANGLE
	 * @param angle the angle by which the video will be rotated
	 */
	public void setRotationAngle(int angle) {
		mVideoRotateMode = ROTATE_USE_SPECIFIED_ANGLE;
		mCustomAngle = angle;
		if(mVideoBmp != null)
			setupVideo(getWidth(), getHeight());
	}
	
	/**
	 * Sets the scale mode to apply to video. Must be one of SCALE_FILL or SCALE_FILL_KEEP_VIDEO_ASPECT
	 * @param mode the scale mode to apply
	 */
	public void setAspectMode(int mode)
	{
		mVideoAspectMode = mode;
		if(mVideoBmp != null)
			setupVideo(getWidth(), getHeight());
	}
	
	/**
	 * Closes the currently opened video and clears associated resources.
	 */
	public void close()
	{
		// Playback state is cleared before the native instance is freed so keep-screen-on is
		// dropped even if closing fails.
		setPlaying(false);
		
		if(mVideoBmp != null)
		{
			// The bitmap is recycled before videoClose; the native side must not write to it once
			// close has begun.
			mVideoBmp.recycle();
			mVideoBmp = null;
		}
		
		if(mMediaController != null)
			mMediaController.hide();
		
		if(mInst != 0)
		{
			videoClose(mInst);
			mInst = 0;
		}
	}
	
	/** 
	 * Sets a callback to use for when a video is prepared.
	 * @param listener the listener to bind to 
	 */
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener)
	{
		mOnPreparedListener = listener;
	}
	
	/** 
	 * Sets callbacks to use for when video has finished wholly playing.
	 * @param listener the listener to bind to 
	 */
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
	{
		mOnCompletionListener = listener;
	}
	
	/** 
	 * Sets a callback to use for when there's an error.
	 * @param listener the listener to bind to 
	 */
	public void setOnErrorListener(MediaPlayer.OnErrorListener listener)
	{
		mOnErrorListener = listener;
	}
	
	/** 
	 * Sets a media control to use so that UI buttons can be used to manipulate video playback.
	 * @param mediaController the media controller to bind to
	 */
	public void setMediaController(MediaController mediaController)
	{
		if(mMediaController != null)
			mMediaController.hide();
		
		mMediaController = mediaController;
		attachMediaController();
	}
	
	/**
	 * Binds the currently associated media controller to this view
	 */
	private void attachMediaController()
	{
		// Binding is deferred until a video is open, so a controller set before open is attached
		// inside open.
		if(mInst != 0 && mMediaController != null)
		{
			mMediaController.setMediaPlayer(this);
			// The parent is used as anchor when possible so the controller is positioned over the
			// surrounding layout rather than this view alone.
			View anchorView = (getParent() instanceof View) ? (View)getParent() : this;
			mMediaController.setAnchorView(anchorView);
			// An open video can be played, so the controller is enabled before playback starts.
			mMediaController.setEnabled(true);
		}
	}
	
	/**
	 * Prepares the video player object. The video will actually be started when someone presses 'play'
	 *
	 * @param width the width of the view
	 * @param height the height of the view
	 */
	private void setupVideo(int width, int height)
	{
		// Called from layout before the view has a size and before prepare; zero sizes and a
		// missing handle are skipped, leaving the bitmap unset.
		if(mInst != 0 && width > 0 && height > 0)
		{
			if(videoGetParams(mInst, mVideoParams))
			{
				// now depending on what's valid in 'rotate mode' let's really decide the angle to apply
				int videoAngle = 0;
				if(mVideoRotateMode == ROTATE_USE_VIDEO_ORIENTATION)
					videoAngle = mVideoParams[PARAM_ROTATION];
				else if(mVideoRotateMode == ROTATE_USE_SPECIFIED_ANGLE)
					videoAngle = mCustomAngle;
				
				// invert size of rectangle if video is rotated
				if(videoAngle == 90 || videoAngle == 270)
				{
					int tmp = height;
					height = width;
					width = tmp;
				}

				// now take care of video displaying mode
				int dstWidth = 0, dstHeight = 0;
				mDstRect = new Rect();
				if(mVideoAspectMode == SCALE_FILL)
				{
					// The bitmap is never larger than the source frame; for example a 1920x1080
					// video in a 1280x720 view gives a 1280x720 bitmap, stretched to the whole
					// view.
					dstWidth = Math.min(mVideoParams[PARAM_WIDTH], width);
					dstHeight = Math.min(mVideoParams[PARAM_HEIGHT], height);
					
					// fill the entire drawing area
					mDstRect.left = 0;
					mDstRect.right = width;
					mDstRect.top = 0;
					mDstRect.bottom = height;
				}
				else if(mVideoAspectMode == SCALE_FILL_KEEP_VIDEO_ASPECT)
				{
					// add margins if necessary
					float ratio = Math.min((float)width/(float)mVideoParams[PARAM_WIDTH], 
										   (float)height/(float)mVideoParams[PARAM_HEIGHT]);
					// Example: view 1000x1000, video 640x480: ratio is min(1.5625, 2.083) =
					// 1.5625, giving 1000x750 with 125-pixel margins top and bottom.
					int rw = (int) (ratio * mVideoParams[PARAM_WIDTH]);
					int rh = (int) (ratio * mVideoParams[PARAM_HEIGHT]);
					mDstRect.left = (width - rw)/2;
					// Right and bottom are computed from the far edge so odd margins stay
					// symmetric after integer division.
					mDstRect.right = width - (width - rw)/2;
					mDstRect.top = (height - rh)/2;
					mDstRect.bottom = height - (height - rh)/2;
					
					dstWidth = mDstRect.width();
					dstHeight = mDstRect.height();
					// If the rectangle is larger than the source, the bitmap stays at native size
					// and drawBitmap scales it up into mDstRect.
					if(mVideoParams[PARAM_WIDTH] < dstWidth || 
					   mVideoParams[PARAM_HEIGHT] < dstHeight)
					{
						dstWidth = mVideoParams[PARAM_WIDTH];
						dstHeight = mVideoParams[PARAM_HEIGHT];
					}
				}
				else
				{
					Log.e(TAG, "Unknown aspect mode "+mVideoAspectMode);
					return;
				}
				
				// round the bitmap size down to a multiple of 4 pixels
				dstWidth = (dstWidth/4)*4;
				dstHeight = (dstHeight/4)*4;
				
				// now see what to do with bitmap
				if(mVideoBmp != null && 
				   (mVideoBmp.getWidth() != dstWidth || mVideoBmp.getHeight() != dstHeight))
				{
					mVideoBmp.recycle();
					mVideoBmp = null;
				}
				
				// create bitmap having correct size to host current video, setup player so that
				// refreshed video images will be pasted to that bitmap
				if(mVideoBmp == null)
				{
					mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
					mVideoBmp = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
					// The native player draws into this bitmap, so it must be reattached whenever
					// the bitmap is replaced.
					videoSetOutput(mInst, mVideoBmp);
				}

				// force redraw
				invalidate();
			}
		}
	}
	
	/**
	 * Called by native method when an event occurs while playing video
	 * @param type type of event
	 */
	public void videoEvent(int type)
	{
		// Called from the native player, possibly off the UI thread, so only postInvalidate and
		// post are used here.
		if(type == ET_NEW_FRAME)
		{
			// force redraw
			postInvalidate();
		}
		else if(type == ET_PREPARED)
		{
			post(mPreparedRunnable);
		}
		else if(type == ET_FINISHED)
		{
			Log.v(TAG, "ET_FINISHED");
			// setPlaying itself posts the screen-on update, so it can be called from the native
			// thread.
			setPlaying(false);
			
			if(mOnCompletionListener != null)
				post(mCompletionRunnable);
		}
		else if(type == ET_ERROR)
		{
			Log.v(TAG, "ET_ERROR");
			setPlaying(false);
			
			if(mOnErrorListener != null)
				post(mErrorRunnable);
			
		}
	}
	
	@Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
		// Playback is paused while hidden and resumed when shown; mBackgroundPaused keeps the
		// user's paused state separate from this automatic pause.
		boolean visible = (visibility == View.VISIBLE);
		
		if(visible)
		{
			setupVideo(getWidth(), getHeight());

			// mIsPlaying stays true during an automatic pause so the video resumes when shown
			// again.
			if(mIsPlaying && mBackgroundPaused)
			{
				if(mInst != 0)
					videoPlay(mInst);
				
				mBackgroundPaused = false;
			}
		}
		else
		{
			if(mMediaController != null)
				mMediaController.hide();

			if(mIsPlaying && !mBackgroundPaused)
			{
				if(mInst != 0)
					videoPause(mInst);
				
				mBackgroundPaused = true;
			}
		}
    }
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Detaching frees the native player; the view must be opened again before reuse.
		close();
	}
    
    @Override
	protected void finalize() throws Throwable 
	{
		// Fallback release in case the view was never detached; close is not used here because it
		// touches the bitmap and posts to the UI.
		if(mInst != 0)
		{
			videoClose(mInst);
			mInst = 0;
		}

		super.finalize();
	}
    
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh)
    {
    	super.onSizeChanged(w, h, oldw, oldh);
    	// Rebuilds the bitmap and rectangle for the new size, which also covers the first layout
    	// after prepare.
    	setupVideo(w, h);
    }
    
    /**
	 * Draw the video
	 * @param canvas the canvas where video must be drawn
	 */
    @Override
    protected void onDraw(Canvas canvas)
    {
		if(mVideoBmp != null && mDstRect != null)
		{
			// load video frame
			if(mInst != 0)
				videoGetFrame(mInst, mVideoBmp);
			
			// draw frame!
			if(mVideoRotateMode == ROTATE_USE_VIDEO_ORIENTATION)
			{
				canvas.save();
				// The bitmap is centered on the view and rotated about the view center, so the
				// swapped rectangle from setupVideo ends up upright and centered.
				canvas.translate(getWidth()/2, getHeight()/2);
				canvas.rotate(mVideoParams[PARAM_ROTATION]);
				canvas.translate(-mDstRect.centerX(), -mDstRect.centerY());
				canvas.drawBitmap(mVideoBmp, null, mDstRect, mPaint);
				canvas.restore();
			}
			else if(mVideoRotateMode == ROTATE_USE_SPECIFIED_ANGLE)
			{
				canvas.save();
				canvas.translate(getWidth()/2, getHeight()/2);
				canvas.rotate(mCustomAngle);
				canvas.translate(-mDstRect.centerX(), -mDstRect.centerY());
				canvas.drawBitmap(mVideoBmp, null, mDstRect, mPaint);
				canvas.restore();
			}
			else
			{
				canvas.drawBitmap(mVideoBmp, null, mDstRect, mPaint);
			}
		}
		else
		{
			super.onDraw(canvas);
		}
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        toggleMediaControlsVisibility();
        // Returns false so the touch is not consumed and other views can still handle the event.
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        toggleMediaControlsVisibility();
        return false;
    }
    
	// Handle media keys; other supported keys toggle the media controller.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// System keys are passed on unchanged so back, volume, menu and call keys keep their usual
		// behaviour.
		boolean isKeyCodeSupported = keyCode != KeyEvent.KEYCODE_BACK &&
									 keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
									 keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
									 keyCode != KeyEvent.KEYCODE_MENU &&
									 keyCode != KeyEvent.KEYCODE_CALL &&
									 keyCode != KeyEvent.KEYCODE_ENDCALL;
		if(mInst != 0 && isKeyCodeSupported &&
		   mMediaController != null)
		{
			if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
			{
				if (mIsPlaying)
				{
					pause();
					mMediaController.show();
				}
				else
				{
					start();
					mMediaController.hide();
				}
				return true;
			}
			else if(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY)
			{
				if(!mIsPlaying)
				{
					start();
					mMediaController.hide();
				}
				return true;
			} 
			else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE)
			{
				if(mIsPlaying)
				{
					pause();
					mMediaController.show();
				}
				return true;
			}
			else
			{
				// Other keys only toggle the controller and still reach super, so they are not
				// consumed.
				toggleMediaControlsVisibility();
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	private void toggleMediaControlsVisibility() {
        if(mInst != 0 && mMediaController != null)
        {
            if(mMediaController.isShowing())
                mMediaController.hide();
            else
                mMediaController.show();
        }
    }
    
	/**
	 * Toggles the 'playing' state and setup the 'keepscreenon' accordingly 
	 * @param set true if video is playing
	 */
	private void setPlaying(boolean set)
	{
		mIsPlaying = set;
		post(mSetScreenOn);
	}
	
	@Override
	public boolean canPause()
	{
		return true;
	}
	
	@Override
	public boolean canSeekBackward()
	{
		return true;
	}
	
	@Override
	public boolean canSeekForward()
	{
		return true;
	}
	
	@Override
	public int getAudioSessionId()
	{
		return 0;
	}
	
	@Override
	public int getBufferPercentage()
	{
		// no stream buffering stats here
		return 0;
	}
	
	@Override
	public int getCurrentPosition()
	{
		return (mInst != 0) ? videoGetPosition(mInst) : 0;
	}
	
	@Override
	public int getDuration()
	{
		// Parameters are fetched again each time, which also refreshes the cached size and
		// rotation in mVideoParams.
		return (mInst != 0 && videoGetParams(mInst, mVideoParams)) ? mVideoParams[PARAM_DURATION] : 0;
	}
	
	@Override
	public boolean isPlaying()
	{
		return mIsPlaying;
	}
	
	@Override
	public void pause()
	{
		// The state only changes when the native call succeeds, so a failed pause leaves isPlaying
		// true.
		if(mInst != 0 && videoPause(mInst))
			setPlaying(false);
	}
	
	@Override
	public void seekTo(int pos)
	{
		if(mInst != 0)
			videoSeek(mInst, pos);
	}
	
	@Override
	public void start()
	{
		// The !mIsPlaying check stops a second play call, which includes resuming during an
		// automatic background pause.
		if(mInst != 0 && !mIsPlaying && videoPlay(mInst))
			setPlaying(true);
	}

    //
    // native methods 
    //
    private static native long videoOpen(Object player, AssetManager am, String filename);
    private static native boolean videoClose(long inst);
    private static native boolean videoPlay(long inst);
    private static native boolean videoPause(long inst);
    private static native int videoGetPosition(long inst);
    private static native boolean videoSeek(long inst, int pos);
    private static native boolean videoSetOutput(long inst, Bitmap bmp);
    private static native int videoGetFrame(long inst, Bitmap bmp);
    private static native boolean videoGetParams(long inst, int[] params);
    private static native boolean videoSetLooping(long inst, boolean looping);
}
