/*
 * Stands in for the native libcamu engine (libcommon + libcamu) behind CamuLib's native methods:
 * a Robolectric shadow of CamuLib's static initializer and of every native method. It keeps the
 * engine state in static fields, is the camera UI state machine, processes and saves photos, records
 * videos through VideoCodecStandIn and calls back through CamuLib's own Java methods, as the native
 * engine does. Everything runs on the main looper.
 */
package com.rensazo.camu;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@Implements(CamuLib.class)
public class ShadowCamuLib {
	static final String FOURPACK = "com.rensazo.iap.4pack";
	static final String[] PACKS = { "com.rensazo.iap.prismatic", "com.rensazo.iap.freshclassics",
			"com.rensazo.iap.velvet", "com.rensazo.iap.film" };
	private static final String PURCHASES_FILE = "engine_purchases.txt";
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	/* The filter table: name, group, colour (0x00BBGGRR) and product (null when free) per index */
	private static final ArrayList<String> mFilterNames = new ArrayList<String>();
	private static final ArrayList<String> mFilterGroups = new ArrayList<String>();
	private static final ArrayList<Integer> mFilterColors = new ArrayList<Integer>();
	private static final ArrayList<String> mFilterProducts = new ArrayList<String>();

	static {
		addGroup("", null, 0, "None");
		addGroup("BASIC", null, 0x00407099, "SEPIA", "COOL");
		addGroup("PRISMATIC", PACKS[0], 0x00d3a10f,
				"CANDY", "FUSIO", "PEARL", "PLUM", "DINKY", "PEACH", "RGB", "TOON", "RIZE");
		addGroup("FRESH CLASSICS", PACKS[1], 0x00ef414a,
				"FLASH", "66TH", "CACAO", "MINTS", "OMEN", "RAION", "21ST", "84TH", "MISTY", "BERRY");
		addGroup("VELVET", PACKS[2], 0x0094d95c,
				"ELIXIR", "FAB", "LEAF", "OHMY", "FELIX", "MILK", "PEAR");
		addGroup("FILM", PACKS[3], 0x00333333,
				"MAX", "WELL", "BREW", "REAL", "FRANK", "DUSK", "BOMBA", "PICO");
	}

	private static void addGroup(String group, String product, int colour, String... names) {
		for (String name : names) {
			mFilterNames.add(name);
			mFilterGroups.add(group);
			mFilterColors.add(colour);
			mFilterProducts.add(product);
		}
	}

	/* Purchases: product id -> expiry time in ms, 0 for none */
	private static Map<String, Long> mPurchases = new HashMap<String, Long>();
	private static String mPath;
	private static boolean[] mFilterInactive = new boolean[mFilterNames.size()];
	private static int mFilter;

	private static int mWidth;
	private static int mHeight;
	private static boolean mInitPending;
	/** The UI state the engine sent last (CamuLib.CAMERAUIMODE_*) */
	private static int mState;
	private static int mShutterMode;
	private static int mCameraMode;
	private static boolean mSuperFocus;
	private static int[] mParams = new int[CamuLib.CameraParameters.PARAM_LAST];
	private static boolean mActive;
	private static boolean mBackCamera = true;
	private static int mOrientation;

	private static Bitmap mPhoto;
	/** Clockwise turn that made the captured photo upright (0 for a photo given to edit) */
	private static int mPhotoTurn;
	private static ArrayList<Bitmap> mCells = new ArrayList<Bitmap>();
	private static int mCropMode;
	private static int mAcceptedCropMode;
	private static Bitmap mOverlay;

	private static float mTouchX;
	private static float mTouchY;
	private static float mExposure;

	private static String mRecordingPath;
	private static long mRecordStart;
	private static long mRecordedMs;

