/*
 * Connects the Java camera and UI layer to a native library, which the static block loads at class
 * load time. Methods that post messages each obtain a Message from the shared handler. They put a
 * MSG_ code, boxed, into Message.obj and any arguments into arg1/arg2 or a Bundle. Wrappers ending
 * in 2 call a private native method and then request a render from the GLSurfaceView stored by
 * setGLView. The posting methods dereference mStaticHandler without a null check, so setMsgHandler
 * must run before any of them. queueDestroyFbo and getOverlayImage likewise need setGLView called
 * first.
 */
package com.rensazo.camu;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.io.File;

public class CamuLib {
	/**
	 * One shared array of camera settings. cameraParametersChanged2 refreshes two of its slots
	 * from CamuSettings and then passes the whole array to native code.
	 */
	public static CameraParameters mCameraParameters = new CameraParameters(); 
	
    private static final String TAG = "CamuLib";
	
    public static final int CAMU_TOUCH_START = 0;
    public static final int CAMU_TOUCH_MOVE = 1;
    public static final int CAMU_TOUCH_END = 2;
    public static final int CAMU_TOUCH_CANCEL = 3;
    
    public static final int SHUTTER_PRESS = 0;
    public static final int SHUTTER_LONGPRESS_START = 1;
    public static final int SHUTTER_LONGPRESS_END = 2;
    
    public static final int ORIENTATION_LANDSCAPE_NORMAL = 0;
    public static final int ORIENTATION_LANDSCAPE_INVERTED = 1;
    public static final int ORIENTATION_PORTRAIT_INVERTED = 2;
    public static final int ORIENTATION_PORTRAIT_NORMAL = 3;
    
    public static final int CAMERAUIMODE_NORMAL = 0;
    public static final int CAMERAUIMODE_POSTEDITANDSHARE = 1;
    public static final int CAMERAUIMODE_POSTSHARE_NOEDIT = 2;
    public static final int CAMERAUIMODE_EDITINGEXISTINGPHOTO = 3;
    public static final int CAMERAUIMODE_READYTORECORD = 4;
    public static final int CAMERAUIMODE_RECORDINGVIDEO = 5;
    public static final int CAMERAUIMODE_RECORDINGVIDEO_PAUSED = 6;
    public static final int CAMERAUIMODE_VIDEORECORDED = 7;
    public static final int CAMERAUIMODE_INACTIVE = 8;
    
    public static final int HELPSCREEN_STARTINGRECORD = 0;
    public static final int HELPSCREEN_STARTINGAUTORECORD = 1;
    public static final int HELPSCREEN_STARTINGSTOPMOTIONVIDEO = 2;
    public static final int HELPSCREEN_STARTINGSPLIT = 3;
    public static final int HELPSCREEN_STARTINGCOLLAGE_HOR = 4;
    public static final int HELPSCREEN_STARTINGCOLLAGE_VER = 5;
    public static final int HELPSCREEN_CAMUVIRGIN_FIRSTNOTE = 6;
    public static final int HELPSCREEN_SWIPE_TO_CHANGE_FILTERS = 7;
    public static final int HELPSCREEN_SWIPE_TO_ADJUST_FILTER = 8;
    public static final int HELPSCREEN_AUTOSHOT_ACTIVATED = 9;
    public static final int HELPSCREEN_SNAPSHOT_ACTIVATED = 10;
    public static final int HELPSCREEN_BURNED_FILTER = 11;
    public static final int HELPSCREEN_AUTOSHOT_HOLDSTILL = 12;
    public static final int HELPSCREEN_HOLD_TO_TAKE_A_VIDEO = 13;
    public static final int HELPSCREEN_WATERMARK = 14;
    public static final int HELPSCREEN_CLICK_TO_CHANGE_COLLAGEMODE = 15;
    public static final int HELPSCREEN_CLICK_TO_CHANGE_AUTOSHOOTMODE = 16;
    public static final int HELPSCREEN_DISMISS = 31;
    
