// Stand-in for the camera hardware behind android.hardware.Camera (extends Robolectric's camera
// shadow, which has no cameras and hands out empty pictures): a back and a front camera that
// see "the scene", deliver real JPEGs, focus at once and feed the preview texture.
package com.rensazo.camu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Camera 0 faces back (sensor orientation 90) with flash, camera 1 faces front (270) without.
 * Both offer 4:3 and 16:9 preview and picture sizes, auto and continuous-picture focus and
 * exposure compensation -4..4. All answers arrive on the main looper, as on a phone for a
 * camera opened on the main thread.
 */
@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {

	public static final int BACK_CAMERA_ID = 0;
	public static final int FRONT_CAMERA_ID = 1;

	@RealObject
	private Camera mRealCamera;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/** Clockwise turn from the sensor's picture to the upright (portrait) phone's view */
	private int mSensorOrientation;
	private SurfaceTexture mPreviewTexture;
	private Runnable mFocusDone;

	/** Registers the two cameras (and forgets the parameters of earlier ones). */
	public static void addCameras() {
		ShadowCamera.clearCameraInfo();
		addCamera(BACK_CAMERA_ID, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(FRONT_CAMERA_ID, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
	}

	private static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** The first back-facing camera, or null when there is none, as on Android. */
	@Implementation
	protected static Camera open() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return open(i);
			}
		}
		return null;
	}

	/** A camera that is not there cannot be opened, as on Android. */
	@Implementation
	protected static Camera open(int cameraId) {
		if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
			throw new RuntimeException("Fail to connect to camera service");
		}
		Camera camera = ShadowCamera.open(cameraId);
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		// What the device supports; the current settings are kept from the last open.
		Camera.Parameters p = camera.getParameters();
		p.set("preview-size-values", "1280x960,1280x720,640x480,320x240");
		p.set("picture-size-values", "1280x960,1280x720,640x480,320x240");
		p.set("focus-mode-values", Camera.Parameters.FOCUS_MODE_AUTO + "," + Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		p.set("min-exposure-compensation", -4);
		p.set("max-exposure-compensation", 4);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
			p.set("flash-mode-values", "off,on,torch,auto");
		} else {
			p.remove("flash-mode-values");
			p.remove("flash-mode");
		}
		((ShadowCameraDevice) Shadow.extract(camera)).mSensorOrientation = info.orientation;
		return camera;
	}

	@Implementation
	protected void setPreviewTexture(SurfaceTexture texture) {
		mPreviewTexture = texture;
	}

	/** Starting the preview delivers one frame to the preview texture's listener. */
	@Implementation
	protected void startPreview() {
		super.startPreview();
		if (mPreviewTexture != null) {
			// The way the native side signals a new frame: a message to the listener's looper.
			ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
					ClassParameter.from(WeakReference.class, new WeakReference<SurfaceTexture>(mPreviewTexture)));
		}
	}

	@Implementation
	protected void autoFocus(final Camera.AutoFocusCallback cb) {
		cancelAutoFocus();
		mFocusDone = new Runnable() {
			public void run() {
				mFocusDone = null;
				cb.onAutoFocus(true, mRealCamera);
			}
		};
		mMainHandler.post(mFocusDone);
	}

	@Implementation
	protected void cancelAutoFocus() {
		if (mFocusDone != null) {
			mMainHandler.removeCallbacks(mFocusDone);
			mFocusDone = null;
		}
	}

	/**
	 * Shutter first, then raw (no raw buffer: null) and the JPEG at the picture size: the scene as
	 * the upright phone (the app is portrait only) frames it, turned back by the sensor orientation
	 * into the sensor's landscape frame, as a mounted camera sensor sees it.
	 */
	@Implementation
	protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		final Camera.Size size = mRealCamera.getParameters().getPictureSize();
		mMainHandler.post(new Runnable() {
			public void run() {
				if (shutter != null) {
					shutter.onShutter();
				}
				if (raw != null) {
					raw.onPictureTaken(null, mRealCamera);
				}
				if (jpeg != null) {
					Bitmap upright = scene(size.height, size.width);
					Bitmap bmp = CamuEngineImages.rotate(upright, -mSensorOrientation);
					upright.recycle();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
					bmp.recycle();
					jpeg.onPictureTaken(out.toByteArray(), mRealCamera);
				}
			}
		});
	}

	/**
	 * What the camera sees, width x height: the image file named by the system property
	 * camu.scene, scaled and centre-cropped to fill, else a colour gradient with the current
	 * time written on it.
	 */
	public static Bitmap scene(int width, int height) {
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		String file = System.getProperty("camu.scene");
		if (file != null) {
			Bitmap src;
			try {
				// From bytes: BitmapFactory.decodeFile needs java.io opened to Robolectric on Java 17.
				byte[] data = Files.readAllBytes(new File(file).toPath());
				src = BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (IOException e) {
				throw new IllegalArgumentException("camu.scene: cannot read " + file, e);
			}
			if (src == null) {
				throw new IllegalArgumentException("camu.scene: not an image: " + file);
			}
			// Largest centred part of the image with the wanted aspect, drawn over the whole frame.
			int sw = src.getWidth();
			int sh = src.getHeight();
			int cw = sw;
			int ch = (int) ((long) sw * height / width);
			if (ch > sh) {
				ch = sh;
				cw = (int) ((long) sh * width / height);
			}
			Rect from = new Rect((sw - cw) / 2, (sh - ch) / 2, (sw - cw) / 2 + cw, (sh - ch) / 2 + ch);
			c.drawBitmap(src, from, new Rect(0, 0, width, height), paint);
			src.recycle();
		} else {
			paint.setShader(new LinearGradient(0, 0, width, height,
					new int[] { Color.rgb(30, 90, 160), Color.rgb(220, 160, 60), Color.rgb(40, 140, 80) },
					null, Shader.TileMode.CLAMP));
			c.drawRect(0, 0, width, height, paint);
			paint.setShader(null);
			paint.setColor(Color.WHITE);
			paint.setTextSize(height / 8.0f);
			paint.setTextAlign(Paint.Align.CENTER);
			String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
			c.drawText(time, width / 2.0f, height / 2.0f + paint.getTextSize() / 3, paint);
		}
		return out;
	}
}
