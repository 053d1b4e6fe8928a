/*
 * Opens the device camera when this view's surface exists, configures it, and delivers its preview
 * frames to the native renderer in CamuLib. Frames travel either through a SurfaceTexture, read by
 * updateSurfaceTextureFrame, or through two NV21 byte buffers handed out by
 * getPendingPreviewFrame. surfaceCreated calls start to open the camera; startPreview then picks
 * sizes near 4:3, starts the preview and publishes the camera's limits into
 * CamuLib.mCameraParameters. In texture mode, start also waits for setSurfaceTexture before it
 * opens anything. Photo capture, flash, focus and exposure methods act only after startPreview has
 * set mRunning and cached mActiveParameters.
 */
package com.rensazo.camu;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class CamuCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	
	private static final String TAG = "CamuCameraPreview";
	
	/**
	 * Camera discovery results are static and shared by every instance; -1 means no camera with
	 * that facing was found.
	 */
	public static int mFrontCameraIdx = -1;
	public static int mBackCameraIdx = -1;
	public static int mCameraCount = 0;
	public static boolean mHasFlashOnSomeCamera = false;
	
	private boolean mSurfaceCreated;
	/**
	 * Set only at the end of startPreview and cleared by stop; the camera control methods check it
	 * because mActiveParameters is only valid while it is true.
	 */
	public boolean mRunning;
	/**
	 * Pausing does not stop the camera; it only stops buffers being re-queued, or texture frames
	 * being taken, until resume.
	 */
	private boolean mPaused = false;
	private SurfaceHolder mHolder;
	private Camera mCamera;
	/**
	 * Cached parameter set that setters change and push back with setParameters, so each change
	 * keeps the earlier ones.
	 */
	private Camera.Parameters mActiveParameters;
	/**
	 * Longer side of the screen in pixels, e.g. 1920 for a 1080x1920 screen, used as the limit for
	 * both preview dimensions.
	 */
	private int mMaxPreviewSize;
	private int mMaxPhotoSize;
	
	/**
	 * A crop of 0 by 0 means none has been requested yet; startPreview applies any stored crop to
	 * newly made buffers.
	 */
	private int mPreviewCropHeight = 0;
	private int mPreviewCropWidth = 0;
	
	private PreviewBuffer []mPreviewBuffers;
	private float mPreferredAspect;
	/**
	 * Index of the buffer holding a finished frame the renderer has not yet taken, or -1 when
	 * there is none.
	 */
	private int mPendingFrameIdx = -1;
	/**
	 * Index of the buffer currently queued to the camera; the preview callback treats that buffer
	 * as the one just filled.
	 */
	private int mWriteIdx;
	
	/**
	 * Set by the frame-available listener and cleared when updateSurfaceTextureFrame latches the
	 * frame.
	 */
	private boolean mHasSurfaceTextureFrame = false;
	private SurfaceTexture mSurfaceTex = null;
	private boolean mUseSurfaceTexture = false;
	
	private boolean mTakingPhoto;
	
	CamuCameraPreview(Context context) {
		
		super(context);
		
		// calculate preview constraints
		Point screenSize = CamuImageUtils.getScreenSize( (Activity) context );
		// The same 4:3 target drives both the preview size and the photo size chosen in
		// startPreview.
		mPreferredAspect = 4.0f / 3.0f;
		mMaxPreviewSize = Math.max( screenSize.x, screenSize.y );
		
		// Determine if we can use a SurfaceTexture for the preview
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			mUseSurfaceTexture = false;
		else
			mUseSurfaceTexture = true;
		
		// The emulator build flag forces the byte-buffer path even where SurfaceTexture is
		// available.
		if (CamuApp.CAMU_DEVEL_EMULATOR)
			mUseSurfaceTexture = false;
		
		// Rescans only while neither index is known, so on a device with no camera every new
		// instance scans again.
		if (mFrontCameraIdx == -1 && mBackCameraIdx == -1)
		{
			checkCameras();
		}
		
		mSurfaceCreated = false;
		mRunning = false;
		mPendingFrameIdx = -1;
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Older platform versions require push buffers for a camera preview display; later
		// versions set this type automatically.
		mHolder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
		mWriteIdx = 0;
	}
	
	public boolean needsNewSurfaceTexture()
	{
		// True only when the surface exists but start could not open the camera for lack of a
		// texture.
		return ( mSurfaceTex == null && mCamera == null && mSurfaceCreated );
	}
	
	public void setSurfaceTexture(SurfaceTexture s)
	{
		// A texture offered at any other time is ignored and not stored.
		if (needsNewSurfaceTexture())
		{
			mSurfaceTex = s;
			start();
		}
	}
	
	/**
	 * Must run on the GL thread that owns the texture, because updateTexImage binds the latest
	 * camera image to that context. Returns the frame's timestamp in nanoseconds, or 0 when no new
	 * frame is waiting. While paused, the pending flag is kept, so the frame is taken after
	 * resume.
	 */
	@SuppressLint("NewApi")
	public synchronized long updateSurfaceTextureFrame()
	{
		if (mHasSurfaceTextureFrame && mSurfaceTex != null)
		{
			if (!mPaused)
			{
				mHasSurfaceTextureFrame = false;
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				mSurfaceTex.updateTexImage();
				return mSurfaceTex != null ? mSurfaceTex.getTimestamp() : 0;
			}
		}
		return 0;
	}
	
	/**
	 * If several cameras share a facing, the highest index wins because the loop overwrites. For
	 * flash, cameras are opened one at a time until one is found. A flash mode list holding only
	 * "off" counts as no flash, and a null list leaves the flag false. An exception from one
	 * camera, such as failing to open, is logged and the scan moves on.
	 */
	public void checkCameras()
	{
		Camera.CameraInfo cInfo = new Camera.CameraInfo();
		mCameraCount = Camera.getNumberOfCameras();
		mFrontCameraIdx = -1;
		mBackCameraIdx = -1;
		mHasFlashOnSomeCamera = false;
		for (int i=0; i<mCameraCount; i++)
		{
			Camera.getCameraInfo( i, cInfo);
			if (cInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
				mFrontCameraIdx = i;
			}
			if (cInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
			{
				mBackCameraIdx = i;
			}
			
			// check flash availability until a camera with flash has been found
			try {
			if (!mHasFlashOnSomeCamera)
			{
				Camera tmpCam = Camera.open(i);
				if (tmpCam != null)
				{
					Camera.Parameters p = tmpCam.getParameters();
					List<String> fmodes = p.getSupportedFlashModes();
					if (fmodes != null)
					{
						if (fmodes.size() == 1 && fmodes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))
							mHasFlashOnSomeCamera = false;
						else
							mHasFlashOnSomeCamera = true;
					}
					tmpCam.release();
				}
			}
			}catch(Exception e) { e.printStackTrace(); }
		}
	}
	
	public void pause()
	{
		mPaused = true;
	}
	
	/**
	 * Re-queues a buffer because getPendingPreviewFrame queues nothing while paused, which leaves
	 * the camera with no buffer to fill.
	 */
	public void resume()
	{
		mPaused = false;
		if (mRunning)
			enqueueBuffer();
	}
	
	public boolean isTakingPhoto()
	{
		return mTakingPhoto;
	}
	
	/**
	 * Does nothing unless the preview is running. The shutter callback itself is empty; only
	 * whether one is passed depends on the sound setting.
	 */
	public void takePhoto()
	{
		if (mCamera != null && mRunning)
		{
			// Un-pauses so the buffer queue keeps running while the picture is being taken; a
			// running queue already has its buffer.
			if (mPaused)
				resume();
			mTakingPhoto = true;
			if (CamuSettings.getSoundEffectsEnabled())
				mCamera.takePicture( mShutterCallback, null, mPictureCallback);
			else
				mCamera.takePicture(null, null, mPictureCallback);
		}
	}
	
	/**
	 * Clears the pending frame and the texture, so after a restart no old frame is returned and
	 * setSurfaceTexture must supply a new texture.
	 */
	private void stop()
	{
		mPendingFrameIdx = -1;
		if (mCamera != null)
		{
			Log.d(TAG, "Stopping camera");
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			getHolder().removeCallback(this);
			mCamera.release();
			mCamera = null;
			Log.d(TAG, "done");
		}
		mSurfaceTex = null;
		mRunning = false;
		mTakingPhoto = false;
	}
	
	/**
	 * Prefers the facing stored in settings and falls back to the other one, writing the fallback
	 * back to settings. With no indexed camera, Camera.open() opens the default camera and the
	 * setting is set to back. In buffer mode the preview itself starts later, from surfaceChanged.
	 * Any failure releases the camera and leaves mCamera null, so mRunning stays false.
	 */
	private void start()
	{
		// Don't start if the surface texture hasn't been provided yet
		if (mUseSurfaceTexture)
		{
			if (mSurfaceTex == null)
				return;
		}
		
		if (mCamera == null && mSurfaceCreated)
		{
			Log.d(TAG, "Starting camera...");
			int selCamIdx;
			if (CamuSettings.getUseFrontCamera())
			{
				if (mFrontCameraIdx != -1)
					selCamIdx = mFrontCameraIdx;
				else
				{
					selCamIdx = mBackCameraIdx;
					CamuSettings.setUseFrontCamera(false);
				}
			}
			else
			{
				if (mBackCameraIdx != -1)
					selCamIdx = mBackCameraIdx;
				else
				{
					selCamIdx = mFrontCameraIdx;
					CamuSettings.setUseFrontCamera(true);
				}
			}
			
			try {
				if (selCamIdx != -1)
				{
					mCamera = Camera.open(selCamIdx);
				}
				else
				{
					CamuSettings.setUseFrontCamera(false);
					mCamera = Camera.open();
				}
				if (!mUseSurfaceTexture)
				{
					mCamera.setPreviewDisplay(mHolder);
					mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
						public void onPreviewFrame(byte[] data, Camera camera) {
							// The camera filled the buffer at mWriteIdx, so that buffer is stamped
							// and marked pending before the renderer is asked to draw.
							mPreviewBuffers[mWriteIdx].mTimeStamp = System.nanoTime();
							mPendingFrameIdx = mWriteIdx;	
							CamuLib.requestRender();
						}
					});
				}
				else
					startPreview(); // With a surface texture we need to wait for it to be created to start the preview
			} catch (Exception e) {
				Log.d(TAG, "failed");
				e.printStackTrace();
				if (mCamera != null)
					mCamera.release();
				mCamera = null;
			}
			Log.d(TAG, "done");
		}
	}
	
	/**
	 * Returns the size closest to desiredAspect whose sides are both within maxSize, or null when
	 * the list is empty or every size is too large. Example with desired 1.333 and max 1920: after
	 * sorting, 1920x1080 (diff 0.444) is taken first, then 1280x960 (diff 0) replaces it. A later
	 * 640x480 also has diff 0 but is smaller on both sides, so it does not.
	 */
	private Camera.Size findBestMatchByAspect(float desiredAspect, int maxSize, List<Camera.Size> sizes)
	{
		float bestAspectMatch = 10000.0f;
		Camera.Size bestResMatch = null;
		
		// Insertion sort by descending aspect: each size goes before the first entry whose aspect
		// is not larger, so equal aspects end up in reverse input order.
		ArrayList<Camera.Size> sortedList = new ArrayList<Camera.Size>( sizes.size() );
		for (Camera.Size s : sizes)
		{
			float aspect = ((float) s.width) / s.height;
			int pos = -1;
			for (int i=0; i < sortedList.size(); i++)
			{
				Camera.Size cmpSize = sortedList.get(i);
				float cmpAspect = ((float) cmpSize.width) / cmpSize.height;
				if (aspect >= cmpAspect)
				{
					pos = i;
					break;
				}
			}
			if (pos == -1)
				sortedList.add(s);
			else
				sortedList.add(pos, s);
		}
		
		for (Camera.Size s : sortedList)
		{
			float aspect = (float)s.width / s.height;
			float aspectDiff = Math.abs(aspect - desiredAspect);
			Log.v(TAG, "S: " + s.width + "x" + s.height + " " + aspect);
			
			if (s.width > maxSize || s.height > maxSize)
			{
				continue; // exceeds size constraints
			}
			
			// The first size that fits is always taken, and a strictly closer aspect always
			// replaces the current best.
			if (bestResMatch == null || aspectDiff < bestAspectMatch)
			{
				bestResMatch = s;
				bestAspectMatch = aspectDiff;
			}
			else if (aspectDiff < bestAspectMatch + 0.1f && (s.width >= bestResMatch.width || s.height >= bestResMatch.height))
			{
				bestResMatch = s;
				bestAspectMatch = aspectDiff;
			}
		}
		if (bestResMatch == null)
			Log.v(TAG, "No suitable size found for aspect " + desiredAspect + " and max size " + maxSize);
		else
			Log.v(TAG, "Selected (" + bestResMatch.width  + " x " + bestResMatch.height + ") for aspect " + desiredAspect + " and max size " + maxSize);
		return bestResMatch;
	}
	
	@SuppressLint("NewApi")
	private void startPreview()
	{
		// Don't start if there's no surface
		if (mCamera == null || !mSurfaceCreated)
		{
			Log.w("Camu", "startPreview called but surface/camera not ready!");
			return;
		}
		
	    // Retrieve display parameters
		mActiveParameters = mCamera.getParameters();
		
		// Calculate the maximum allowed texture size and set it the max photo size
		mMaxPhotoSize = Math.min(CamuApp.mMaxTextureSize, 8192);
		
		// Find an appropriate size for the preview
		Log.v(TAG, "Find best size for preview");
		List<Camera.Size> sizes = mActiveParameters.getSupportedPreviewSizes();
		Camera.Size size = findBestMatchByAspect(mPreferredAspect, mMaxPreviewSize, sizes);
		if (size == null)
			size = mActiveParameters.getPreviewSize(); // if no sizes could be found, stay with the default one
		mActiveParameters.setPreviewSize(size.width, size.height);
		
		// Find a suitable size for the picture
		Log.v(TAG, "Find best size for photo");
		sizes = mActiveParameters.getSupportedPictureSizes();
		size = findBestMatchByAspect(mPreferredAspect, mMaxPhotoSize, sizes);
		if (size == null)
			size = mActiveParameters.getPictureSize(); // if no sizes could be found, stay with the default one
		mActiveParameters.setPictureSize(size.width, size.height);
		
		// Force NV21 preview format
		mActiveParameters.setPreviewFormat(ImageFormat.NV21);
		
		// Enable JPG format for pictures
		mActiveParameters.setPictureFormat(ImageFormat.JPEG);
        
		// Set parameters
		mCamera.setParameters(mActiveParameters);

		// Attach the surface texture to the preview if used
		if (mUseSurfaceTexture)
		{
			try {
				mCamera.setPreviewTexture(mSurfaceTex);
				mSurfaceTex.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
					public void onFrameAvailable(SurfaceTexture surfaceTexture) {
						mHasSurfaceTextureFrame = true;
						CamuLib.requestRender();
					}});
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        
		// start preview
		mCamera.startPreview();
		
		// read and store actual parameters after starting the preview
		mActiveParameters = mCamera.getParameters();
		
		// transmit some constants to native code
		if (mActiveParameters.getMaxExposureCompensation() != 0 || mActiveParameters.getMinExposureCompensation() != 0)
			CamuLib.mCameraParameters.mParams[CamuLib.CameraParameters.IS_EXPOSURE_COMPENSATION_SUPPORTED] = 1; 
		else
			CamuLib.mCameraParameters.mParams[CamuLib.CameraParameters.IS_EXPOSURE_COMPENSATION_SUPPORTED] = 0; 
		CamuLib.mCameraParameters.mParams[CamuLib.CameraParameters.IS_FRONT_CAM] = CamuSettings.getUseFrontCamera() ? 1 : 0;
		CamuLib.mCameraParameters.mParams[CamuLib.CameraParameters.PREVIEW_WIDTH] = mActiveParameters.getPreviewSize().width; 
		CamuLib.mCameraParameters.mParams[CamuLib.CameraParameters.PREVIEW_HEIGHT] = mActiveParameters.getPreviewSize().height;
		CamuLib.mCameraParameters.mParams[CamuLib.CameraParameters.PHOTO_WIDTH] = mActiveParameters.getPictureSize().width;
		CamuLib.mCameraParameters.mParams[CamuLib.CameraParameters.PHOTO_HEIGHT] = mActiveParameters.getPictureSize().height;
		// getFlashMode returns null when the camera has no flash.
		String mode = mActiveParameters.getFlashMode();
		if (mode == null)
			CamuLib.mCameraParameters.mParams[CamuLib.CameraParameters.HAS_FLASH] = 0;
		else
			CamuLib.mCameraParameters.mParams[CamuLib.CameraParameters.HAS_FLASH] = 1;
		// The frame rate sent to native code is a fixed 30, not read from the camera.
		CamuLib.mCameraParameters.mParams[CamuLib.CameraParameters.FRAMERATE] = 30;
		// Called only after every field is written, so native code reads a complete set.
		CamuLib.cameraParametersChanged2(); // notify native code of the parameters update
		
		Log.d(TAG, "Exposure comp: supported: " + CamuLib.mCameraParameters.mParams[CamuLib.CameraParameters.IS_EXPOSURE_COMPENSATION_SUPPORTED] + " min: " + mActiveParameters.getMinExposureCompensation() + " max: " + mActiveParameters.getMaxExposureCompensation() + " step: " + mActiveParameters.getExposureCompensationStep());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			Log.d(TAG, "Max num. of focus areas: " + mActiveParameters.getMaxNumFocusAreas() );
			Log.d(TAG, "Max num. of metering areas: " + mActiveParameters.getMaxNumMeteringAreas());
		}
		
		Log.d(TAG, "Preview parameters ( Size: " + mActiveParameters.getPreviewSize().width + "x" + mActiveParameters.getPreviewSize().height + 
				" Framerate: " + mActiveParameters.getPreviewFrameRate() + " Format: " + mActiveParameters.getPreviewFormat() + " )");
		Log.d(TAG,"Photo parameters( Size: " + mActiveParameters.getPictureSize().width + "x" + mActiveParameters.getPictureSize().height + 
				" Format: " + mActiveParameters.getPictureFormat() + " )");
		
		// Initialize preview buffers
		if (!mUseSurfaceTexture)
		{
			// Both terms are 1.5 bytes per pixel (NV21). Example: a 2592x1944 picture needs
			// 7,558,272 bytes and a 1280x960 preview 1,843,200, so each buffer gets 7,558,272.
			int frameSize = Math.max(
					( mActiveParameters.getPictureSize().width * mActiveParameters.getPictureSize().height * 12 ) / 8, // size required by picture
					( mActiveParameters.getPreviewSize().width * mActiveParameters.getPreviewSize().height * 3 ) / 2   // size required by preview
					);
			mPreviewBuffers = new PreviewBuffer[2];
			for (int i=0; i<2; i++ )
			{
				mPreviewBuffers[i] = new PreviewBuffer(
														frameSize,
														mActiveParameters.getPreviewSize().width,
														mActiveParameters.getPreviewSize().height
									);
				if (mPreviewCropHeight != 0 && mPreviewCropWidth != 0)
					mPreviewBuffers[i].setPreviewCrop(mPreviewCropWidth, mPreviewCropHeight);
			}
		}
		// Reset frame index and flags
		mWriteIdx = 0;
		mRunning = true;
		mPaused = false;
		mTakingPhoto = false;
		
		enqueueBuffer(); // start receiving frames
		CamuLib.initDone(CamuLib.INIT_STAGE_CAMERA); // let the native code know we are done
	}
	
	@SuppressLint("NewApi")
	public void setVideoMode(boolean enable)
	{
		// Recording hints exist only from Ice Cream Sandwich on; older versions return without
		// changing anything.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return;
			
		mActiveParameters.setRecordingHint(enable);
		mCamera.setParameters(mActiveParameters);
	}
	
	public void setPreviewCrop(int w, int h)
	{
		// Stored so buffers created by a later startPreview get the same crop.
		mPreviewCropWidth = w;
		mPreviewCropHeight = h;
		
		if (mPreviewBuffers != null)
		{
			for (int i=0; i<2; i++)
			{
				if (mPreviewBuffers[i] != null)
				{
					mPreviewBuffers[i].setPreviewCrop(w, h);
				}
			}
		}
	}
	
	/**
	 * Only one buffer is queued at a time, alternating between 0 and 1. The camera fills one
	 * buffer while the renderer reads the other. The pending index is cleared even when paused or
	 * stopped, so a frame already taken is never returned twice. It is synchronized with
	 * getPendingPreviewFrame so index changes do not interleave.
	 */
	private synchronized void enqueueBuffer()
	{
		if (mUseSurfaceTexture)
			return;
		mPendingFrameIdx = -1;
		if (mRunning && !mPaused)
		{
			if (mWriteIdx >= mPreviewBuffers.length - 1)
				mWriteIdx = 0;
			else
				mWriteIdx++;
			mCamera.addCallbackBuffer( mPreviewBuffers[mWriteIdx].mData );
		}
	}
	
	/**
	 * Example: the callback marks 1 pending; this reads 1, enqueueBuffer moves the write index to
	 * 0 and queues buffer 0, and buffer 1 is returned for rendering. Returns null when no new
	 * frame is pending.
	 */
	public synchronized PreviewBuffer getPendingPreviewFrame()
	{
		PreviewBuffer ret = null;
		int pending = mPendingFrameIdx;
		if (pending != -1)
		{
			// Reads the pending index first because enqueueBuffer resets it to -1. The returned
			// buffer is the other one from the one now queued to the camera.
			enqueueBuffer();
			ret = mPreviewBuffers[pending];
		}
		return ret;
	}
	
	/**
	 * In texture mode, start returns at once until setSurfaceTexture supplies a texture.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceCreated = true;
		if (mCamera == null)
			start();
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceCreated = false;
		stop();
	}
	
	/**
	 * When not running, startPreview returns early if start has not opened a camera. When already
	 * running, the display is reattached in buffer mode and the preview restarted.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (!mRunning)
		{
			startPreview();
		}
		else
		{
			Log.w(TAG, "SurfaceChanged while preview running!");
			try {
				if (!mUseSurfaceTexture)
					mCamera.setPreviewDisplay( holder );
				mCamera.startPreview();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
			// do nothing
		}
	}; 
	
	/**
	 * Results that arrive after stop or when no photo is awaited are ignored. A null payload is
	 * passed on as null to signal failure. takePicture stops the preview, so it is restarted and a
	 * buffer is queued before mTakingPhoto is cleared.
	 */
	private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			// Check if camera instance is still alive and we are still waiting for the picture
			if (mCamera != null && mTakingPhoto)
			{
				// Check if we have captured any data. If not notify a failure.
				if (data == null)
				{
					Log.e(TAG, "onPictureTaken: No data!");
					CamuLib.photoReady2(null);
				}
				else // Otherwise send the captured data to native code
				{
					Log.d(TAG, "Got jpg");
					CamuLib.photoReady2(data);
				}
				// Restart the camera and reset flags
				mCamera.startPreview();
				enqueueBuffer();
				mTakingPhoto = false;
			}
		}};
  
	/**
	 * Only modes the camera lists are applied; an unsupported request returns without touching the
	 * parameters or the stored setting. The setting is then taken from isFlashOn, so it records
	 * the state actually applied.
	 */
	public void setFlash(boolean enable, boolean torch)
	{
		if (!mRunning)
			return;
		
		List<String> fmodes = mActiveParameters.getSupportedFlashModes();
		if (fmodes == null)
			return;
		
		if (enable)
		{
			String newMode = torch ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_ON;
			if (fmodes.contains(newMode))
				mActiveParameters.setFlashMode(newMode);
			else
				return; // mode not supported
		}
		else
		{
			if (fmodes.contains(Camera.Parameters.FLASH_MODE_OFF))
				mActiveParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			else
				return; // mode not supported
		}
		mCamera.setParameters(mActiveParameters);
		CamuSettings.setUseFlash( isFlashOn() );
	}
	
	public boolean hasFlash()
	{
		if (!mRunning)
			return false;
		return ( mActiveParameters.getFlashMode() != null );
	}
	
	public boolean isFlashOn()
	{
		if (!mRunning)
			return false;
		String currentMode = mActiveParameters.getFlashMode();
		return (currentMode != null && !currentMode.equals(Camera.Parameters.FLASH_MODE_OFF) );
	}
	
	/**
	 * Builds a box of side 0.2 in normalized 0..1 coordinates around the point, clamped to the
	 * frame, then maps it to the camera's -1000..1000 area space with weight 1000. Example: (0.5,
	 * 0.05) gives x -200..200 and y -1000..-700. A point such as x 1.1 clamps both edges to 1,
	 * giving zero width, so null is returned.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private Camera.Area calculateCameraArea(float cx, float cy)
	{
		final float s = 0.2f;
		
		float cxl = CamuImageUtils.clamp(cx - s/2.0f, 0.0f, 1.0f);
		float cxr = CamuImageUtils.clamp(cx + s/2.0f, 0.0f, 1.0f);
		
		float cyl = CamuImageUtils.clamp(cy - s/2.0f, 0.0f, 1.0f);
		float cyr = CamuImageUtils.clamp(cy + s/2.0f, 0.0f, 1.0f);
		
		if (cxl >= cxr || cyl >= cyr)
			return null;
		return (new Camera.Area( new Rect( (int)(cxl * 2000 - 1000), (int)(cyl * 2000 - 1000), (int)(cxr * 2000 - 1000), (int)(cyr * 2000 - 1000) ), 1000));
	}
	
	/**
	 * True from an autoFocus request until its callback or a cancel; the callback reports
	 * completion only while it is set.
	 */
	private boolean mFocusPending = false;
	private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
	  public void onAutoFocus(boolean bSuccess, Camera cam) {
		// only notify focus completion if we were waiting for the focus motor to finish moving
		if (mFocusPending)
		{
			CamuLib.focusAdjusted2(bSuccess);
			mFocusPending = false;
		}
	  } };
	
	/**
	 * Each path that does not start a focus reports failure to native code at once. A second tap
	 * while focusing cancels that focus and reports success without starting a new one. The focus
	 * area is applied only if the camera supports focus areas, and the mode is forced to auto. If
	 * autoFocus throws, the callback is invoked directly with false, so native code still gets a
	 * result.
	 */
	public void setFocusPoint(float x, float y)
	{
		if (!mRunning)
			CamuLib.focusAdjusted2(false);
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			CamuLib.focusAdjusted2(false);
		else
		{
			List<String> fmodes = mActiveParameters.getSupportedFocusModes();
			if (fmodes == null || !fmodes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
				CamuLib.focusAdjusted2(false);
			else
			{
				Camera.Area focusArea = calculateCameraArea(x, y);
				if (focusArea == null)
					CamuLib.focusAdjusted2(false);
				else
				{
					if (mFocusPending)
					{
						mCamera.cancelAutoFocus();
						mFocusPending = false;
						CamuLib.focusAdjusted2(true);
					}
					else
					{
						// Set focus area
						List<Camera.Area> focusList = new ArrayList<Camera.Area>(1);
						focusList.add(focusArea);
						if (mActiveParameters.getMaxNumFocusAreas() > 0)
							mActiveParameters.setFocusAreas( focusList );
						
						mFocusPending = true;
						mActiveParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
						mCamera.setParameters(mActiveParameters);
						try {
							mCamera.autoFocus(mAutoFocusCallback);
						} catch (Exception e) {
							// includes runtime exception; reported as a failed focus
							mAutoFocusCallback.onAutoFocus(false, mCamera);
						}
					}
				}
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void resetFocus()
	{
		// Only runs on ICS or above
		if (!mRunning || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return;
		
		// Read supported focus modes
		List<String> fmodes = mActiveParameters.getSupportedFocusModes();
		if (fmodes == null)
			return;
		
		// Cancelled before the mode changes so a running auto-focus does not continue under the
		// new settings; a cancelled focus gets no callback, so it is called here to report a pending
		// focus as ended.
		mCamera.cancelAutoFocus();
		mAutoFocusCallback.onAutoFocus(false, mCamera);
		
		// Reset focus mode, preferring continuous focus
		if (fmodes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
		{
			Log.d(TAG, "Resetting continuous focus");
			mActiveParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		else if (fmodes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
		{
			Log.d(TAG, "Resetting auto focus");
			mActiveParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		
		// Setting the areas to null hands focus and metering regions back to the camera's own
		// choice.
		if (mActiveParameters.getMaxNumFocusAreas() > 0)
			mActiveParameters.setFocusAreas(null);
		if (mActiveParameters.getMaxNumMeteringAreas() > 0)
			mActiveParameters.setMeteringAreas(null);
		mCamera.setParameters(mActiveParameters);
	}
	
	
	
	/**
	 * Maps the requested -2..2 linearly onto the camera's integer index range. Example with limits
	 * -12..12 and val 0.9: fval is 5.4 and index 5 is applied. The value scaled back from fval is
	 * 0.9, so 900 is published, the request rather than the truncated index. The camera is written
	 * only when the index changes.
	 */
	public void setExposureCompensation(float val)
	{
		if (!mRunning || CamuLib.mCameraParameters.mParams[CamuLib.CameraParameters.IS_EXPOSURE_COMPENSATION_SUPPORTED] == 0)
			return;
		final float minAllowed = -2, maxAllowed = 2;
		// take the [-2,2] range and scale it to the correct range
		float min = (float) mActiveParameters.getMinExposureCompensation();
		float max = (float) mActiveParameters.getMaxExposureCompensation();
		float fval = (val - minAllowed) / (maxAllowed - minAllowed) * (max-min) + min;
		fval = CamuImageUtils.clamp( fval, min, max );
		
		if (mActiveParameters.getExposureCompensation() != (int) fval)
		{
			mActiveParameters.setExposureCompensation( (int) fval );
			mCamera.setParameters(mActiveParameters);
		}
		// scale back to [-2,2]
		float nval = (fval - min) / (max - min) * (maxAllowed - minAllowed) + minAllowed;
		nval = CamuImageUtils.clamp(nval, minAllowed, maxAllowed);
		CamuLib.mCameraParameters.mParams[CamuLib.CameraParameters.EXPOSURE_COMPENSATION] = (int) (nval * 1000.0f); // update renderer parameters
		CamuLib.cameraParametersChanged2();
	}
	
	/**
	 * Requires exposure compensation support as well as metering areas; an area that clamps to
	 * nothing is ignored.
	 */
	@SuppressLint("NewApi")
	public void setExposurePoint(float cx, float cy)
	{
		// Enable metering area if supported
		if (!mRunning || CamuLib.mCameraParameters.mParams[CamuLib.CameraParameters.IS_EXPOSURE_COMPENSATION_SUPPORTED] == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || mActiveParameters.getMaxNumMeteringAreas() <= 0)
			return;
		
		Camera.Area meteringArea = calculateCameraArea(cx, cy);
		if (meteringArea != null)
		{
			// Set metering area
			List<Camera.Area> areaList = new ArrayList<Camera.Area>(1);
			areaList.add(meteringArea);
			mActiveParameters.setMeteringAreas(areaList);
			mCamera.setParameters(mActiveParameters);
		}
	}
	
	/**
	 * Holds one NV21 frame: a Y plane of width*height bytes followed by an interleaved chroma
	 * plane half that size. mYbuffer and mUVbuffer are views onto mData, so they show whatever the
	 * camera last wrote into it.
	 */
	public static class PreviewBuffer
	{
		public byte[] mData;        // buffer data
		public ByteBuffer mYbuffer; // Y data
		public ByteBuffer mUVbuffer;// UV data
		public long mTimeStamp;     // Timestamp (nano-seconds)
		
		public int mRealWidth;      // Padding-less width matching one line (Y)
		public int mRealHeight;     // Padding-less height (count in pixels)
	 
		public int mWidth;          // Actual width (removed padding)
		public int mHeight;         // Actual height (removed padding)
		
		public PreviewBuffer(int maxFrameSize, int w, int h)
		{
			mData = new byte[maxFrameSize];
			mYbuffer = ByteBuffer.wrap( mData );
			// Slicing at w*h makes mUVbuffer start at the first chroma byte, with its own position
			// 0.
			mYbuffer.position(w*h); // set Y stop
			mUVbuffer = mYbuffer.slice(); // create UV buffer
			mYbuffer.position(0); // reset position
			mRealWidth = w;
			mWidth = w;
			mRealHeight = h;
			mHeight = h;
		}
		
		/**
		 * Starts again from the full frame each time, so repeated calls do not compound. The
		 * requested width/height is compared with the frame's height/width, and
		 * aspectDiff*height/2 lines are skipped at the top while the height shrinks by twice that.
		 * Example: a 640x480 frame cropped for 1080x1920 gives diff 0.1875 and 45 lines, rounded
		 * up to 48. The Y plane then starts at byte 30720 and the height becomes 384.
		 */
		public void setPreviewCrop(int width, int height)
		{
			mWidth = mRealWidth;
			mHeight = mRealHeight;
			// Determine if we need to crop vertically
			float inAspect = ( (float) width ) / ( (float) height );
			float outAspect = ( (float) mRealHeight ) / ( (float) mRealWidth );
			float aspectDiff = Math.abs(inAspect - outAspect);
			int linesToCrop = (int)(mHeight * aspectDiff) / 2;
					
			// make number of cropped lines a multiple of 4
			linesToCrop = ( (linesToCrop + 3) / 4 ) * 4;
                
			// Generate new buffers
			// crop Y buffer
			ByteBuffer tbuf = ByteBuffer.wrap( mData );
			tbuf.position( mRealWidth*linesToCrop );
			mYbuffer = tbuf.slice();
			// crop UV buffer
			tbuf.position(mRealWidth*mRealHeight + (mRealWidth*linesToCrop)/2);
			mUVbuffer = tbuf.slice();
			// resize
			mHeight = mHeight - linesToCrop*2;
		}
	}
}