    /**
     * These codes travel in Message.obj as boxed Integers, not in Message.what, so the receiving
     * handler has to read obj to dispatch.
     */
    public static final int MSG_STOPPREVIEW = 1;
    public static final int MSG_STARTPREVIEW = 2;
    public static final int MSG_PHOTOAVAILABLE = 4;
    public static final int MSG_INITDONE = 5;
    public static final int MSG_STARTMOTIONSENSOR = 6;
    public static final int MSG_STOPMOTIONSENSOR = 7;
    public static final int MSG_FILTERCHANGED = 8;
    public static final int MSG_STARTRECORDING = 9;
    public static final int MSG_STOPRECORDING = 10;
    public static final int MSG_SETFOCUSPOINT = 11;
    public static final int MSG_RESETFOCUSPOINT = 12;
    public static final int MSG_TOGGLEBACKFRONTCAMERA = 13;
    public static final int MSG_TAKEPHOTO = 14;    
    public static final int MSG_CAMERASTATECHANGED = 15;
    public static final int MSG_PLAYSOUNDEFFECT = 16;
    public static final int MSG_SETCAMERAUIMODE = 17;
    public static final int MSG_SHOWHELPSCREEN = 18;
    public static final int MSG_SETEXPOSURECOMPENSATION = 19;
    public static final int MSG_SETEXPOSUREPOINT = 20;
    public static final int MSG_GL_RESET = 21;
    public static final int MSG_OPENSTORE = 22;
    
    public static final int INIT_STAGE_CAMERA = 0;
    public static final int INIT_STAGE_NATIVE = 1;
    
    public static final int NOTIFYTICK_BASICTICK = 0;
    public static final int NOTIFYTICK_STARTRECORDINGVIDEO = 1;
    public static final int NOTIFYTICK_ENDRECORDINGVIDEO = 2;
    public static final int NOTIFYTICK_FOCUSEDTICK = 3;
    public static final int NOTIFYTICK_FOCUSING = 4;
    
    public static final int CROPMODE_ORIGINAL = 0;
    public static final int CROPMODE_SQUARE_FIT = 1;
    public static final int CROPMODE_SQUARE_FILL = 2;
    
    /**
     * Receives every message posted by this class. It is null until setMsgHandler runs, and each
     * posting method calls obtainMessage on it directly.
     */
    private static Handler mStaticHandler = null;

	public static native void init(int displayWidth, int displayHeight);
	public static native void resize(int width, int height);
	
	public static native void touchEvent(int touchType, int pointerId, float x, float y);
	public static native void tapEvent(int tapType, float x, float y);
	public static native void pinchEvent(boolean first, float firstX, float firstY, float secondX, float secondY, float movX, float movY);
	public static native void sensorEvent(float xRot, float yRot, float pressure);
	/**
	 * Each private native below is called only from its matching wrapper with a 2 suffix, which
	 * also requests a redraw afterward.
	 */
	private static native void nextFilter();
	private static native void setFilter(String filterName);
	private static native void shutterButtonClicked(int shutterMode);
	private static native void toggleActiveCamera();
	private static native void discardImage();
	private static native void toggleSuperFocus();
	private static native void editPhoto(Bitmap src, int angle);
	private static native void photoReady(byte[] data);
	private static native void saveImage(boolean fullScreen);
	private static native void videoDoneButtonClicked();
	private static native void setCropMode(int cropMode);
	private static native void cancelCrop();
	private static native void acceptCrop();
	private static native void focusAdjusted(boolean success);
	public static native void toggleProf(boolean on);
	private static native void setCameraMode(int cameraMode);
	private static native void setActive(boolean isActive, boolean hidingCamera);
	private static native void orientationChanged(int orientation);

	public static native boolean render();
	public static native void step();
	public static native void reset();
	public static native void uninit();
	public static native void setBottomBarHeight(int val);
	private static native void setActiveTheme(int index);
	public static native String getActiveFilter(int[] index);
	public static native FilterListItem[] getActiveFilterList();
	public static native float getCurrentRecordingTime();
	public static native void frameTexturesReady(int texY, int texUV, int informPass, int informFrameIndex, long autoShoot);
	public static native void saveSettings();
	/**
	 * Called from SurfaceTextureListener with the handle given to createSurfaceTexture, once per
	 * frame the SurfaceTexture reports.
	 */
	public static native void surfaceTextureFrameAvailable(long nativeListener);
	
