package com.rensazo.camu;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 2.0 view the engine renders the camera picture into. It renders only when asked
 * (CamuLib.requestRender), hands the camera a SurfaceTexture once the camera wants one, and
 * forwards touches, taps and two-finger moves to the engine in view pixels.
 */
public class CamuCameraGLView extends GLSurfaceView {

	private GestureDetector mGestureDetector;

	/** True while a two-finger move is in progress; the first pinch event of it says so. */
	private boolean mPinching;
	private float mLastMidX;
	private float mLastMidY;

	public CamuCameraGLView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setEGLContextClientVersion(2);
		setRenderer(new CamuRenderer());
		setRenderMode(RENDERMODE_WHEN_DIRTY);

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				CamuLib.tapEvent(0, e.getX(), e.getY());
				return true;
			}
		});
	}

	/**
	 * Resets the engine's canvas on the GL thread.
	 */
	public void reset() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				CamuLib.reset();
			}
		});
		requestRender();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);

		int index = event.getActionIndex();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			CamuLib.touchEvent(CamuLib.CAMU_TOUCH_START, event.getPointerId(index), event.getX(index), event.getY(index));
			break;

		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getPointerCount(); i++)
				CamuLib.touchEvent(CamuLib.CAMU_TOUCH_MOVE, event.getPointerId(i), event.getX(i), event.getY(i));
			if (event.getPointerCount() >= 2)
				pinch(event);
			break;

		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			CamuLib.touchEvent(CamuLib.CAMU_TOUCH_END, event.getPointerId(index), event.getX(index), event.getY(index));
			mPinching = false;
			break;

		case MotionEvent.ACTION_CANCEL:
			for (int i = 0; i < event.getPointerCount(); i++)
				CamuLib.touchEvent(CamuLib.CAMU_TOUCH_CANCEL, event.getPointerId(i), event.getX(i), event.getY(i));
			mPinching = false;
			break;
		}

		requestRender();
		return true;
	}

	/**
	 * Sends the first two pointers and the move of their midpoint since the previous pinch event
	 * (zero on the first event of the gesture).
	 */
	private void pinch(MotionEvent event) {
		float x0 = event.getX(0);
		float y0 = event.getY(0);
		float x1 = event.getX(1);
		float y1 = event.getY(1);
		float midX = (x0 + x1) / 2.0f;
		float midY = (y0 + y1) / 2.0f;

		boolean first = !mPinching;
		float movX = first ? 0 : midX - mLastMidX;
		float movY = first ? 0 : midY - mLastMidY;
		CamuLib.pinchEvent(first, x0, y0, x1, y1, movX, movY);

		mPinching = true;
		mLastMidX = midX;
		mLastMidY = midY;
	}

	private static class CamuRenderer implements GLSurfaceView.Renderer {

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// The largest texture the GPU takes limits photo and edit sizes.
			int[] maxSize = new int[1];
			GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
			if (maxSize[0] > 0)
				CamuApp.mMaxTextureSize = maxSize[0];
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			CamuLib.initGl(width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			CamuCameraPreview camera = CamuCameraActivity.mCamera;
			if (camera != null) {
				if (camera.needsNewSurfaceTexture()) {
					camera.setSurfaceTexture(CamuLib.createSurfaceTexture(new int[1], 0));
				}
				camera.updateSurfaceTextureFrame();
			}
			CamuLib.render();
		}
	}
}
