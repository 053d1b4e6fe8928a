/*
 * A composite view that shows a thumbnail with a play button and, when asked, builds a video view
 * inside the vp_player container to play the stored URI. setVideoPath or setMediaUrl store
 * mVideoUri, and a play-button click or playVideo then calls show to inflate and wire the video
 * view before opening the URI. The prepared callback starts playback and hides the spinner and
 * thumbnail. Completion, errors and stopVideo all tear the video view down and restore the
 * thumbnail and play button. A null mVideoView marks the idle state, and showControls must be
 * called before playVideo to have any effect.
 */
package com.rensazo.camu;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;

public class CamuVideoPlayerView extends LinearLayout {
    private static final String TAG = "CamuVideoPlayerView";

    private SquareImageButton mPlayButton;
    private MaxSizeImageView mBackground;
    private ProgressBar mProgressBar;

    /**
     * Non-null only while a playback session exists; playVideo and show use it to avoid building a
     * second video view.
     */
    private CamuFFVideoView mVideoView = null;
    /**
     * The inflated wrapper of the video view; stopVideo removes it from its parent so the next
     * play builds a fresh one.
     */
    private View mVideoViewContainer = null;
    private Uri mVideoUri = null;
    private MediaController mMediaController;
    /**
     * Read only in playVideo, so changing it affects the next session, not the current one.
     */
    private boolean mShowControls = false;
    private boolean mKeepAspect = false;

    public CamuVideoPlayerView(final Context context) {
        super(context);
        initComponent(context, null, 0);
    }

    public CamuVideoPlayerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initComponent(context, attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public CamuVideoPlayerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initComponent(context, attrs, defStyle);
    }