	public static native boolean isEverythingPurchased();
	public static native boolean isItemPurchased(String productId);
	public static native void setItemPurchased(String productId, boolean purchased);
	public static native void setItemPurchasedForPeriod(String productId, int days);
	
	public static native void setOverlayImage(Bitmap bmp);
	public static native int getOverlaySize(boolean texture);
	
	public static native void globalInit(AssetManager assMgr, String path);
	
	public static native boolean isSuperFocusSupported();
	public static native boolean isCurrentFilterLocked();
	
	private static native void autoShoot(int pass);
	private static native void setShutterMode(int mode);
	private static native void setFilterActive(int filterIndex, boolean active);
	private static native void cameraParametersChanged(int[] params);
	
	public static native boolean isNeon();
	/**
	 * Reached through queueDestroyFbo so that it runs on the GL thread.
	 */
	public static native void destroyFbo(long ptr);
	
	/**
	 * requestRender tolerates this being null. queueDestroyFbo and OverlayRunnable do not, and
	 * would throw.
	 */
	private static GLSurfaceView glView = null;
	public static void setGLView(GLSurfaceView v) {
		glView = v;
		Log.d("Camu", "setGLVIEW"+glView);
	}
	
    static {
        // "common" is loaded first because isNeon is itself native and must be resolvable before
        // the second library is chosen.
        System.loadLibrary("common");
        // Exactly one of camu_neon or camu is loaded, depending on the result.
        if (CamuLib.isNeon()) {
        	Log.d("CamuLib", "Using neon");
        	System.loadLibrary("camu_neon");
        } else {
        	Log.d("CamuLib", "Not using neon");
        	System.loadLibrary("camu");
        }
    }

    
    public static void setMsgHandler(Handler h) {
        mStaticHandler = h;
    }
	
	/**
	 * Only queues the request and returns true every time; whether a photo is actually taken is up
	 * to the handler.
	 */
	public static boolean takePhoto() {
		Log.v(TAG, "takePhoto");
		Message m = mStaticHandler.obtainMessage();
		m.obj = MSG_TAKEPHOTO;
		mStaticHandler.sendMessage(m);
		
		return true;
	}

	/**
	 * Like takePhoto, this returns true once the message is queued, whatever the handler later
	 * does.
	 */
	public static boolean startPreview() {
		Log.v(TAG, "startPreview");
		Message m = mStaticHandler.obtainMessage();
		m.obj = MSG_STARTPREVIEW;
		mStaticHandler.sendMessage(m);
		
		return true;
	}

	public static void stopPreview() {
		Log.v(TAG, "stopPreview");
		Message m = mStaticHandler.obtainMessage();
		m.obj = MSG_STOPPREVIEW;
		mStaticHandler.sendMessage(m);
		
	}

	public static boolean startMotionSensor() {
		return true;
	}
	
	public static void stopMotionSensor() {
	}

	/**
	 * Each coordinate is multiplied by 100000 and truncated to int, so x = 0.5 arrives as arg1 =
	 * 50000 and 0.123456 as 12345. The receiver must divide by the same factor.
	 */
	public static boolean setFocusPoint(float x, float y, boolean mustReport) {
		Log.v(TAG, "setFocusPoint(" + x + ", " + y + ", " + mustReport + ")");
		Message m = mStaticHandler.obtainMessage();
		m.obj = MSG_SETFOCUSPOINT;
		m.arg1 = (int) (x * 100000);
		m.arg2 = (int) (y * 100000);
		
		mStaticHandler.sendMessage(m);
		
		return true;
	}

	public static void resetFocusPoint() {
		Log.v(TAG, "resetFocusPoint");
		Message m = mStaticHandler.obtainMessage();
		m.obj = MSG_RESETFOCUSPOINT;
		mStaticHandler.sendMessage(m);
		
	}
	
	/**
	 * Stores the bitmap, records the result as the latest media and posts MSG_PHOTOAVAILABLE with
	 * the path under "storedPhoto". The message is posted even when storing fails and the path is
	 * null, so the handler must handle a null string. The return value reports whether storing
	 * succeeded.
	 */
	public static boolean storeImageBmp(Bitmap bmp, int format) {
		Log.v(TAG, "storeImageBmp " + format);
		String storedPhoto = CamuMediaStore.storeBitmap(CamuApp.getAppContext(), bmp);
		CamuSettings.setLatestMedia(storedPhoto);
		Message m = mStaticHandler.obtainMessage();
		m.obj = MSG_PHOTOAVAILABLE;
		Bundle b = new Bundle();
		b.putString("storedPhoto", storedPhoto);
		m.setData(b);
		mStaticHandler.sendMessage(m);
		return storedPhoto != null;
	}
	
