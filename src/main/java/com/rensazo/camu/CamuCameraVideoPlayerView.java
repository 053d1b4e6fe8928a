/*
 * Plays a recorded video file inside this view, creating the video view lazily and tearing it down
 * in hide. show inflates a container into the vp_player group, wires error and completion
 * listeners that bring back the play button, then opens the file. play starts playback only once
 * the video is open. hide closes the video and removes the container, so the next show builds a
 * fresh one. The last rotation angle is remembered so a video view created later picks it up.
 */
package com.rensazo.camu;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class CamuCameraVideoPlayerView extends LinearLayout {
	
    private static final String TAG = "CamuCameraVideoPlayerView";

    private SquareImageButton mPlayButton;
	private CamuFFVideoView mVideoView = null;
	private View mVideoViewContainer = null;
	/**
	 * Holds the angle as passed to the video view, with 90 and 270 already swapped by rotateTo.
	 */
	private int mVideoAngle = 0;
	
	
	public CamuCameraVideoPlayerView(Context context) {
		super(context);
		initComponent(context);
	}
	
	public CamuCameraVideoPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponent(context);
	}
	
	private void initComponent(Context context) {
		// Inflated without attaching and then added, so the layout's root becomes this view's only
		// child.
		View v = LayoutInflater.from(context).inflate(R.layout.camera_videoplayer, this, false);
		mPlayButton = (SquareImageButton) v.findViewById(R.id.vp_playButton);
		mPlayButton.setEnableRotationScaling(false);
		addView(v);
	}
	
	public void setVideoRotation(int angle) {
		mVideoAngle = angle;
		if (mVideoView != null) {
			mVideoView.setRotationAngle(angle);
		}
	}
	
	/**
	 * For example, 90 gives the video 270 and the button 90, while 0 and 180 go to both unchanged.
	 */
	public void rotateTo(int angle) {
		// 90 and 270 are swapped for the video
		if (angle == 90)
			setVideoRotation(270);
		else
		if (angle == 270)
			setVideoRotation(90);
		else
			setVideoRotation(angle);

		mPlayButton.rotateTo(angle);
	}

    public void show(Context ctx, String filename) {

        // A later show with a view already present skips setup and only opens the new file.
        if (mVideoView == null) {
    		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		ViewGroup parent = (ViewGroup)findViewById(R.id.vp_player);
    		mVideoViewContainer = inflater.inflate(R.layout.videoview_fragment, parent, false);
    		// Index 0 puts the video behind its siblings at first. The bringToFront calls below
    		// then reorder the video view and the play button.
    		parent.addView(mVideoViewContainer, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    		mVideoView = (CamuFFVideoView)mVideoViewContainer.findViewById(R.id.vp_videoView);
    		mVideoView.setAspectMode(CamuFFVideoView.SCALE_FILL_KEEP_VIDEO_ASPECT);
    		mVideoView.setRotationAngle(mVideoAngle);
    		// The stored video angle has 90 and 270 swapped; the button gets them back unswapped,
    		// as rotateTo does.
    		mPlayButton.rotateTo(mVideoAngle == 90 ? 270 : mVideoAngle == 270 ? 90 : mVideoAngle);

            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                }
            });
            
            mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.d(TAG, "video error " + what + " " + extra);
					mPlayButton.setVisibility(View.VISIBLE);
					mPlayButton.bringToFront();					
					// Returning false means MediaPlayer also calls the completion listener, which
					// shows the play button again.
					return false;
				}            	
			});
            
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mPlayButton.setVisibility(View.VISIBLE);
					mPlayButton.bringToFront();
				}
			});

    		mVideoView.setVisibility(VISIBLE);
    		mPlayButton.setVisibility(VISIBLE);
    		
    		setVisibility(VISIBLE); // show/hide this view only, not the videoView
	        mVideoView.bringToFront();
	        mPlayButton.bringToFront();
        }
        
        mVideoView.open(filename);
    }
    
    
    public void hide() {
        if (mVideoView != null) {
            mVideoView.close();
            // The parent is taken from the container itself, so removal works wherever it was
            // added.
            ViewGroup parent = (ViewGroup)mVideoViewContainer.getParent();
        	parent.removeView(mVideoViewContainer);
        	mVideoViewContainer = null;
        	mVideoView = null;
        	mPlayButton.setVisibility(View.GONE);
        	setVisibility(View.GONE);
        }
    }
    
    
    public void play() {
    	// Before show, after hide, or before the file is open, this does nothing and the play
    	// button stays up.
    	if (mVideoView != null && mVideoView.isOpen()) {
    		mPlayButton.setVisibility(View.GONE);
			mVideoView.start();			
		}
    }	
	
}
