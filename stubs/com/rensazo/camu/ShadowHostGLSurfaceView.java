// Stand-in for the GL thread of android.opengl.GLSurfaceView (replaces Robolectric's shadow): on a
// phone a GL thread calls the Renderer; here the Renderer is called on the main looper.
package com.rensazo.camu;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * No GL thread is started. Like the real GL thread, the Renderer gets onSurfaceCreated when a
 * context is made (first frame, and after onPause unless the context is preserved),
 * onSurfaceChanged after a size change and onDrawFrame after a size change, onResume and each
 * requestRender (coalesced: one pending frame at most). Nothing is drawn while paused or
 * without a surface; the request is kept until then. queueEvent runnables are posted. The GL10
 * and EGLConfig arguments are null (GL calls go through GLES20, which does nothing here).
 * Continuous render mode is drawn as when-dirty, so the looper can become idle.
 */
@Implements(GLSurfaceView.class)
public class ShadowHostGLSurfaceView extends ShadowHostSurfaceView {

	@RealObject
	private GLSurfaceView mRealGLView;

	private GLSurfaceView.Renderer mRenderer;
	private boolean mPaused = false;
	private boolean mHaveContext = false;
	private boolean mSizeChanged = false;
	private boolean mRequestRender = false;
	private boolean mDrawPending = false;

	private final Runnable mDraw = new Runnable() {
		public void run() {
			mDrawPending = false;
			draw();
		}
	};

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		mRenderer = renderer;
	}

	/** Every mode is drawn as when-dirty (see above). */
	@Implementation
	protected void setRenderMode(int renderMode) {
	}

	@Implementation
	protected void requestRender() {
		mRequestRender = true;
		scheduleDraw();
	}

	@Implementation
	protected void queueEvent(Runnable r) {
		mMainHandler.post(r);
	}

	@Implementation
	protected void onPause() {
		mPaused = true;
		if (!mRealGLView.getPreserveEGLContextOnPause()) {
			mHaveContext = false;
		}
	}

	@Implementation
	protected void onResume() {
		mPaused = false;
		mRequestRender = true;
		scheduleDraw();
	}

	/** The surface and its size are the host's (mCreated, mWidth, mHeight of the superclass). */
	@Implementation
	protected void surfaceCreated(SurfaceHolder holder) {
	}

	@Implementation
	protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		mSizeChanged = true;
		mRequestRender = true;
		scheduleDraw();
	}

	@Implementation
	protected void surfaceDestroyed(SurfaceHolder holder) {
	}

	private void scheduleDraw() {
		if (!mDrawPending) {
			mDrawPending = true;
			mMainHandler.post(mDraw);
		}
	}

	private void draw() {
		if (mRenderer == null || mPaused || !mCreated || mWidth <= 0 || mHeight <= 0 || !mRequestRender) {
			return;
		}
		mRequestRender = false;
		if (!mHaveContext) {
			mHaveContext = true;
			mSizeChanged = true;
			mRenderer.onSurfaceCreated(null, null);
		}
		if (mSizeChanged) {
			mSizeChanged = false;
			mRenderer.onSurfaceChanged(null, mWidth, mHeight);
		}
		mRenderer.onDrawFrame(null);
	}
}