	/**
	 * Same flow as storeImageBmp, but stores an existing file by name. A null result is again
	 * posted and recorded before false is returned.
	 */
	public static boolean storeImageFile(String filename, int format) {
		Log.v(TAG, "storeImage " + format);
		String storedPhoto = CamuMediaStore.storeImage(CamuApp.getAppContext(), filename, 0, false);
		CamuSettings.setLatestMedia(storedPhoto);
		Message m = mStaticHandler.obtainMessage();
		m.obj = MSG_PHOTOAVAILABLE;
		Bundle b = new Bundle();
		b.putString("storedPhoto", storedPhoto);
		m.setData(b);
		mStaticHandler.sendMessage(m);
		return storedPhoto != null;
		
	}

	/**
	 * The boolean is carried as 1 or 0 in arg1, since Message has no boolean field.
	 */
	public static void toggleBackFrontCamera(boolean removePreviewAfter) {
		Log.v(TAG, "toggleBackFrontCamera " + removePreviewAfter);
		Message m = mStaticHandler.obtainMessage();
		m.obj = MSG_TOGGLEBACKFRONTCAMERA;
		m.arg1 = removePreviewAfter ? 1 : 0;
		mStaticHandler.sendMessage(m);
		
	}
	
	/**
	 * The stage value is forwarded unchanged in arg1.
	 */
	public static void initDone(final int loadStage) {
		Log.v(TAG, "initDone " + loadStage);
		Message m = mStaticHandler.obtainMessage();
		m.obj = MSG_INITDONE;
		m.arg1 = loadStage;
		mStaticHandler.sendMessage(m);
		
	}

	/**
	 * Only oct reaches the handler, in arg1. The filter name goes to the log only.
	 */
	public static void filterChanged(String filterName, int oct) {
		Log.v(TAG, "filterChanged " + filterName + " " + oct);
		Message m = mStaticHandler.obtainMessage();
		m.obj = MSG_FILTERCHANGED;
		m.arg1 = oct;
		mStaticHandler.sendMessage(m);
	}

	/**
	 * The start message is posted before an output file is chosen, so the handler is notified even
	 * when getUniqueFile returns null and this method returns null.
	 */
	public static String startRecording() {
		Log.v(TAG, "startRecording");
		Message m = mStaticHandler.obtainMessage();
		m.obj = MSG_STARTRECORDING;
		mStaticHandler.sendMessage(m);
		
		File outFile = CamuMediaStore.getUniqueFile(true);
		if (outFile == null) {
			return null;
		} else {
			return outFile.getAbsolutePath();
		}
	}

	/**
	 * Returns the absolute path of a new unique file, or null when none could be provided.
	 */
	public static String getUniqueMediaFileName(boolean video) {
		File f = CamuMediaStore.getUniqueFile(video);
		if (f == null) {
			return null;
		} else {
			return f.getAbsolutePath();
		}
		
	}
	
	/**
	 * A video is stored only for a non-null, non-empty path. The Bundle gets "storedVideo" and
	 * "angle" only when storing succeeded, so the handler sees an empty Bundle for no saved video.
	 * Returns true in every case.
	 */
	public static boolean stopRecording(String videoFile, int angle) {
		Log.v(TAG, "stopRecording " + videoFile);
		
		String storedVideo = null;
		
		if (videoFile != null && videoFile.length() > 0) {
			Log.d(TAG, "Saving video " + videoFile);
			storedVideo = CamuMediaStore.storeVideo(CamuApp.getAppContext(), videoFile, false);
			if (storedVideo != null) {
				CamuSettings.setLatestMedia(storedVideo);
			}
		}
		
		Message m = mStaticHandler.obtainMessage();
		m.obj = MSG_STOPRECORDING;
		Bundle b = new Bundle();
		
		if (storedVideo != null) {
			b.putString("storedVideo", storedVideo);
			b.putInt("angle", angle);
		}
		m.setData(b);
		mStaticHandler.sendMessage(m);
		return true;
	}

