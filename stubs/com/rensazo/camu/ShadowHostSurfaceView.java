// Stand-in for the display host of android.view.SurfaceView: Android's window manager gives a
// laid-out SurfaceView a surface and calls its SurfaceHolder callbacks; Robolectric never does.
package com.rensazo.camu;

import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Once the view is attached and laid out with a non-empty size, posts to the main looper
 * surfaceCreated and surfaceChanged(RGBA_8888, width, height) to every holder callback, and
 * surfaceChanged again when the size changes. Detaching or hiding the view (setVisibility other
 * than VISIBLE) calls surfaceDestroyed at once, as Android does; showing it again creates a new
 * surface.
 */
@Implements(SurfaceView.class)
public class ShadowHostSurfaceView extends ShadowSurfaceView {

	@RealObject
	private SurfaceView mRealView;

	final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mListening = false;
	/** The surface: whether it exists and its size (0 until surfaceChanged) */
	boolean mCreated = false;
	int mWidth = 0;
	int mHeight = 0;

	private final Runnable mUpdateSurface = new Runnable() {
		public void run() {
			updateSurface();
		}
	};

	private final Listener mListener = new Listener();

	private class Listener implements View.OnLayoutChangeListener, View.OnAttachStateChangeListener {
		public void onLayoutChange(View v, int left, int top, int right, int bottom,
				int oldLeft, int oldTop, int oldRight, int oldBottom) {
			if (right - left != mWidth || bottom - top != mHeight || !mCreated) {
				mMainHandler.post(mUpdateSurface);
			}
		}

		public void onViewAttachedToWindow(View v) {
		}

		public void onViewDetachedFromWindow(View v) {
			destroySurface();
		}
	}

	@ForType(SurfaceView.class)
	interface SurfaceViewReflector {
		@Direct
		void setVisibility(int visibility);
	}

	@Implementation
	protected void onAttachedToWindow() {
		if (!mListening) {
			mListening = true;
			mRealView.addOnLayoutChangeListener(mListener);
			mRealView.addOnAttachStateChangeListener(mListener);
		}
		if (mRealView.getWidth() > 0 && mRealView.getHeight() > 0) {
			mMainHandler.post(mUpdateSurface);
		}
	}

	/** As on a phone, the surface exists only while the view itself is visible. */
	@Implementation
	protected void setVisibility(int visibility) {
		reflector(SurfaceViewReflector.class, mRealView).setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			mMainHandler.post(mUpdateSurface);
		} else {
			destroySurface();
		}
	}

	private void updateSurface() {
		final int w = mRealView.getWidth();
		final int h = mRealView.getHeight();
		if (!mRealView.isAttachedToWindow() || mRealView.getVisibility() != View.VISIBLE || w <= 0 || h <= 0) {
			return;
		}
		if (!mCreated) {
			mCreated = true;
			for (SurfaceHolder.Callback cb : callbacks()) {
				cb.surfaceCreated(getHolder());
			}
		}
		if (w != mWidth || h != mHeight) {
			mWidth = w;
			mHeight = h;
			for (SurfaceHolder.Callback cb : callbacks()) {
				cb.surfaceChanged(getHolder(), PixelFormat.RGBA_8888, w, h);
			}
		}
	}

	private void destroySurface() {
		mMainHandler.removeCallbacks(mUpdateSurface);
		if (mCreated) {
			mCreated = false;
			mWidth = 0;
			mHeight = 0;
			for (SurfaceHolder.Callback cb : callbacks()) {
				cb.surfaceDestroyed(getHolder());
			}
		}
	}

	/** A copy, since a callback may remove itself while it is called. */
	private SurfaceHolder.Callback[] callbacks() {
		return getFakeSurfaceHolder().getCallbacks().toArray(new SurfaceHolder.Callback[0]);
	}
}
