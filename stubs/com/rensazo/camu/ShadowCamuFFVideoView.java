/*
 * Stand-in for the FFmpeg-based native video decoder behind CamuFFVideoView's ten native methods.
 * It decodes H.264 MP4 files with jcodec and plays them on the main looper's clock, calling back
 * CamuFFVideoView.videoEvent as the native player does.
 */
package com.rensazo.camu;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Extends ShadowView because Robolectric's shadow of a view class must extend its parent's shadow. */
@Implements(CamuFFVideoView.class)
public class ShadowCamuFFVideoView extends ShadowView {
	/** Event codes of CamuFFVideoView.videoEvent. */
	private static final int ET_NEW_FRAME = 0;
	private static final int ET_PREPARED = 1;
	private static final int ET_FINISHED = 2;

	/** Indices of the params array, as CamuFFVideoView's PARAM_* constants. */
	private static final int PARAM_WIDTH = 0;
	private static final int PARAM_HEIGHT = 1;
	private static final int PARAM_ROTATION = 2;
	private static final int PARAM_DURATION = 3;

	/** Time between two new-frame events while playing, in ms. */
	private static final int FRAME_TIME = 1000 / VideoCodecStandIn.FPS;

	/** Open players by handle (videoClose may come from the finalizer thread). */
	private static final Map<Long, Player> mPlayers = new ConcurrentHashMap<Long, Player>();
	private static long mLastHandle = 0;

	/** One opened video. */
	private static class Player {
		private CamuFFVideoView mView;
		private SeekableByteChannel mChannel;
		private FrameGrab mGrab;
		private Handler mHandler = new Handler(Looper.getMainLooper());
		private int mWidth;
		private int mHeight;
		private int mRotation;
		private int mFrames;
		/** duration in ms */
		private int mDuration;
		/** ARGB pixels of the last decoded frame and its index */
		private int[] mPixels;
		private int mFrame = -1;
		private boolean mPlaying = false;
		private boolean mLooping = false;
		/** position in ms when playback was last started, sought or paused */
		private int mPosition = 0;
		private long mStartTime;

		/** Sends a new-frame event every FRAME_TIME ms, and the end event at the end. */
		private Runnable mTick = new Runnable() {
			public void run() {
				if (getPosition() >= mDuration) {
					if (!mLooping) {
						mPlaying = false;
						mPosition = mDuration;
						mView.videoEvent(ET_FINISHED);
						return;
					}
					mPosition = 0;
					mStartTime = SystemClock.uptimeMillis();
				}
				mView.videoEvent(ET_NEW_FRAME);
				mHandler.postDelayed(this, FRAME_TIME);
			}
		};

		private int getPosition() {
			if (!mPlaying)
				return mPosition;
			return (int) Math.min(mDuration, mPosition + SystemClock.uptimeMillis() - mStartTime);
		}

		/** Decodes frame index into mPixels, reading on from the last frame when it is the next one. */
		private void decode(int index) throws Exception {
			if (index == mFrame)
				return;
			if (index != mFrame + 1)
				mGrab.seekToFramePrecise(index);
			Picture yuv = mGrab.getNativeFrame();
			if (yuv == null)
				throw new IllegalStateException("no frame " + index);
			// The recorder stand-in's encoder writes full-range YUV (jcodec's YUV420J), which the
			// decoder reports as YUV420.
			yuv = new Picture(yuv.getWidth(), yuv.getHeight(), yuv.getData(), null, ColorSpace.YUV420J, 0, yuv.getCrop());
			Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
			ColorUtil.getTransform(ColorSpace.YUV420J, ColorSpace.RGB).transform(yuv, rgb);
			mWidth = yuv.getCroppedWidth();
			mHeight = yuv.getCroppedHeight();
			mPixels = new int[mWidth * mHeight];
			byte[] d = rgb.getPlaneData(0);
			for (int y = 0; y < mHeight; y++) {
				for (int x = 0; x < mWidth; x++) {
					int o = ((y + yuv.getStartY()) * yuv.getWidth() + x + yuv.getStartX()) * 3;
					mPixels[y * mWidth + x] = 0xff000000 | ((d[o] + 128) << 16) | ((d[o + 1] + 128) << 8) | (d[o + 2] + 128);
				}
			}
			mFrame = index;
		}

		private void stop() {
			mPlaying = false;
			mHandler.removeCallbacks(mTick);
			NIOUtils.closeQuietly(mChannel);
		}
	}