	/**
	 * The state code is forwarded unchanged in arg1.
	 */
	public static void cameraStateChanged(int state) {
		Log.v(TAG, "cameraStateChanged " + state);
		Message m = mStaticHandler.obtainMessage();
		m.obj = MSG_CAMERASTATECHANGED;
		m.arg1 = state;
		mStaticHandler.sendMessage(m);
		
	}

	/**
	 * The effect code is forwarded unchanged in arg1.
	 */
	public static void playSoundEffect(int effect) {
		Log.v(TAG, "playSoundEffect " + effect);
		Message m = mStaticHandler.obtainMessage();
		m.obj = MSG_PLAYSOUNDEFFECT;
		m.arg1 = effect;
		mStaticHandler.sendMessage(m);
		
	}

	/**
	 * The mode is forwarded in arg1; the CAMERAUIMODE_ constants above are the named values.
	 */
	public static void setCameraUIMode(int cameraUIMode) {
		Log.v(TAG, "setCameraUIMode " + cameraUIMode);
		Message m = mStaticHandler.obtainMessage();
		m.obj = MSG_SETCAMERAUIMODE;
		m.arg1 = cameraUIMode;
		mStaticHandler.sendMessage(m);
		
	}	
	
	/**
	 * The screen code is forwarded unchanged in arg1.
	 */
	public static void showHelpScreen(int helpScreen) {
		Log.v(TAG, "showHelpScreen " + helpScreen);
		Message m = mStaticHandler.obtainMessage();
		m.obj = MSG_SHOWHELPSCREEN;
		m.arg1 = helpScreen;
		mStaticHandler.sendMessage(m);
	}
	
	/**
	 * Scaled by 1000000, ten times the factor setFocusPoint uses. For example, x = 0.25 arrives as
	 * 250000 here but as 25000 from setFocusPoint.
	 */
	public static void setExposurePoint(float x, float y) {
		Message m = mStaticHandler.obtainMessage();
		m.obj = MSG_SETEXPOSUREPOINT;
		m.arg1 = (int) (x * 1000000);
		m.arg2 = (int) (y * 1000000);
		mStaticHandler.sendMessage(m);
		
	}
	
	/**
	 * Scaled by 1000 and truncated toward zero, so -1.5 becomes -1500 and 0.0004 becomes 0.
	 */
	public static void setExposureCompensation(float value) {
		Message m = mStaticHandler.obtainMessage();
		m.obj = MSG_SETEXPOSURECOMPENSATION;
		m.arg1 = (int) (value * 1000);
		mStaticHandler.sendMessage(m);
		
	}
	
	/**
	 * queueEvent runs destroyFbo on the GL thread later, not during this call. The pointer is
	 * captured as a final long for the Runnable.
	 */
	public static void queueDestroyFbo(final long ptr) {
		Log.d(TAG, "queueDestroyFbo " + Long.toHexString(ptr));
		glView.queueEvent(new Runnable() {
			@Override
			public void run() {
				destroyFbo(ptr);
			}
		});
	}
	
	
	/**
	 * Does nothing until setGLView has stored a view, so wrappers called early change native state
	 * without triggering a draw.
	 */
	public static void requestRender() {
		if (glView != null)
			glView.requestRender();
	}
	
	/**
	 * Delegates to the UI helper so callers of this class get the value without depending on that
	 * helper directly.
	 */
	public static float getScreenSizeInInches() {
		return CamuUIHelpers.getScreenSizeInInches();
	}
	
	/**
	 * Carries no arguments; the handler acts on the code alone.
	 */
	public static void openStore() {
		Message m = mStaticHandler.obtainMessage();
		m.obj = MSG_OPENSTORE;
		mStaticHandler.sendMessage(m);
		
	}
	
	/**
	 * Blocks the calling thread until the UI thread has built the bitmap. The angle is not passed
	 * on. The result is null if the wait is interrupted.
	 */
	public static Bitmap getOverlayImage(int width, int height, int angle) {
		OverlayRunnable runnable = new OverlayRunnable();
		runnable.mWidth = width;
		runnable.mHeight = height;
		
		runnable.runAndWait();
		
		return runnable.mBmp;
	}
	