	private static Handler mTimer;
	private static int mAutoShootLeft;
	private static final Runnable mAutoShootTick = new Runnable() {
		@Override
		public void run() {
			if (mAutoShootLeft == 0) {
				shutterPress();
			} else {
				CamuLib.playSoundEffect(CamuLib.NOTIFYTICK_BASICTICK);
				mAutoShootLeft--;
				timer().postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Clears all engine state, as a new process would have it. globalInit calls it: each test's
	 * new application calls globalInit once (Robolectric calls no @Resetter of these shadows).
	 */
	private static void resetEngine() {
		if (mTimer != null) {
			mTimer.removeCallbacksAndMessages(null);
		}
		mTimer = null;
		mPurchases = new HashMap<String, Long>();
		mPath = null;
		mFilterInactive = new boolean[mFilterNames.size()];
		mFilter = 0;
		mWidth = 0;
		mHeight = 0;
		mInitPending = false;
		mState = 0;
		mShutterMode = 0;
		mCameraMode = 0;
		mSuperFocus = false;
		mParams = new int[CamuLib.CameraParameters.PARAM_LAST];
		mActive = false;
		mBackCamera = true;
		mOrientation = 0;
		mPhoto = null;
		mPhotoTurn = 0;
		mCells = new ArrayList<Bitmap>();
		mCropMode = 0;
		mAcceptedCropMode = 0;
		mOverlay = null;
		mExposure = 0;
		mRecordingPath = null;
		mRecordStart = 0;
		mRecordedMs = 0;
		mAutoShootLeft = 0;
	}

	/* State that tests may read */

	public static int getUiState() {
		return mState;
	}

	public static String getCurrentFilterName() {
		return mFilterNames.get(mFilter);
	}

	public static boolean isSuperFocusOn() {
		return mSuperFocus;
	}

	/** The photo being edited (after capture, joining or editPhoto), before crop; null if none. */
	public static Bitmap getPhoto() {
		return mPhoto;
	}

	/** A camera parameter (CamuLib.CameraParameters index) as cameraParametersChanged gave it. */
	public static int getCameraParameter(int index) {
		return mParams[index];
	}

	/** The file of the recording in progress, or of the last one finished. */
	public static String getRecordingPath() {
		return mRecordingPath;
	}

	private static Handler timer() {
		if (mTimer == null) {
			mTimer = new Handler(Looper.getMainLooper());
		}
		return mTimer;
	}

	private static void setUiState(int state) {
		mState = state;
		CamuLib.setCameraUIMode(state);
	}

	/* Static initializer and setup */

	/** Replaces CamuLib's static block and field initializers: loads no library. */
	@Implementation
	protected static void __staticInitializer__() {
		CamuLib.mCameraParameters = new CamuLib.CameraParameters();
	}

	@Implementation
	protected static boolean isNeon() {
		return false;
	}

	@Implementation
	protected static boolean isSuperFocusSupported() {
		return true;
	}

	/** Keeps path and reads the purchases saveSettings wrote there. */
	@Implementation
	protected static void globalInit(AssetManager assMgr, String path) {
		resetEngine();
		mPath = path;
		if (path == null) {
			return;
		}
		try {
			BufferedReader in = new BufferedReader(new FileReader(new File(path, PURCHASES_FILE)));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					String[] parts = line.trim().split(" ");
					if (parts.length == 2) {
						mPurchases.put(parts[0], Long.parseLong(parts[1]));
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// nothing saved yet
		}
	}

	/** Writes the purchases as lines "id expiryMillis" (0: no expiry) to the globalInit path. */
	@Implementation
	protected static void saveSettings() {
		if (mPath == null) {
			return;
		}
		try {
			FileWriter out = new FileWriter(new File(mPath, PURCHASES_FILE));
			try {
				for (Map.Entry<String, Long> e : mPurchases.entrySet()) {
					out.write(e.getKey() + " " + e.getValue() + "\n");
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Implementation
	protected static void init(int displayWidth, int displayHeight) {
		mWidth = displayWidth;
		mHeight = displayHeight;
		mInitPending = true;
	}

	/**
	 * The first render after init reports the engine ready and the camera state; both are posted,
	 * so they follow initGl's GL-reset message.
	 */
	@Implementation
	protected static boolean render() {
		if (mInitPending) {
			mInitPending = false;
			timer().post(new Runnable() {
				@Override
				public void run() {
					mPhoto = null;
					mCells.clear();
					CamuLib.initDone(CamuLib.INIT_STAGE_NATIVE);
					setUiState(mShutterMode == 2 ? CamuLib.CAMERAUIMODE_READYTORECORD : CamuLib.CAMERAUIMODE_NORMAL);
				}
			});
		}
		return true;
	}

	@Implementation
	protected static void resize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	@Implementation
	protected static void step() {
	}

	@Implementation
	protected static void reset() {
	}

	@Implementation
	protected static void uninit() {
	}

	@Implementation
	protected static void toggleProf(boolean on) {
	}

	@Implementation
	protected static void setBottomBarHeight(int val) {
	}

	@Implementation
	protected static void orientationChanged(int orientation) {
		mOrientation = orientation;
	}

	@Implementation
	protected static void sensorEvent(float xRot, float yRot, float pressure) {
	}

	@Implementation
	protected static void frameTexturesReady(int texY, int texUV, int informPass, int informFrameIndex, long autoShoot) {
	}

	@Implementation
	protected static void surfaceTextureFrameAvailable(long nativeListener) {
	}

	@Implementation
	protected static void destroyFbo(long ptr) {
	}

	@Implementation
	protected static void setActiveTheme(int index) {
	}

	@Implementation
	protected static void pinchEvent(boolean first, float firstX, float firstY, float secondX, float secondY, float movX, float movY) {
	}

	@Implementation
	protected static void setActive(boolean isActive, boolean hidingCamera) {
		mActive = isActive;
		mBackCamera = hidingCamera;
	}

	/** Keeps a copy of the camera parameters (picture size, video and photo quality). */
	@Implementation
	protected static void cameraParametersChanged(int[] params) {
		mParams = params.clone();
	}

	/* Touch */

	private static boolean inCamera() {
		return mState == CamuLib.CAMERAUIMODE_NORMAL || mState == CamuLib.CAMERAUIMODE_READYTORECORD
				|| mState == CamuLib.CAMERAUIMODE_RECORDINGVIDEO
				|| mState == CamuLib.CAMERAUIMODE_RECORDINGVIDEO_PAUSED;
	}

	/** A tap in the camera focuses and meters there. */
	@Implementation
	protected static void tapEvent(int tapType, float x, float y) {
		if (inCamera() && mWidth > 0 && mHeight > 0) {
			CamuLib.playSoundEffect(CamuLib.NOTIFYTICK_FOCUSING);
			CamuLib.setFocusPoint(x / mWidth, y / mHeight, true);
			CamuLib.setExposurePoint(x / mWidth, y / mHeight);
		}
	}

	@Implementation
	protected static void focusAdjusted(boolean success) {
		if (success) {
			CamuLib.playSoundEffect(CamuLib.NOTIFYTICK_FOCUSEDTICK);
		}
	}

	/**
	 * A drag of at least a twentieth of the view that ends mostly sideways moves to the next
	 * filter; mostly up or down changes the exposure compensation (within -2..2) by twice the
	 * drag's share of the height, up for brighter.
	 */
	@Implementation
	protected static void touchEvent(int touchType, int pointerId, float x, float y) {
		if (touchType == CamuLib.CAMU_TOUCH_START) {
			mTouchX = x;
			mTouchY = y;
		} else if (touchType == CamuLib.CAMU_TOUCH_END && mWidth > 0 && mHeight > 0) {
			float dx = x - mTouchX;
			float dy = y - mTouchY;
			if (Math.max(Math.abs(dx), Math.abs(dy)) < Math.min(mWidth, mHeight) / 20f) {
				return;
			}
			if (Math.abs(dx) >= Math.abs(dy)) {
				nextFilter();
			} else if (inCamera()) {
				mExposure = Math.max(-2f, Math.min(2f, mExposure - 2f * dy / mHeight));
				CamuLib.setExposureCompensation(mExposure);
			}
		}
	}

	/* Filters */

	private static boolean isPurchased(int filter) {
		String product = mFilterProducts.get(filter);
		return product == null || isItemPurchased(product);
	}

	@Implementation
	protected static CamuLib.FilterListItem[] getActiveFilterList() {
		CamuLib.FilterListItem[] list = new CamuLib.FilterListItem[mFilterNames.size()];
		for (int i = 0; i < list.length; i++) {
			CamuLib.FilterListItem item = new CamuLib.FilterListItem();
			item.mIndex = i;
			item.mName = mFilterNames.get(i);
			item.mGroup = mFilterGroups.get(i);
			item.mColor = mFilterColors.get(i);
			item.mFlags = (isPurchased(i) ? CamuLib.FilterListItem.FLAG_PURCHASED : 0)
					| (mFilterInactive[i] ? 0 : CamuLib.FilterListItem.FLAG_ACTIVE);
			list[i] = item;
		}
		return list;
	}

	@Implementation
	protected static void setFilterActive(int filterIndex, boolean active) {
		mFilterInactive[filterIndex] = !active;
	}

	/** Moves to the next active filter, wrapping round; stays put when no other is active. */
	@Implementation
	protected static void nextFilter() {
		for (int i = 1; i <= mFilterNames.size(); i++) {
			int f = (mFilter + i) % mFilterNames.size();
			if (!mFilterInactive[f]) {
				mFilter = f;
				break;
			}
		}
		CamuLib.filterChanged(mFilterNames.get(mFilter), 0);
	}

	@Implementation
	protected static void setFilter(String filterName) {
		int f = mFilterNames.indexOf(filterName);
		if (f >= 0) {
			mFilter = f;
			CamuLib.filterChanged(filterName, 0);
		}
	}

	@Implementation
	protected static String getActiveFilter(int[] index) {
		index[0] = mFilter;
		return mFilterNames.get(mFilter);
	}

	@Implementation
	protected static boolean isCurrentFilterLocked() {
		return !isPurchased(mFilter);
	}

	/* Purchases: only the store's answers mark anything purchased */

	@Implementation
	protected static boolean isItemPurchased(String productId) {
		if (!FOURPACK.equals(productId) && isOwned(FOURPACK)) {
			for (String pack : PACKS) {
				if (pack.equals(productId)) {
					return true;
				}
			}
		}
		return isOwned(productId);
	}

	private static boolean isOwned(String productId) {
		Long expiry = mPurchases.get(productId);
		return expiry != null && (expiry == 0 || System.currentTimeMillis() < expiry);
	}

	@Implementation
	protected static boolean isEverythingPurchased() {
		for (String pack : PACKS) {
			if (!isItemPurchased(pack)) {
				return false;
			}
		}
		return true;
	}

	@Implementation
	protected static void setItemPurchased(String productId, boolean purchased) {
		if (purchased) {
			mPurchases.put(productId, 0L);
		} else {
			mPurchases.remove(productId);
		}
	}

	@Implementation
	protected static void setItemPurchasedForPeriod(String productId, int days) {
		mPurchases.put(productId, System.currentTimeMillis() + days * DAY_MS);
	}

	/* Modes */

	/**
	 * Outside recording (the app calls this from the camera screen only) the camera state follows
	 * the mode: 4 for video, else 0. Choosing snap shows its help screen.
	 */
	@Implementation
	protected static void setShutterMode(int mode) {
		if (mode == 1 && mShutterMode != 1) {
			CamuLib.showHelpScreen(CamuLib.HELPSCREEN_SNAPSHOT_ACTIVATED);
		}
		mShutterMode = mode;
		if (mState != CamuLib.CAMERAUIMODE_RECORDINGVIDEO && mState != CamuLib.CAMERAUIMODE_RECORDINGVIDEO_PAUSED) {
			if (mState != CamuLib.CAMERAUIMODE_NORMAL && mState != CamuLib.CAMERAUIMODE_READYTORECORD) {
				mPhoto = null;
			}
			setUiState(mode == 2 ? CamuLib.CAMERAUIMODE_READYTORECORD : CamuLib.CAMERAUIMODE_NORMAL);
		}
	}

	private static void sendCameraState() {
		CamuLib.cameraStateChanged(mCameraMode << 8 | (mSuperFocus ? 1 << 3 : 0) | (mCameraMode == 5 ? 1 : 0));
	}

	@Implementation
	protected static void setCameraMode(int cameraMode) {
		if (cameraMode != mCameraMode) {
			mCells.clear();
			if (cameraMode == 5) {
				CamuLib.showHelpScreen(CamuLib.HELPSCREEN_STARTINGSPLIT);
			}
		}
		mCameraMode = cameraMode;
		sendCameraState();
	}

	@Implementation
	protected static void toggleSuperFocus() {
		mSuperFocus = !mSuperFocus;
		sendCameraState();
	}

	@Implementation
	protected static void toggleActiveCamera() {
		CamuLib.toggleBackFrontCamera(false);
	}

	/* Shutter */

	@Implementation
	protected static void shutterButtonClicked(int shutterMode) {
		shutterPress();
	}

	private static void shutterPress() {
		switch (mState) {
		case CamuLib.CAMERAUIMODE_NORMAL:
			CamuLib.takePhoto();
			break;
		case CamuLib.CAMERAUIMODE_READYTORECORD:
			startVideo();
			break;
		case CamuLib.CAMERAUIMODE_RECORDINGVIDEO:
			mRecordedMs += SystemClock.uptimeMillis() - mRecordStart;
			setUiState(CamuLib.CAMERAUIMODE_RECORDINGVIDEO_PAUSED);
			break;
		case CamuLib.CAMERAUIMODE_RECORDINGVIDEO_PAUSED:
			mRecordStart = SystemClock.uptimeMillis();
			setUiState(CamuLib.CAMERAUIMODE_RECORDINGVIDEO);
			break;
		case CamuLib.CAMERAUIMODE_POSTEDITANDSHARE:
		case CamuLib.CAMERAUIMODE_POSTSHARE_NOEDIT:
			savePhoto();
			mPhoto = null;
			setUiState(CamuLib.CAMERAUIMODE_NORMAL);
			break;
		case CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO:
			savePhoto();
			break;
		default:
			break;
		}
	}

	/** n ticks a second apart, then a shutter press. */
	@Implementation
	protected static void autoShoot(int pass) {
		timer().removeCallbacks(mAutoShootTick);
		CamuLib.showHelpScreen(CamuLib.HELPSCREEN_AUTOSHOT_ACTIVATED);
		mAutoShootLeft = pass;
		mAutoShootTick.run();
	}

	/* Photos */

	/**
	 * A captured JPEG, turned upright by the sensor orientation of the camera in use: the photo,
	 * or the next cell of a collage or split shot.
	 */
	@Implementation
	protected static void photoReady(byte[] data) {
		Bitmap shot = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		if (shot == null) {
			setUiState(CamuLib.CAMERAUIMODE_NORMAL);
			return;
		}
		int turn = sensorOrientation();
		shot = CamuEngineImages.rotate(shot, turn);
		if (mCameraMode != 0) {
			shot = CamuEngineImages.centreSquare(shot);
		}
		if (mCameraMode >= 2) {
			mCells.add(shot);
			if (mCells.size() < (mCameraMode == 5 ? 2 : mCameraMode)) {
				return;
			}
			shot = CamuEngineImages.join(mCells, mCameraMode);
			mCells.clear();
		}
		mPhoto = shot;
		mPhotoTurn = turn;
		mCropMode = 0;
		mAcceptedCropMode = 0;
		if (mShutterMode == 1) {
			savePhoto();
			mPhoto = null;
		} else {
			setUiState(CamuLib.CAMERAUIMODE_POSTEDITANDSHARE);
		}
	}

	/** The sensor orientation of the camera in use (front or back, as the camera parameters say). */
	private static int sensorOrientation() {
		int facing = mParams[CamuLib.CameraParameters.IS_FRONT_CAM] == 1
				? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return info.orientation;
			}
		}
		return 0;
	}

	/** An existing photo to edit, turned clockwise by angle. */
	@Implementation
	protected static void editPhoto(Bitmap src, int angle) {
		mPhoto = CamuEngineImages.rotate(src, angle);
		mPhotoTurn = 0;
		mCells.clear();
		mCropMode = 0;
		mAcceptedCropMode = 0;
		setUiState(CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO);
	}

	@Implementation
	protected static void setCropMode(int cropMode) {
		mCropMode = cropMode;
	}

	@Implementation
	protected static void cancelCrop() {
		mCropMode = mAcceptedCropMode;
	}

	@Implementation
	protected static void acceptCrop() {
		mAcceptedCropMode = mCropMode;
	}

	@Implementation
	protected static void setOverlayImage(Bitmap bmp) {
		mOverlay = bmp;
	}

	/**
	 * Width (true) or height (false) of the photo as cropped, in the frame of its texture: a
	 * captured photo's texture is in the camera sensor's frame (so the app swaps the two to size
	 * an upright overlay); 0 without a photo.
	 */
	@Implementation
	protected static int getOverlaySize(boolean texture) {
		if (mPhoto == null) {
			return 0;
		}
		int w = mPhoto.getWidth();
		int h = mPhoto.getHeight();
		if (mCropMode == CamuLib.CROPMODE_SQUARE_FIT) {
			w = h = Math.max(w, h);
		} else if (mCropMode == CamuLib.CROPMODE_SQUARE_FILL) {
			w = h = Math.min(w, h);
		}
		if (mPhotoTurn % 180 != 0) {
			return texture ? h : w;
		}
		return texture ? w : h;
	}

	@Implementation
	protected static void saveImage(boolean fullScreen) {
		savePhoto();
	}

	/** JPEG quality from the photo quality setting (itself a 1-100 JPEG quality), else 85. */
	private static int jpegQuality() {
		int q = mParams[CamuLib.CameraParameters.PHOTO_QUALITY];
		return q >= 1 && q <= 100 ? q : 85;
	}

	/**
	 * Photo -> crop -> filter tint -> super focus -> overlay, written as a JPEG to a new media
	 * file, which is then stored. The overlay is used once.
	 */
	private static void savePhoto() {
		if (mPhoto == null) {
			return;
		}
		Bitmap out = CamuEngineImages.crop(mPhoto, mCropMode);
		if (mFilter != 0) {
			out = CamuEngineImages.tint(out, mFilterColors.get(mFilter));
		}
		if (mSuperFocus) {
			out = CamuEngineImages.superFocus(out);
		}
		if (mOverlay != null) {
			out = out.copy(Bitmap.Config.ARGB_8888, true);
			CamuEngineImages.drawOverlay(out, mOverlay);
			mOverlay = null;
		}
		String path = CamuLib.getUniqueMediaFileName(false);
		if (path == null) {
			return;
		}
		try {
			FileOutputStream fos = new FileOutputStream(path);
			try {
				out.compress(Bitmap.CompressFormat.JPEG, jpegQuality(), fos);
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		CamuLib.storeImageFile(path, 0);
	}

	/** Drops the photo, or ends a recording unsaved; the camera state follows. */
	@Implementation
	protected static void discardImage() {
		switch (mState) {
		case CamuLib.CAMERAUIMODE_RECORDINGVIDEO:
		case CamuLib.CAMERAUIMODE_RECORDINGVIDEO_PAUSED:
			new File(mRecordingPath).delete();
			mRecordingPath = null;
			CamuLib.stopRecording(null, 0);
			setUiState(CamuLib.CAMERAUIMODE_READYTORECORD);
			break;
		case CamuLib.CAMERAUIMODE_READYTORECORD:
		case CamuLib.CAMERAUIMODE_VIDEORECORDED:
			setUiState(CamuLib.CAMERAUIMODE_READYTORECORD);
			break;
		default:
			// collage cells stay: in state 0 this only says that a shot did not come
			mPhoto = null;
			mOverlay = null;
			if (mState != CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO) {
				setUiState(CamuLib.CAMERAUIMODE_NORMAL);
			}
			break;
		}
	}

	/* Video */

	private static void startVideo() {
		String path = CamuLib.startRecording();
		if (path == null) {
			CamuLib.stopRecording(null, 0);
			return;
		}
		try {
			new File(path).createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mRecordingPath = path;
		mRecordedMs = 0;
		mRecordStart = SystemClock.uptimeMillis();
		setUiState(CamuLib.CAMERAUIMODE_RECORDINGVIDEO);
	}

	/** Seconds recorded so far, paused time left out; 0 when no recording is in progress or done. */
	@Implementation
	protected static float getCurrentRecordingTime() {
		switch (mState) {
		case CamuLib.CAMERAUIMODE_RECORDINGVIDEO:
			return (mRecordedMs + SystemClock.uptimeMillis() - mRecordStart) / 1000f;
		case CamuLib.CAMERAUIMODE_RECORDINGVIDEO_PAUSED:
		case CamuLib.CAMERAUIMODE_VIDEORECORDED:
			return mRecordedMs / 1000f;
		default:
			return 0;
		}
	}

	/** Writes the MP4 of the recorded time (320x240, doubled for HD) and stores it. */
	@Implementation
	protected static void videoDoneButtonClicked() {
		if (mState != CamuLib.CAMERAUIMODE_RECORDINGVIDEO && mState != CamuLib.CAMERAUIMODE_RECORDINGVIDEO_PAUSED) {
			return;
		}
		float seconds = getCurrentRecordingTime();
		mRecordedMs = (long) (seconds * 1000);
		int scale = mParams[CamuLib.CameraParameters.VIDEO_QUALITY] == 1 ? 2 : 1;
		if (VideoCodecStandIn.writeVideo(mRecordingPath, 320 * scale, 240 * scale, seconds)) {
			CamuLib.stopRecording(mRecordingPath, 0);
			setUiState(CamuLib.CAMERAUIMODE_VIDEORECORDED);
		} else {
			new File(mRecordingPath).delete();
			CamuLib.stopRecording(null, 0);
			setUiState(CamuLib.CAMERAUIMODE_READYTORECORD);
		}
	}
}