    private void initComponent(final Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater li = LayoutInflater.from(context);
        // Inflated without a root and then added with addView, so the view picks up default layout
        // params from this LinearLayout.
        View view = li.inflate(R.layout.videoplayerview, null, false);
        mPlayButton = (SquareImageButton)view.findViewById(R.id.vp_playButton);
        mBackground = (MaxSizeImageView)view.findViewById(R.id.vp_background);
        mProgressBar = (ProgressBar)view.findViewById(R.id.vp_progress);

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing until a URI has been stored.
                if (mVideoUri == null)
                    return;
                playVideo(context);
            }
        });
        // Stays hidden until setVideoPath supplies a path.
        mPlayButton.setVisibility(View.GONE);

        showProgress(false);

        // load style attributes if present
        final TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.CamuVideoPlayerView,
                defStyle, 0);

        // When keepAspect is false, onMeasure sizes the height from the thumbnail instead.
        mKeepAspect = styled.getBoolean(R.styleable.CamuVideoPlayerView_keepAspect, false);

        styled.recycle();

        addView(view);
    }

    private void showProgress(final boolean show) {
        if (show) {
            mProgressBar.setVisibility(View.VISIBLE);
            // Raising the spinner keeps it above its siblings, such as the thumbnail.
            mProgressBar.bringToFront();
        }
        else
            mProgressBar.setVisibility(View.GONE);
    }

    private void show(final Context ctx) {
        if (mVideoView == null) {
            LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup vp = (ViewGroup)findViewById(R.id.vp_player);
            // Inserted at index 0 of the container, so it starts beneath the views already there.
            mVideoViewContainer = li.inflate(R.layout.videoview_fragment, vp, false);
            vp.addView(mVideoViewContainer, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mVideoView = (CamuFFVideoView) mVideoViewContainer.findViewById(R.id.vp_videoView);
            // Rotation follows the video's own orientation.
            mVideoView.setRotateMode(CamuFFVideoView.ROTATE_USE_VIDEO_ORIENTATION);

            if (mKeepAspect)
                mVideoView.setAspectMode(CamuFFVideoView.SCALE_FILL_KEEP_VIDEO_ASPECT);
            else
                mVideoView.setAspectMode(CamuFFVideoView.SCALE_FILL);

            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    // Playback starts only once the player reports it is prepared; the thumbnail
                    // is then hidden so the video is visible.
                    mVideoView.start();
                    showProgress(false);
                    if (mBackground != null)
                        mBackground.setVisibility(View.GONE);

                    // Posting defers showing the controls until after this callback returns;
                    // MediaController.show takes a timeout in milliseconds, so they stay up for
                    // one second.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (mMediaController != null)
                                mMediaController.show(1000);
                        }
                    });
                }
            });

            mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d(TAG, "video error "+what+" "+extra);
                    // Any playback error ends the session and returns the view to its thumbnail
                    // and play-button state.
                    stopVideo();
                    return false;
                }
            });

            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopVideo();
                }
            });

            mVideoView.setVisibility(View.VISIBLE);
            mVideoView.bringToFront();
        }
    }

    public void playVideo(final Context ctx)
    {
        // Does nothing while a session exists or when no URI has been set.
        if (mVideoView == null && mVideoUri != null)
        {
            show(ctx);

            mPlayButton.setVisibility(View.GONE);
            // Local files load fast enough that no spinner is shown; a URL without a scheme shows
            // it.
            if (!"file".equals(mVideoUri.getScheme()))
                showProgress(true);

            if (mShowControls)
            {
                // A new controller is made for each session and anchored to this view.
                mMediaController = new MediaController(ctx);
                mMediaController.setAnchorView(this);
                mVideoView.setMediaController(mMediaController);
            }

            if (!mVideoView.open(mVideoUri.toString())) {
                CamuUIHelpers.showError(ctx, "Sorry, this video cannot be played");
                stopVideo();
                // stopVideo shows the play button whenever a URI is set, so it is hidden again
                // here to prevent retrying a URI that failed to open.
                mPlayButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Can be called while idle, in which case it only resets visibility. Otherwise it pauses,
     * detaches the video container and drops all references so the next playVideo starts from
     * scratch.
     */
    public void stopVideo()
    {
        if (mVideoView != null)
        {
            mVideoView.pause();
            ((ViewGroup)mVideoViewContainer.getParent()).removeView(mVideoViewContainer);
            mVideoViewContainer = null;
            mVideoView = null;
            mMediaController = null;
        }

        showProgress(false);
        mBackground.setVisibility(View.VISIBLE);
        mBackground.bringToFront();

        // The play button is offered only when there is something to play.
        if (mVideoUri == null)
            mPlayButton.setVisibility(View.GONE);
        else {
            mPlayButton.setVisibility(View.VISIBLE);
            mPlayButton.bringToFront();
        }
    }

    public void showControls(boolean show) {
        mShowControls = show;
    }

    public void setVideoPath(String path)
    {
        if (path != null) {
            mVideoUri = Uri.parse("file://" + path);
            mPlayButton.setVisibility(View.VISIBLE);
        }
        else {
            mPlayButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the URL unchanged and leaves the play button's visibility as it is; null is ignored.
     */
    public void setMediaUrl(String url) {
        if (url != null)
            mVideoUri = Uri.parse(url);
    }

    public void setVideoThumb(Bitmap bmp)
    {
        // With keepAspect off, this bitmap's proportions also set the view's height in onMeasure.
        if (mBackground != null)
            mBackground.setImageBitmap(bmp);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // without mKeepAspect the height follows the thumbnail's aspect ratio
        if (mKeepAspect)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else
        {
            Drawable d = mBackground.getDrawable();

            // Falls back to the given spec when there is no drawable or it reports a non-positive
            // size, which also avoids dividing by zero.
            if (d != null && d.getIntrinsicHeight() > 0 && d.getIntrinsicWidth() > 0)
            {
                // The height limit is width times the thumbnail ratio, multiplied before dividing
                // to keep integer precision. For example, width 1080 with a 640x360 thumbnail
                // gives 1080*360/640 = 607, passed as AT_MOST.
                int width = MeasureSpec.getSize(widthMeasureSpec);
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(width * d.getIntrinsicHeight()/d.getIntrinsicWidth(), MeasureSpec.AT_MOST));
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