	/**
	 * Hand-off object between the thread calling getOverlayImage and the UI thread. Width and
	 * height go in, and the bitmap comes back out through mBmp.
	 */
	private static class OverlayRunnable implements Runnable {
		public Bitmap mBmp;
		public int mWidth;
		public int mHeight;
		
		@Override
		public void run() {
			// Requires the GL view's context to be a CamuCameraActivity; otherwise the cast throws
			// on the UI thread.
			CamuCameraActivity act = (CamuCameraActivity) glView.getContext();
			act.updateTagToolSettings(0, 0);
			// processOverlayImage receives the height first and the width second.
			mBmp = act.processOverlayImage(mHeight, mWidth);
			// Wakes the caller blocked in runAndWait. The lock can only be taken once that caller
			// is waiting, because it holds the lock until wait releases it.
			synchronized (this) {
				notify();
			}
		}
		
		public void runAndWait() {
			// The lock is held while posting, and wait releases it. That ordering stops run from
			// calling notify before the caller waits, which would otherwise block it forever. On
			// the UI thread, runOnUiThread runs the task at once, before wait, so this method must
			// not be called from the UI thread.
			synchronized(this) {
				CamuCameraActivity act = (CamuCameraActivity) glView.getContext();
				act.runOnUiThread(this);
				
				try {
					wait();
				} catch (InterruptedException e) {
					// On interruption the caller gets no bitmap instead of one possibly written
					// concurrently.
					mBmp = null;
				}
			}
		}
	}
	
	/**
	 * Returns null before Ice Cream Sandwich or on any exception. Otherwise it creates one
	 * external OES texture with linear filtering and edge clamping, wraps it in a SurfaceTexture
	 * and writes its id into textureName[0]. The GL calls need a current GL context on the calling
	 * thread.
	 */
	@SuppressLint("NewApi")
	public static SurfaceTexture createSurfaceTexture(int[] textureName, long nativeListener) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return null;
		
		try {
			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
			GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

			SurfaceTexture s = new SurfaceTexture(textures[0]);
			
			// A handle of 0 means no frame listener is attached, so no frame-available calls reach
			// native code.
			if (nativeListener != 0) {
				s.setOnFrameAvailableListener(new SurfaceTextureListener(nativeListener));
			}
			// textureName is written only after the SurfaceTexture exists, so on failure the
			// caller's array is left unchanged.
			textureName[0] = textures[0];
			
			return s;			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	@SuppressLint("NewApi")
	public static Surface getSurfaceForTexture(SurfaceTexture texture) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return null;
		
		return new Surface(texture);
	}
	
	@SuppressLint("NewApi")
	public static void updateSurfaceTexture(SurfaceTexture texture) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return;
		