	@Implementation
	protected static long videoOpen(Object player, AssetManager am, String filename) {
		String path = filename.startsWith("file:") ? Uri.parse(filename).getPath() : filename;
		if (path == null || !new File(path).isFile())
			return 0;
		final Player p = new Player();
		p.mView = (CamuFFVideoView) player;
		try {
			p.mChannel = NIOUtils.readableChannel(new File(path));
			p.mGrab = FrameGrab.createFrameGrab(p.mChannel);
			DemuxerTrackMeta meta = p.mGrab.getVideoTrack().getMeta();
			p.mFrames = meta.getTotalFrames();
			p.mDuration = (int) Math.round(meta.getTotalDuration() * 1000);
			// the orientations are listed in steps of 90 degrees
			p.mRotation = meta.getOrientation() == null ? 0 : meta.getOrientation().ordinal() * 90;
			p.decode(0);
		} catch (Exception e) {
			NIOUtils.closeQuietly(p.mChannel);
			return 0;
		}
		final long handle;
		synchronized (mPlayers) {
			handle = ++mLastHandle;
		}
		mPlayers.put(handle, p);
		p.mHandler.post(new Runnable() {
			public void run() {
				if (mPlayers.get(handle) == p)
					p.mView.videoEvent(ET_PREPARED);
			}
		});
		return handle;
	}

	@Implementation
	protected static boolean videoClose(long inst) {
		Player p = mPlayers.remove(inst);
		if (p == null)
			return false;
		p.stop();
		return true;
	}

	@Implementation
	protected static boolean videoPlay(long inst) {
		Player p = mPlayers.get(inst);
		if (p == null)
			return false;
		if (!p.mPlaying) {
			// playing again after the end starts from the beginning
			if (p.mPosition >= p.mDuration)
				p.mPosition = 0;
			p.mPlaying = true;
			p.mStartTime = SystemClock.uptimeMillis();
			p.mHandler.post(p.mTick);
		}
		return true;
	}

	@Implementation
	protected static boolean videoPause(long inst) {
		Player p = mPlayers.get(inst);
		if (p == null)
			return false;
		if (p.mPlaying) {
			p.mPosition = p.getPosition();
			p.mPlaying = false;
			p.mHandler.removeCallbacks(p.mTick);
		}
		return true;
	}

	@Implementation
	protected static int videoGetPosition(long inst) {
		Player p = mPlayers.get(inst);
		return p == null ? 0 : p.getPosition();
	}

	@Implementation
	protected static boolean videoSeek(long inst, int pos) {
		final Player p = mPlayers.get(inst);
		if (p == null)
			return false;
		p.mPosition = Math.max(0, Math.min(p.mDuration, pos));
		p.mStartTime = SystemClock.uptimeMillis();
		// the frame at the new position is shown even while paused
		p.mHandler.post(new Runnable() {
			public void run() {
				p.mView.videoEvent(ET_NEW_FRAME);
			}
		});
		return true;
	}

	/** Nothing to keep: videoGetFrame draws into the bitmap it gets. */
	@Implementation
	protected static boolean videoSetOutput(long inst, Bitmap bmp) {
		return mPlayers.containsKey(inst);
	}

	/**
	 * Decodes the frame at the current position and scales it into bmp.
	 * @return 0, or -1 when there is no frame to give
	 */
	@Implementation
	protected static int videoGetFrame(long inst, Bitmap bmp) {
		Player p = mPlayers.get(inst);
		if (p == null || bmp == null || bmp.isRecycled())
			return -1;
		try {
			p.decode(Math.min(p.mFrames - 1, (int) ((long) p.getPosition() * p.mFrames / p.mDuration)));
		} catch (Exception e) {
			return -1;
		}
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] scaled = new int[w * h];
		for (int y = 0; y < h; y++) {
			int row = (y * p.mHeight / h) * p.mWidth;
			for (int x = 0; x < w; x++)
				scaled[y * w + x] = p.mPixels[row + x * p.mWidth / w];
		}
		bmp.setPixels(scaled, 0, w, 0, 0, w, h);
		return 0;
	}

	@Implementation
	protected static boolean videoGetParams(long inst, int[] params) {
		Player p = mPlayers.get(inst);
		if (p == null)
			return false;
		params[PARAM_WIDTH] = p.mWidth;
		params[PARAM_HEIGHT] = p.mHeight;
		params[PARAM_ROTATION] = p.mRotation;
		params[PARAM_DURATION] = p.mDuration;
		return true;
	}

	@Implementation
	protected static boolean videoSetLooping(long inst, boolean looping) {
		Player p = mPlayers.get(inst);
		if (p == null)
			return false;
		p.mLooping = looping;
		return true;
	}
}