		texture.updateTexImage();
	}
	
	@SuppressLint("NewApi")
	public static void releaseSurface(SurfaceTexture texture, Surface surface) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return;

		surface.release();
		texture.release();
	}
	
	@SuppressLint("NewApi")
	private static class SurfaceTextureListener implements SurfaceTexture.OnFrameAvailableListener {
		private long mNativeListener;
		
		public SurfaceTextureListener(long nativeListener) {
			mNativeListener = nativeListener;
		}
		
		@Override
		public void onFrameAvailable(SurfaceTexture surfaceTexture) {
			surfaceTextureFrameAvailable(mNativeListener);
		}
		
	}
	
	/**
	 * Instances come from getActiveFilterList. Flags are tested bit by bit: mFlags = 3 is
	 * purchased and active, 2 is active only, 0 is neither.
	 */
	public static class FilterListItem {
		public static final int FLAG_PURCHASED = 0x01;
		public static final int FLAG_ACTIVE = 0x02;
		
		int mIndex;
		int mFlags;
		String mGroup;
		String mName;
		int mColor;
		
		public boolean isPurchased() {
			return (mFlags & FLAG_PURCHASED) != 0;
		}
		
		public boolean isActive() {
			return (mFlags & FLAG_ACTIVE) != 0;
		}
		
	}
	
	/**
	 * mParams is indexed by the constants above. PARAM_LAST sets the length to 11, so valid
	 * indices are 0 to 10.
	 */
	public static class CameraParameters {
		public static final int IS_FRONT_CAM = 0;
		public static final int IS_EXPOSURE_COMPENSATION_SUPPORTED = 1;
		public static final int HAS_FLASH = 2;
		public static final int PREVIEW_WIDTH = 3;
		public static final int PREVIEW_HEIGHT = 4;
		public static final int PHOTO_WIDTH = 5;
		public static final int PHOTO_HEIGHT = 6;
		public static final int EXPOSURE_COMPENSATION = 7;
		public static final int FRAMERATE = 8;
		public static final int VIDEO_QUALITY = 9;
		public static final int PHOTO_QUALITY = 10;
		public static final int PARAM_LAST = 11;
		
		public int[] mParams = new int[PARAM_LAST];
		
		
	}
	
	/**
	 * Each wrapper updates native state first and then asks the view to redraw, so a view that
	 * draws only on request shows the change.
	 */
	public static void photoReady2(byte[] data) {
		photoReady(data);
		requestRender();
	}
	
	public static void saveImage2(boolean fullScreen) {
		saveImage(fullScreen);
		requestRender();
	}
	
	public static void setActive2(boolean isActive, boolean hidingCamera) {
		setActive(isActive, hidingCamera);
		requestRender();
	}

	public static void nextFilter2() {
		nextFilter();
		requestRender();
	}
	
	public static void setFilter2(String filterName) {
		setFilter(filterName);
		requestRender();
	}	
	
	public static void shutterButtonClicked2(int shutterMode) {
		shutterButtonClicked(shutterMode);
		requestRender();
	}
	
	public static void toggleActiveCamera2() {
		toggleActiveCamera();
		requestRender();
	}
	
	public static void discardImage2() {
		discardImage();
		requestRender();
	}

	public static void toggleSuperFocus2() {
		toggleSuperFocus();
		requestRender();
	}
	
	public static void setCameraMode2(int cameraMode) {
		setCameraMode(cameraMode);
		requestRender();
	}
	
	public static void editPhoto2(Bitmap src, int angle) {
		editPhoto(src, angle);
		requestRender();
	}
	
	public static void videoDoneButtonClicked2() {
		videoDoneButtonClicked();
		requestRender();
	}
	
	public static void setCropMode2(int cropMode) {
		setCropMode(cropMode);
		requestRender();
	}
	
	public static void cancelCrop2() {
		cancelCrop();
		requestRender();
	}
	
	public static void acceptCrop2() {
		acceptCrop();
		requestRender();
	}
	
	public static void focusAdjusted2(boolean success){
		focusAdjusted(success);
		requestRender();
	}
	
	public static void orientationChanged2(int orientation) {
		orientationChanged(orientation);
		requestRender();
	}
	
	/**
	 * The quality slots are overwritten from settings just before the array is sent: 1 for HD
	 * video, otherwise 0, and the stored photo quality as is.
	 */
	public static void cameraParametersChanged2() {
		mCameraParameters.mParams[CameraParameters.VIDEO_QUALITY] = CamuSettings.getIsHDVideoQuality() ? 1 : 0;
		mCameraParameters.mParams[CameraParameters.PHOTO_QUALITY] = CamuSettings.getPhotoQuality();
		
		cameraParametersChanged(mCameraParameters.mParams);
		requestRender();
	}
	
	public static void setActiveTheme2(int index) {
		setActiveTheme(index);
		requestRender();
	}
	
	public static void autoShoot2(int pass) {
		autoShoot(pass);
		requestRender();
	}
	
	/**
	 * Runs native init with the surface size and then posts MSG_GL_RESET. Unlike the wrappers, it
	 * does not request a render.
	 */
	public static void initGl(int w, int h) {
		init(w, h);
		Message m = mStaticHandler.obtainMessage();
		m.obj = MSG_GL_RESET;
		mStaticHandler.sendMessage(m);
	}
	
	public static void setShutterMode2(int mode) {
		setShutterMode(mode);
		requestRender();
	}
	
	public static void setFilterActive2(int filterIndex, boolean active) {
		setFilterActive(filterIndex, active);
		requestRender();
	}
}
