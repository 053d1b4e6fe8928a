/*
 * Drives the camera and photo-edit screen on top of a native engine reached through CamuLib. User
 * actions call into CamuLib, and the engine answers with messages that MessageHandler handles on
 * the main thread. A single UI state value, changed through setState, picks the toolbar page,
 * whether the preview runs or pauses, and which buttons react. The preview lives in a static field
 * that startCamera and stopCamera create and tear down; onResume, onPause and the init messages
 * decide when that happens. Finished media goes back to a capture intent's caller, goes to
 * sharing, or leads back to the viewer after editing an existing photo.
 */
package com.rensazo.camu;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class CamuCameraActivity extends Activity implements SensorEventListener {
	/**
	 * Handles engine callbacks on the looper it is given. onResume passes the main looper, so
	 * every case runs on the UI thread and may touch views directly.
	 */
	private class MessageHandler extends Handler {
		public MessageHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			// The message type travels in obj as an Integer, while arg1, arg2 and the data bundle
			// carry its parameters. A message without an Integer obj cannot be handled here.
			final int msgType = (Integer) msg.obj;
			Log.d(TAG, "Got message " + msgType);
			switch (msgType) {
			case CamuLib.MSG_STOPPREVIEW:
				stopCamera();
				break;
			case CamuLib.MSG_STARTPREVIEW:
				// While an existing photo is being edited, or a photo is waiting to be shared, the
				// preview stays closed even if the engine asks for it.
				if (mState != CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO && !mShareCurrent) {
					startCamera();
				}
				break;
			case CamuLib.MSG_PHOTOAVAILABLE: {
				final String fname = msg.getData().getString("storedPhoto");
				if (fname != null) {
					// The order decides where a stored photo goes: first a capture intent's
					// caller, then the share flow, then back out of edit mode. In every case the
					// thumbnail is then refreshed from the latest media.
					if (mCameraView.captureOnlyMode()) {
						returnImageIntent(fname);
					} else if (mShareCurrent) {
						mCurrentMediaPath = fname;
						imageReadyForShare();
					} else if (mState == CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO) {
						switchBackFromEdit();
					}

					updateThumb();
				}

				break;
			}
			case CamuLib.MSG_INITDONE:
				// Initialization reports two stages through arg1. The native stage marks the
				// engine usable, which handlePhotoEdit and the filter-lock and super-focus queries
				// wait for. The camera stage applies flash and focus to the open preview and
				// redoes the layout.
				if (msg.arg1 == CamuLib.INIT_STAGE_NATIVE) {
					mNativeReady = true;

					PurchaseManager.getInstance().restorePurchases(CamuApp.getAppContext(), true);

					/* If there is no photo to edit, activate the camera and
					 * restore the shutter mode
					 */
					if (!handlePhotoEdit()) {
						// The second argument is true when the front-camera setting is off, so it
						// selects the back camera in that case.
						CamuLib.setActive2(true, !CamuSettings.getUseFrontCamera());

						if (!isInEditState()) {
							CamuLib.setShutterMode2(mModeView.getMode());
						}
					}
					updateCurrentFilter();
				} else if (msg.arg1 == CamuLib.INIT_STAGE_CAMERA && mCamera != null) {
					boolean torch = false;
					// In the three video states the flash is applied as a torch, so the light
					// stays on for recording.
					if (mState == CamuLib.CAMERAUIMODE_RECORDINGVIDEO || mState == CamuLib.CAMERAUIMODE_READYTORECORD || mState == CamuLib.CAMERAUIMODE_RECORDINGVIDEO_PAUSED) {
						torch = true;
					}
					mCamera.setFlash(CamuSettings.getUseFlash(), torch);
					mCamera.resetFocus();
					recalcLayout();
				}
				updateUi();
				break;
			case CamuLib.MSG_FILTERCHANGED:
				updateCurrentFilter();
				break;
			case CamuLib.MSG_STARTRECORDING:
				if (mCamera != null) {
					mCamera.setFlash(CamuSettings.getUseFlash(), true);
				}
				break;
			case CamuLib.MSG_STOPRECORDING:
				if (mCamera != null) {
					final boolean oldFlashSet = CamuSettings.getUseFlash();

					/* Turn the torch off unconditionally before restoring the
					 * flash setting
					 */
					mCamera.setFlash(false, false);
					mCamera.setFlash(oldFlashSet, false);

					// Only a name longer than one character counts as a recorded file. A video the
					// user has marked as discarded is not kept as the current media.
					final String videoFile = msg.getData().getString("storedVideo");

					if (videoFile != null && videoFile.length() > 1 && !mDiscardVideo) {
						/* Remember the recorded video */
						mCurrentMediaPath = videoFile;

						updateThumb();
					}
				}
				break;
			case CamuLib.MSG_SETFOCUSPOINT:
				if (mCamera != null && !isInEditState()) {
					// Message args are ints, so the point arrives scaled up and is divided back
					// into a float. For example, arg1 = 25000 and arg2 = 75000 give x = 0.25 and y
					// = 0.75. Focus requests are ignored on edit screens.
					final float x = ((float) msg.arg1) / 100000.0f;
					final float y = ((float) msg.arg2) / 100000.0f;
					Log.d(TAG, "set focus " + x + " " + y);
					mCamera.setFocusPoint(x, y);
				}
				break;
			case CamuLib.MSG_RESETFOCUSPOINT:
				if (mCamera != null) {
					mCamera.resetFocus();
				}
				break;
			case CamuLib.MSG_TOGGLEBACKFRONTCAMERA:
				// A nonzero arg1 forces the back camera, and zero flips between back and front.
				// The preview is then rebuilt so that it opens with the new setting.
				if (msg.arg1 != 0) {
					CamuSettings.setUseFrontCamera(false);
				} else {
					CamuSettings.setUseFrontCamera(!CamuSettings.getUseFrontCamera());
				}

				stopCamera();
				startCamera();
				break;
			case CamuLib.MSG_TAKEPHOTO:
				/* Start taking a picture */
				if (mCamera != null && mCamera.mRunning && !mCamera.isTakingPhoto()) {
					mCamera.takePhoto();
					mCurrentImageOrientation = CamuSettings.getLatestOrientation();
				} else {
					/* Tell the native side no photo is coming, so it doesn't
					 * wait for one
					 */
					CamuLib.photoReady2(null);

					CamuLib.discardImage2();
				}
				break;
			case CamuLib.MSG_CAMERASTATECHANGED: {
				final int val = msg.arg1;

				// arg1 is a bit field: bit 0 is split, bit 3 is super focus, bit 4 is crop mode
				// and bits 8 to 15 are the capture mode. For example, 0x0219 gives split on, super
				// focus on, crop on and capture mode 2, which also turns off text-tool touches.
				mSplitEnabled = (val & (1 << 0)) != 0;
				mSuperFocusEnabled = (val & (1 << 3)) != 0;
				final boolean cropModeEnabled = (val & (1 << 4)) != 0;
				mTextToolView.setEnableTouchEvents(!cropModeEnabled);
				final int captureMode = (val >> 8) & 0xff;

				if (mMenuView != null) {
					mMenuView.setMode(captureMode);
				}

				updateUi();
				break;
			}
			case CamuLib.MSG_PLAYSOUNDEFFECT:
				playEffect(msg.arg1);
				break;
			case CamuLib.MSG_SETCAMERAUIMODE:
				// Ignored while a share is pending. Values outside the listed modes, including the
				// inactive mode, are dropped.
				if (!mShareCurrent) {
					switch (msg.arg1) {
					case CamuLib.CAMERAUIMODE_NORMAL:
					case CamuLib.CAMERAUIMODE_POSTEDITANDSHARE:
					case CamuLib.CAMERAUIMODE_POSTSHARE_NOEDIT:
					case CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO:
					case CamuLib.CAMERAUIMODE_READYTORECORD:
					case CamuLib.CAMERAUIMODE_RECORDINGVIDEO:
					case CamuLib.CAMERAUIMODE_RECORDINGVIDEO_PAUSED:
					case CamuLib.CAMERAUIMODE_VIDEORECORDED:
						setState(msg.arg1);
						break;
					default:
						break;
					}
				}
				break;
			case CamuLib.MSG_SHOWHELPSCREEN:
				showTooltip(msg.arg1);
				break;
			case CamuLib.MSG_SETEXPOSURECOMPENSATION:
				if (mCamera != null) {
					// The compensation arrives multiplied by 1000, so arg1 = -1500 becomes -1.5.
					mCamera.setExposureCompensation(( (float) msg.arg1) / 1000.0f);
				}
				break;
			case CamuLib.MSG_SETEXPOSUREPOINT:
				if (mCamera != null) {
					// The exposure point uses a factor of 1000000, unlike the focus point's
					// 100000, so arg1 = 500000 becomes 0.5.
					mCamera.setExposurePoint(( (float) msg.arg1) / 1000000.0f, ( (float) msg.arg2) / 1000000.0f);
				}
				break;
			case CamuLib.MSG_GL_RESET:
				// A GL reset clears the UI state flags, except while an existing photo is being
				// edited.
				if (mState != CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO) {
					resetState();
				}
				break;
			case CamuLib.MSG_OPENSTORE:
				gotoShop();
				break;
			default:
				Log.w(TAG, "Unhandled message " + msgType);
				break;
			}
		}
	}

	/* how much the thumbnail rounded borders, set to 0 for none */
	public static final int THUMBNAIL_ROUNDING = 5;
	/* Tag for debugging */
	private static final String TAG = "CamuCameraActivity";
	/**
	 * Static, so it is shared by all instances of this activity. It is null whenever no preview is
	 * open, and each use in this class checks for that first.
	 */
	public static CamuCameraPreview mCamera = null;
	/**
	 * Page indices of mToolbarPager, for the camera toolbar and the edit toolbar.
	 */
	static private final int CAMERA_PAGE = 0;
	static private final int EDIT_PAGE = 1;
	private SensorManager mSensorManager = null;
	private CamuCameraGLView mGLView;
	private CamuCameraToolbarView mCameraView;
	private CamuCameraToolbarController mEditView;
	private CamuTextToolView mTextToolView;
	private CamuTagToolView mTagToolView;
	private CameraToolbarPager mToolbarPager;
	private CamuCameraVideoPlayerView mVideoPlayerView;
	private CamuCameraVideoIndicatorView mRecordingIndicator;
	private CamuCameraAutoShootView mAutoShootView;
	private OrientationEventListener mOrientationEventListener;
	private CamuSpinnerProgressDlg mProgressDlg;
	private TextView mStoreNote;
	/**
	 * True when the engine reports the current filter as locked; shutter, long press, done and
	 * share then open the shop instead of acting. It is refreshed by updateShutterState and stays
	 * false until the native stage is ready.
	 */
	private boolean mFilterLocked;
	/* Full path and filename of the media file of the current capture */
	private String mCurrentMediaPath = null;
	/* Current state of the finite state machine */
	private int mState = CamuLib.CAMERAUIMODE_INACTIVE;
	/**
	 * Output URI from an image-capture intent. When it is null, the caller gets a small inline
	 * bitmap instead.
	 */
	private Uri mIntentOutputFile;
	/**
	 * Set while a photo is being saved for sharing or for returning. Until imageReadyForShare
	 * clears it, it blocks preview restarts and UI mode changes coming from the engine.
	 */
	private boolean mShareCurrent = false;
	/*
	 * Contains a file name of a photo that is to be note edited, null for
	 * reglar operation
	 */
	private String mPhotoForEdit = null;
	/**
	 * Rotation that came with the edit request, handed to the engine together with the decoded
	 * photo.
	 */
	private int mPhotoForEditRotation;
	/**
	 * A value of 0 returns to the media viewer after editing; any other value returns to the photo
	 * chats screen.
	 */
	private int mReturnFromEditTo;
	/* set when the user discards the video, so the stored video is ignored */
	private boolean mDiscardVideo = false;
	private boolean mSplitEnabled = false;
	private boolean mSuperFocusEnabled = false;
	/**
	 * Set by the native init message and cleared in onPause. Engine queries and the loading of a
	 * photo for editing wait for it.
	 */
	private boolean mNativeReady;
	private CamuCameraModeView mModeView;
	private CamuCameraMenuView mMenuView;
	private CamuFilterManagerView mFilterManager;

	/*
	 * Layout in which the camera view spans the full screen height, used in
	 * video mode or when the toolbar doesn't fit below a 4:3 camera view.
	 */
	private boolean mLayoutInVideoMode;
	/*
	 * Orientation of the image shown during edit, one of the
	 * Surface.ROTATION_* values.
	 */
	private int mCurrentImageOrientation;
	/**
	 * Pixel sizes of the toolbar and camera areas for the camera page and the edit page, all
	 * recomputed by recalcLayout.
	 */
	private Point mEditViewToolbarSize = new Point();
	private Point mEditViewCameraSize = new Point();
	private Point mCameraViewToolbarSize = new Point();
	private Point mCameraViewCameraSize = new Point();

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		CamuSoundManager.preloadSounds();

		setContentView(R.layout.camera_fs);
		mToolbarPager = (CameraToolbarPager) findViewById(R.id.cam_toolbarPager);
		// Page changes happen only through setCurrentPage calls, not through swipes.
		mToolbarPager.setScrollingEnabled(false);
		mCameraView = (CamuCameraToolbarView) findViewById(R.id.cam_toolbarView);
		mCameraView.postInit(this);
		mEditView = (CamuCameraToolbarController) findViewById(R.id.cam_editToolBarController);
		mEditView.setListener(new CamuCameraToolbarController.Listener() {

			// Both OK and Cancel return to the preview toolbar. Zoom first commits or rolls back
			// its change, and the tag style is saved to settings only on OK, while Cancel restores
			// the saved one.
			public void btnPressed(final int id, final int activeToolbar) {
				if (id == CamuCameraToolbarController.BTN_YES) {
					/* Okay clicked */
					switch (activeToolbar) {
					case CamuCameraToolbarController.TB_ZOOM:
						mEditView.zoomToolOk();
						mEditView.showToolbar(CamuCameraToolbarController.TB_PREVIEW);
						break;
					case CamuCameraToolbarController.TB_TAG:
						CamuSettings.setTagStyle(mTagToolView.getActiveStyle());
						mEditView.showToolbar(CamuCameraToolbarController.TB_PREVIEW);
						break;
					default:
						mEditView.showToolbar(CamuCameraToolbarController.TB_PREVIEW);
						break;
					}
				} else {
					/* Cancel clicked */
					switch (activeToolbar) {
					case CamuCameraToolbarController.TB_ZOOM:
						mEditView.zoomToolCancel();
						mEditView.showToolbar(CamuCameraToolbarController.TB_PREVIEW);
						break;
					case CamuCameraToolbarController.TB_TAG:
						mTagToolView.setActiveStyle(CamuSettings.getTagStyle());
						mEditView.showToolbar(CamuCameraToolbarController.TB_PREVIEW);
						break;
					default:
						mEditView.showToolbar(CamuCameraToolbarController.TB_PREVIEW);
						break;
					}
				}
			}
		});

		mGLView = (CamuCameraGLView) findViewById(R.id.ca_glSurfaceView);

		mTextToolView = (CamuTextToolView) findViewById(R.id.ca_textToolView);
		mTextToolView.setVisibility(View.GONE);
		mTextToolView.setListener(new CamuTextToolView.TextToolListener() {

			// Starting text entry brings back the preview toolbar.
			public void startEditingText() {
				mEditView.showToolbar(CamuCameraToolbarController.TB_PREVIEW);
			}
		});

		mTagToolView = (CamuTagToolView) findViewById(R.id.ca_tagToolView);
		mTagToolView.setVisibility(View.GONE);
		mVideoPlayerView = (CamuCameraVideoPlayerView) findViewById(R.id.ca_videoPlayerView);
		mVideoPlayerView.setVisibility(View.GONE);
		mRecordingIndicator = (CamuCameraVideoIndicatorView) findViewById(R.id.ca_videoIndicator);
		mRecordingIndicator.setVisibility(View.GONE);
		mAutoShootView = (CamuCameraAutoShootView) findViewById(R.id.ca_autoshootView);
		mAutoShootView.show(false);

		mModeView = (CamuCameraModeView) findViewById(R.id.cam_mode_view);
		mModeView.setListener(new CamuCameraModeView.ModeListener() {

			// Picking a mode sets the engine's shutter mode, closes the mode picker and mirrors
			// the choice on the toolbar's mode button.
			public void modeChanged(int newMode) {
				CamuLib.setShutterMode2(newMode);
				mModeView.show(false);
				mCameraView.setModeButtonState(newMode);
			}
		});
		final FrameLayout ttBar = (FrameLayout) findViewById(R.id.tt_barRoot);
		ttBar.setVisibility(View.GONE);

		mMenuView = (CamuCameraMenuView) findViewById(R.id.cam_menu_view);
		mMenuView.setListener(new CamuCameraMenuView.CameraModeListener() {

			public void cameraModeChanged(
					int clickedMode,
					CamuCameraMenuView.CameraMode newMode) {
				CamuLib.setCameraMode2(newMode.mCaptureMode);

				// Auto-shoot is hidden for any capture mode other than normal and square.
				if (newMode.mCaptureMode != CamuCameraMenuView.CameraMode.CAPTURE_MODE_NORMAL
						&& newMode.mCaptureMode != CamuCameraMenuView.CameraMode.CAPTURE_MODE_SQUARE) {
					mAutoShootView.show(false);
				}

				mMenuView.dismiss();
			}
		});

		mFilterManager = (CamuFilterManagerView) findViewById(R.id.cam_filter_manager);
		mFilterManager.setVisibility(View.GONE);
		mFilterManager.setListener(new CamuFilterManagerView.Listener() {

			public void onOkClicked() {
				mFilterManager.show(false, true);
			}
		});
		
		mStoreNote = (TextView) findViewById(R.id.cam_storeNote);
		mStoreNote.setVisibility(View.GONE);

		// Loads the thumbnail of the last media right away, before the engine is ready.
		updateThumb();
	}

	/**
	 * Sizes every view from the screen size. It is called after camera init, on resume, and
	 * whenever the page or video layout changes.
	 */
	private void recalcLayout() {
		final Point screenSize = CamuImageUtils.getScreenSize(this);

		/* The camera view is 4:3 and the toolbar gets the rest of the screen.
		 * If that is less than the toolbar needs, mLayoutInVideoMode is set
		 * and the camera view spans the full screen height.
		 */
		mCameraViewCameraSize.x = screenSize.x;
		// With a 1080x1920 screen, the camera area is 1080x1440 and the toolbar gets 480 px. If
		// the two bar heights sum to, say, 520 px, the toolbar is raised to 520 and the camera
		// area spans all 1920 px.
		mCameraViewCameraSize.y = screenSize.x * 4 / 3;
		mCameraViewToolbarSize.x = screenSize.x;
		mCameraViewToolbarSize.y = screenSize.y - mCameraViewCameraSize.y;

		mEditViewToolbarSize.x = screenSize.x;
		mEditViewToolbarSize.y = mCameraViewToolbarSize.y;

		final int minToolbarHeight = getResources().getDimensionPixelSize(
				R.dimen.cam_tb_top_bar_height) +
				getResources().getDimensionPixelSize(
						R.dimen.cam_tb_bottom_bar_height);

		// Once set here, mLayoutInVideoMode stays true on later calls until updateUi or resetState
		// changes it.
		if (mCameraViewToolbarSize.y < minToolbarHeight) {
			mLayoutInVideoMode = true;
			mCameraViewToolbarSize.y = minToolbarHeight;
			mEditViewToolbarSize.y = minToolbarHeight;
		}

		if (mLayoutInVideoMode) {
			mCameraViewCameraSize.y = screenSize.y;
			mEditViewCameraSize.y = screenSize.y;
		} else {
			mEditViewCameraSize.y = screenSize.y - mEditViewToolbarSize.y;
		}

		mEditViewCameraSize.x = screenSize.x;
		
		// Only the active page's camera height sizes the GL view and the store note, so this must
		// run again after a page switch.
		final int activePageCameraViewHeight = mToolbarPager.getCurrentPage() == CAMERA_PAGE ?
				mCameraViewCameraSize.y : mEditViewCameraSize.y;

		ViewGroup.LayoutParams cur = mStoreNote.getLayoutParams();
		cur.height = activePageCameraViewHeight;

		cur = mEditView.getLayoutParams();
		cur.width = screenSize.x;
		cur.height = mEditViewToolbarSize.y;

		cur = mCameraView.getLayoutParams();
		cur.width = screenSize.x;
		cur.height = mCameraViewToolbarSize.y;

		cur = mGLView.getLayoutParams();
		cur.width = screenSize.x;
		cur.height = activePageCameraViewHeight;
		
		// In the full-height layout the engine is given the toolbar height; in the 4:3 layout it
		// is given zero.
		if (mLayoutInVideoMode) {
			CamuLib.setBottomBarHeight(mCameraViewToolbarSize.y);
		} else {
			CamuLib.setBottomBarHeight(0);
		}

		cur = mTextToolView.getLayoutParams();
		cur.height = mEditViewCameraSize.y;

		cur = mTagToolView.getLayoutParams();
		cur.height = mEditViewCameraSize.y;
		mTagToolView.setLayoutSize(screenSize.x, cur.height);

		cur = mVideoPlayerView.getLayoutParams();
		cur.height = screenSize.y;

		mMenuView.setMaxSize(screenSize);

		// Button hiding depends on the camera count and flash flags held by CamuCameraPreview, so
		// it waits until a preview exists. Super focus is only hidden once the engine can be asked
		// whether it supports it.
		if (mCamera != null) {
			final boolean hideFlash = !CamuCameraPreview.mHasFlashOnSomeCamera;
			final boolean hideSwitchCam = CamuCameraPreview.mCameraCount <= 1;
			final boolean hideSFocus = mNativeReady
					&& !CamuLib.isSuperFocusSupported();

			mCameraView.hideButtons(hideSwitchCam);
			mMenuView.hideButtons(hideFlash, hideSFocus);
		}

		final View content = findViewById(android.R.id.content);
		content.requestLayout();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		/* Add new intent as latest */
		super.onNewIntent(intent);

		/* Process the intent */
		handleIntentData(intent);
	}

	/**
	 * Reads the launch mode from the intent. onResume runs this again on every resume, so the mode
	 * and filename extras are removed after reading; otherwise edit mode would be entered again
	 * each time. Capture-only mode, which keys on the action, is reapplied on every call.
	 */
	private void handleIntentData(Intent i) {
		final String mode = i.getStringExtra("mode");
		i.removeExtra("mode");

		// Defaults are restored first, so an intent without these extras leads to normal capture
		// with sharing enabled.
		mCameraView.setCaptureOnlyMode(false);
		mEditView.setEnableShare(true);

		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction())) {
			/*
			 * Capture only: the photo is returned to the caller, sharing is
			 * disabled.
			 */
			mIntentOutputFile = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			mCameraView.setCaptureOnlyMode(true);
			mEditView.setEnableShare(false);
		} else if (mode != null && mode.equals("editPic")) {
			mPhotoForEdit = i.getStringExtra("filename");
			mPhotoForEditRotation = i.getIntExtra(
					"orientation", 0);
			mReturnFromEditTo = i.getIntExtra(
					"returnTo", 0);
			i.removeExtra("filename");
		}
	}

	/**
	 * Brings the views in line with mState and the preview. It switches the layout when entering
	 * or leaving video states, enables camera buttons only while the preview runs, shows or hides
	 * the text tool on edit screens, and finally asks the engine to redraw.
	 */
	private void updateUi() {
		final boolean inVideoMode = isInVideoMode();

		if (inVideoMode != mLayoutInVideoMode) {
			mLayoutInVideoMode = inVideoMode;
			recalcLayout();
		}

		if (mCamera != null && mCamera.mRunning) {
			mCameraView.setButtonsEnabled(true);
			mMenuView.setFlashButtonEnabled(mCamera.hasFlash());
			mMenuView.setFlashButtonSelected(mCamera.isFlashOn());
			mRecordingIndicator.setFlashButtonEnabled(mCamera.hasFlash());
			mRecordingIndicator.setFlashButtonSelected(mCamera.isFlashOn());
			mCameraView.setSwitchCamSelected(CamuSettings.getUseFrontCamera());
			// The auto timer is not offered in split and collage capture modes.
			if (mMenuView.getActiveMode().mCaptureMode == CamuCameraMenuView.CameraMode.CAPTURE_MODE_SPLIT
					|| mMenuView.getActiveMode().mCaptureMode == CamuCameraMenuView.CameraMode.CAPTURE_MODE_COLLAGE_2
					|| mMenuView.getActiveMode().mCaptureMode == CamuCameraMenuView.CameraMode.CAPTURE_MODE_COLLAGE_3
					|| mMenuView.getActiveMode().mCaptureMode == CamuCameraMenuView.CameraMode.CAPTURE_MODE_COLLAGE_4) {
				mMenuView.setAutoTimerButtonEnabled(false);
			} else {
				mMenuView.setAutoTimerButtonEnabled(true);
			}
			mMenuView.setAutoTimerButtonSelected(mAutoShootView.getVisibility() == View.VISIBLE);
			mCameraView.setMode(mState);
		} else {
			mCameraView.setButtonsEnabled(false);
		}

		if (isInEditState()) {
			if (mEditView.isTextToolSelected()) {
				if (!mTextToolView.isVisible()) {
					mTextToolView.setVisibility (View.VISIBLE);
					mTextToolView.startEditMode(this, (FrameLayout) findViewById(R.id.tt_barRoot));
					mTextToolView.showAnim();
				}
			} else {
				mTextToolView.hideAnim();
			}

			mEditView.setSuperFocusSelected(mSuperFocusEnabled);
		} else {
			mMenuView.setSuperFocusSelected(mSuperFocusEnabled);
		}

		CamuLib.requestRender();
	}
	
	/**
	 * The edit states are those that show a finished capture. VIDEORECORDED counts as one, even
	 * though it shows the video player instead of the GL view.
	 */
	private boolean isInEditState() {
		return mState == CamuLib.CAMERAUIMODE_POSTEDITANDSHARE
				|| mState == CamuLib.CAMERAUIMODE_POSTSHARE_NOEDIT
				|| mState == CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO
				|| mState == CamuLib.CAMERAUIMODE_VIDEORECORDED;
	}

	/**
	 * Rebuilds the gallery button thumbnail from the latest media path. mp4 files give a video
	 * frame and other files are decoded at 128; the result is cut to 128x128 with rounded corners.
	 * Any exception clears the stored latest media, and the button gets no thumbnail.
	 */
	private void updateThumb() {
		/*
		 * The App owns the thumbnail, so native only provides the path what we
		 * load into the file browser button.
		 */
		Bitmap bmp = null;
		if (CamuSettings.getLatestMedia() != null) {
			try {
				if (CamuSettings.getLatestMedia().endsWith(".mp4")) {
					bmp = ThumbnailUtils.createVideoThumbnail(CamuSettings.getLatestMedia(),
							MediaStore.Images.Thumbnails.MICRO_KIND);
				} else {
					bmp = CamuImageUtils.decodeFile(new File(CamuSettings.getLatestMedia()),
							128, null);
				}

				bmp = CamuImageUtils.createThumbnail(bmp, 128, 128,
						ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				bmp = CamuImageUtils.getRoundedCornerBitmap(this, bmp,
						THUMBNAIL_ROUNDING,
						bmp.getWidth(), bmp.getHeight());
			} catch (Exception ex) {
				CamuSettings.setLatestMedia(null);
				bmp = null;
			}
		}

		mCameraView.setPreviousMediaThumb(bmp);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;

		// The menu key is reported as handled without anything happening.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			/* Menu key is consumed */
		} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_CAMERA)
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& mState == CamuLib.CAMERAUIMODE_NORMAL) {
			// Volume up and the camera key act as the shutter only in the normal photo state. In
			// other states they fall through to default handling.
			shutterButtonClicked(null);
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	/**
	 * Saves engine settings and releases the GL thread, the preview and the sensor listeners.
	 * mNativeReady is cleared so that a pending photo edit waits for the next native init message.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		CamuLib.saveSettings();
		mNativeReady = false;
		mGLView.onPause();
		stopCamera();

		if (mOrientationEventListener != null) {
			mOrientationEventListener.disable();
			mOrientationEventListener = null;
		}

		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
			mSensorManager = null;
		}

		CamuLib.toggleProf(false);
		CameraTooltipPopup.dismissAll();
		showProgressDlg(false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The engine gets a new handler on each resume, bound to the main looper.
		CamuLib.setGLView(mGLView);
		CamuLib.setMsgHandler(new MessageHandler(Looper.getMainLooper()));
		CamuLib.toggleProf(true);
		setupOrientationListener();

		/* Process the intent */
		handleIntentData(getIntent());
		// There are three paths. An edit screen that was open before pausing only resumes drawing.
		// Otherwise the camera page starts fresh with a new preview, unless a photo is waiting to
		// be edited, which opens the edit page without a camera.
		if (mPhotoForEdit == null) {
			if (isInEditState()) {
				/* Keep edit screen even after resume */
				mGLView.onResume();
			} else {
				// resetState sets mState to inactive first, so that setState(NORMAL) differs from
				// the current state and runs in full.
				resetState();

				mToolbarPager.setCurrentPage(CAMERA_PAGE, true);

				/* Update UI according to the new state */
				setState(CamuLib.CAMERAUIMODE_NORMAL);

				/* Reset the canvas */
				mGLView.reset();

				/* Open the camera */
				mGLView.onResume();
				startCamera();
			}
		} else {
			resetState();

			mToolbarPager.setCurrentPage(EDIT_PAGE, true);
			/* Update UI according to the new state */
			setState(CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO);

			mGLView.onResume();
			// If the engine is already ready, the photo loads now. Otherwise handlePhotoEdit
			// returns false and the native init message loads it later.
			handlePhotoEdit();
			// Reports the camera init stage to the engine, even though no preview is opened on
			// this path.
			CamuLib.initDone(CamuLib.INIT_STAGE_CAMERA);
		}

		mMenuView.updateSelectedMode();
		recalcLayout();
	}

	/**
	 * Sets mState to inactive and clears the tools, the timer and the layout flag without touching
	 * the preview or the engine. Callers then choose the next state.
	 */
	private void resetState() {
		/* Reset some state variables */
		mState = CamuLib.CAMERAUIMODE_INACTIVE;
		mToolbarPager.reset();
		mLayoutInVideoMode = false;
		mEditView.setButtonsEnabled(true);
		mCameraView.setButtonsEnabled(true);
		mAutoShootView.show(false);
		mTextToolView.hide();
		mTagToolView.setVisibility(View.GONE);
	}

	private void endShare() {
		/*
		 * Share activity finished, so let's return to either back either the
		 * edit screen or the camera screen
		 */
		if (mState == CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO) {
			/* We were in interactive edit mode before share, return there */
			switchBackFromEdit();
		} else {
			/*
			 * We were in camera screen before share/1st photo edit, return
			 * there
			 */
			mGLView.onResume();
			// The share paths leave mState untouched, so it still tells where sharing started. The
			// preview is reopened here because the photo share path closed it.
			CamuLib.setActive2(true, !CamuSettings.getUseFrontCamera());
			startCamera();

			/*
			 * If share was started from the video player, return to the video
			 * state
			 */
			if (mState == CamuLib.CAMERAUIMODE_VIDEORECORDED) {
				setState(CamuLib.CAMERAUIMODE_READYTORECORD);
			} else {
				setState(CamuLib.CAMERAUIMODE_NORMAL);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the share activity's result is acted on, and the result code is not checked, so a
		// cancelled share also runs endShare.
		if (requestCode == CamuUIHelpers.SHARE_ACTIVITY_RESULT) {
			endShare();
		}
	}

	private void setupOrientationListener() {
		// The orientation starts as ROTATION_270, which changeOrientation maps to 0 degrees, until
		// the listener reports a reading.
		changeOrientation(Surface.ROTATION_270);

		if (mOrientationEventListener == null) {
			mOrientationEventListener = new OrientationEventListener(this,
					SensorManager.SENSOR_DELAY_UI) {

				@Override
				public void onOrientationChanged(final int orientation) {
					final int prevOrientation = CamuSettings.getLatestOrientation();
					final WindowManager windowMgr = (WindowManager)
							getSystemService(WINDOW_SERVICE);
					final Display display = windowMgr.getDefaultDisplay();
					int newOrientation = prevOrientation;

					if (display.getRotation() == Surface.ROTATION_0) {
						if (orientation >= 315 || orientation < 45) {
							newOrientation = Surface.ROTATION_270;
						} else if (orientation >= 225 && orientation < 315) {
							newOrientation = Surface.ROTATION_0;
						} else if (orientation >= 135 && orientation < 225) {
							newOrientation = Surface.ROTATION_180;
						} else if (orientation > 45 && orientation < 135) {
							newOrientation = Surface.ROTATION_90;
						}
					} else {
						if (orientation >= 315 || orientation < 45) {
							newOrientation = Surface.ROTATION_0;
						} else if (orientation >= 225 && orientation < 315) {
							newOrientation = Surface.ROTATION_180;
						} else if (orientation >= 135 && orientation < 225) {
							newOrientation = Surface.ROTATION_90;
						} else if (orientation > 45 && orientation < 135) {
							newOrientation = Surface.ROTATION_270;
						}
					}

					if (prevOrientation != newOrientation) {
						changeOrientation(newOrientation);
					}
				}
			};
		}

		// The listener is enabled only when the device can report orientation; otherwise the
		// buttons stay at their starting rotation.
		if (mOrientationEventListener.canDetectOrientation()) {
			mOrientationEventListener.enable();
		}

		// Accelerometer readings go to onSensorChanged and on to the engine until onPause
		// unregisters them.
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		if (mSensorManager != null) {
			mSensorManager.registerListener(this,
					mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * Stores the orientation, tells the engine, and turns it into a button angle. ROTATION_0
	 * becomes 270 degrees, 90 becomes 90, 180 becomes 180 and 270 becomes 0; any other value
	 * leaves 0.
	 */
	private void changeOrientation(int orientation) {
		float angle = 0.0f;

		CamuSettings.setLatestOrientation(orientation);
		CamuLib.orientationChanged2(orientation);

		switch (orientation) {
		case Surface.ROTATION_0:
			angle = 270;
			break;
		case Surface.ROTATION_90:
			angle = 90;
			break;
		case Surface.ROTATION_180:
			angle = 180;
			break;
		case Surface.ROTATION_270:
			angle = 0;
			break;
		}

		rotateButtonsTo(angle);
	}

	private void rotateButtonsTo(final float angle) {
		mCameraView.rotateButtonsTo(angle);
		mEditView.rotateButtonsTo(angle);
		mModeView.rotateTo(angle);
		mVideoPlayerView.rotateTo((int) angle);

		if (mMenuView != null) {
			mMenuView.rotateTo(angle);
		}

		mAutoShootView.rotateTo(angle);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Drops the preview view if onPause has not already done so.
		stopCamera();
	}

	/**
	 * Leaves edit mode for an existing photo. It stops drawing and resets mState and the tools
	 * directly, bypassing setState. It then opens the viewer or the chats screen according to
	 * mReturnFromEditTo, and the flags reuse an existing instance of that screen instead of
	 * stacking a new one.
	 */
	private void switchBackFromEdit() {
		/* Shutdown drawing thread */
		mGLView.onPause();
		mState = CamuLib.CAMERAUIMODE_INACTIVE;
		mEditView.resetToDefaults();
		mTextToolView.hide();
		mTagToolView.setVisibility(View.GONE);

		final Intent nextScreen;
		if (mReturnFromEditTo == 0) {
			nextScreen = new Intent(this, CamuMediaViewerActivity.class);
		} else {
			nextScreen = new Intent(this, CamuPhotoChatsActivity.class);
		}
		nextScreen.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(nextScreen);
	}

	private void showTooltip(final int id) {
		/* Do not show tooltips when popup menus are opened */
		if ( (mMenuView != null && mMenuView.isVisible()) ||
				(mFilterManager != null && mFilterManager.isVisible())) {
			return;
		}

		// Tooltips appear at half the screen height, for example at 960 px on a 1920 px screen. An
		// unknown id just closes any open tooltips.
		final int offset = CamuImageUtils.getScreenSize(this).y * 2 / 4;
		switch (id) {
		case CamuLib.HELPSCREEN_STARTINGAUTORECORD:
			CameraTooltipPopup.show(this, null, offset,
					getResources().getString(R.string.tip_startingautorecord));
			break;
		case CamuLib.HELPSCREEN_STARTINGSTOPMOTIONVIDEO:
			CameraTooltipPopup.show(this, null, offset,
					getResources().getString(R.string.tip_startingstopmotionvideo));
			break;
		case CamuLib.HELPSCREEN_STARTINGSPLIT:
			CameraTooltipPopup.show(this, null, offset,
					getResources().getString(R.string.tip_startingsplit));
			break;
		case CamuLib.HELPSCREEN_CAMUVIRGIN_FIRSTNOTE:
			CameraTooltipPopup.show(this, null, offset,
					getResources().getString(R.string.tip_firstnote));
			break;
		case CamuLib.HELPSCREEN_SWIPE_TO_CHANGE_FILTERS:
			CameraTooltipPopup.show(this, null, offset,
					getResources().getString(R.string.tip_swipe_to_change_filters));
			break;
		case CamuLib.HELPSCREEN_SWIPE_TO_ADJUST_FILTER:
			CameraTooltipPopup.show(this, null, offset,
					getResources().getString(R.string.tip_swipe_to_adjust_filter));
			break;
		case CamuLib.HELPSCREEN_AUTOSHOT_ACTIVATED:
			CameraTooltipPopup.show(this, null, offset,
					getResources().getString(R.string.tip_autoshot_activated));
			break;
		case CamuLib.HELPSCREEN_SNAPSHOT_ACTIVATED:
			CameraTooltipPopup.show(this, null, offset,
					getResources().getString(R.string.tip_snapshot_activated));
			break;
		case CamuLib.HELPSCREEN_BURNED_FILTER:
			CameraTooltipPopup.show(this, null, offset,
					getResources().getString(R.string.tip_burned_filter));
			break;
		case CamuLib.HELPSCREEN_AUTOSHOT_HOLDSTILL:
			CameraTooltipPopup.show(this, null, offset,
					getResources().getString(R.string.tip_autoshot_holdstill));
			break;
		default:
			CameraTooltipPopup.dismissAll();
		}
	}

	/**
	 * Asks before throwing away the current capture. It returns true only when a dialog was shown,
	 * which lets onBackPressed keep the screen. It returns false when the edit toolbar is
	 * disabled, as after done or share was pressed, and when no capture is shown.
	 */
	private boolean discardCurrentMedia() {
		boolean ret = false;

		if (isInEditState() && !mEditView.getIsEnabled()) {
			/* Nothing is valid now */
		} else if (mState == CamuLib.CAMERAUIMODE_VIDEORECORDED
				|| mState == CamuLib.CAMERAUIMODE_RECORDINGVIDEO
				|| mState == CamuLib.CAMERAUIMODE_RECORDINGVIDEO_PAUSED) {

			CamuUIHelpers.getAlertDialogBuilder(this)
					.setMessage(R.string.cam_discard_video_query)
					.setPositiveButton(
							getResources().getString(
									R.string.cam_discard_positive), mDiscardDlgListener)
					.setNegativeButton(
							getResources().getString(
									R.string.cam_discard_negative), mDiscardDlgListener)
					.show();

			ret = true;
		} else if (mState == CamuLib.CAMERAUIMODE_POSTEDITANDSHARE
				|| mState == CamuLib.CAMERAUIMODE_POSTSHARE_NOEDIT
				|| mState == CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO) {
			CamuUIHelpers.getAlertDialogBuilder(this)
					.setMessage(R.string.cam_discard_image_query)
					.setPositiveButton(
							getResources().getString(
									R.string.cam_discard_positive), mDiscardDlgListener)
					.setNegativeButton(
							getResources().getString(
									R.string.cam_discard_negative), mDiscardDlgListener)
					.show();

			ret = true;
		}

		return ret;
	}

	/**
	 * Only the positive button acts; negative and any other result leave everything as it was.
	 */
	DialogInterface.OnClickListener mDiscardDlgListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				if (mState == CamuLib.CAMERAUIMODE_RECORDINGVIDEO
						|| mState == CamuLib.CAMERAUIMODE_VIDEORECORDED
						|| mState == CamuLib.CAMERAUIMODE_RECORDINGVIDEO_PAUSED) {
					// Within this call, the flag picks READYTORECORD instead of NORMAL below, and
					// it is cleared again before returning.
					mDiscardVideo = true;
				}

				CamuLib.discardImage2();

				/* Delete the latest media from database and the file system */
				if (mCurrentMediaPath != null) {
					// The path is copied first because setState into a camera state sets
					// mCurrentMediaPath to null.
					String remFile = mCurrentMediaPath;
					if (mState != CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO) {
						if (mDiscardVideo) {
							setState(CamuLib.CAMERAUIMODE_READYTORECORD);
						} else {
							setState(CamuLib.CAMERAUIMODE_NORMAL);
						}
					}

					CamuMediaStore.removeMedia(CamuCameraActivity.this, remFile);
					mCurrentMediaPath = null;
				}
				mDiscardVideo = false;
				// mState is still EDITINGEXISTINGPHOTO here only when an existing photo was being
				// edited, since the branch above leaves that state unchanged.
				if (mState == CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO) {
					switchBackFromEdit();
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			default:
				break;
			}
		}
	};

	/**
	 * In the normal and ready-to-record states, it toggles the menu through
	 * cameraMenuButtonClicked, flips the auto-shoot view, and refreshes the timer button through
	 * updateUi.
	 */
	public void autoTimerButtonClicked(View view) {
		if (mState == CamuLib.CAMERAUIMODE_NORMAL) {
			cameraMenuButtonClicked(null);
			if (mAutoShootView.getVisibility() == View.VISIBLE) {
				mAutoShootView.show(false);
			} else {
				mAutoShootView.show(true);
			}
			updateUi();
		} else if (mState == CamuLib.CAMERAUIMODE_READYTORECORD) {
			cameraMenuButtonClicked(null);
			if (mAutoShootView.getVisibility() == View.VISIBLE) {
				mAutoShootView.show(false);
			} else {
				mAutoShootView.show(true);
			}
			updateUi();
		}
	}

	public void cameraMenuButtonClicked(View view) {
		if (mState == CamuLib.CAMERAUIMODE_NORMAL
				|| mState == CamuLib.CAMERAUIMODE_RECORDINGVIDEO
				|| mState == CamuLib.CAMERAUIMODE_READYTORECORD
				|| mState == CamuLib.CAMERAUIMODE_RECORDINGVIDEO_PAUSED) {
			if (mMenuView.getVisibility() == View.VISIBLE) {
				mMenuView.dismiss();
			} else {
				mMenuView.show();
			}
			updateUi();
		}
	}

	public void flashButtonClicked(View view) {
		if (mState == CamuLib.CAMERAUIMODE_NORMAL
				|| mState == CamuLib.CAMERAUIMODE_RECORDINGVIDEO
				|| mState == CamuLib.CAMERAUIMODE_READYTORECORD
				|| mState == CamuLib.CAMERAUIMODE_RECORDINGVIDEO_PAUSED) {

			if (mMenuView.isVisible()) {
				cameraMenuButtonClicked(null);
			}

			if (mCamera != null) {
				// The flash is forced off before the toggled value is applied, the same sequence
				// used when recording stops. Torch mode is requested only while actively
				// recording.
				final boolean oldFlashSet = mCamera.isFlashOn();

				mCamera.setFlash(false, false);
				mCamera.setFlash(!oldFlashSet, mState == CamuLib.CAMERAUIMODE_RECORDINGVIDEO);

				mMenuView.setFlashButtonSelected(mCamera.isFlashOn());
				mRecordingIndicator.setFlashButtonSelected(mCamera.isFlashOn());
			}
		}
	}

	public void switchcamButtonClicked(View view) {
		if (mState == CamuLib.CAMERAUIMODE_NORMAL
				|| mState == CamuLib.CAMERAUIMODE_RECORDINGVIDEO
				|| mState == CamuLib.CAMERAUIMODE_READYTORECORD
				|| mState == CamuLib.CAMERAUIMODE_RECORDINGVIDEO_PAUSED) {
			/* Don't try opening parallel cameras as it is not allowed */
			if (mCamera != null) {
				// Switching is skipped during a capture or when there is only one camera.
				// Otherwise the preview pauses and the engine is asked to switch.
				if (mCamera.isTakingPhoto()) {
					return;
				}

				if (CamuCameraPreview.mCameraCount <= 1) {
					return;
				}

				mCamera.pause();
			}

			CamuLib.toggleActiveCamera2();
		}
	}

	public void superFocusButtonClicked(View view) {
		if (mState == CamuLib.CAMERAUIMODE_NORMAL
				|| mState == CamuLib.CAMERAUIMODE_RECORDINGVIDEO
				|| mState == CamuLib.CAMERAUIMODE_POSTEDITANDSHARE
				|| mState == CamuLib.CAMERAUIMODE_POSTSHARE_NOEDIT
				|| mState == CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO) {

			cameraMenuButtonClicked(null);

			// The local flag and the menu button are flipped here; a later MSG_CAMERASTATECHANGED
			// can overwrite mSuperFocusEnabled with the engine's own value.
			mSuperFocusEnabled = !mSuperFocusEnabled;
			mMenuView.setSuperFocusSelected(mSuperFocusEnabled);

			CamuLib.toggleSuperFocus2();
		}
	}

	public void zoomButtonClicked(View view) {
		if (mState == CamuLib.CAMERAUIMODE_POSTEDITANDSHARE
				|| mState == CamuLib.CAMERAUIMODE_POSTSHARE_NOEDIT
				|| mState == CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO) {
			// Fit and fill stay off for square captures, but are always on when editing an
			// existing photo.
			final boolean btnsEnabled =
					!mMenuView.isSquareMode() || mState == CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO;
			mEditView.showToolbar(CamuCameraToolbarController.TB_ZOOM);
			mEditView.enableInstaFitFillButtons(btnsEnabled);
		}
	}

	public void textToolButtonClicked(View view) {
		if (mState == CamuLib.CAMERAUIMODE_POSTEDITANDSHARE
				|| mState == CamuLib.CAMERAUIMODE_POSTSHARE_NOEDIT
				|| mState == CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO) {
			// Flipping the selection is enough, because updateUi then shows or hides the text
			// tool.
			mEditView.setTextToolSelected(!mEditView.isTextToolSelected());
			updateUi();
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		// The raw accelerometer x, y and z values are forwarded to the engine.
		CamuLib.sensorEvent(event.values[0], event.values[1], event.values[2]);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			/* tooltip intercepts touch events, so it remains visible after Toolbar press,
			 * this is why it is dismissed explicitly here:
			 */
			CameraTooltipPopup.dismissAll();
			
			if (mModeView != null && mModeView.isVisible()) {
				final float y = event.getRawY();
				final float x = event.getRawX();
				final int[] posMode = new int[2];
				mModeView.getLocationOnScreen(posMode);
				// A touch outside the mode picker's on-screen bounds closes it, and the event
				// still goes on to normal dispatch.
				if (y < posMode[1] || y > posMode[1] + mModeView.getHeight()
						|| x < posMode[0]
						|| x > posMode[0] + mModeView.getWidth()) {
					mModeView.show(false);
				}
			}
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
		// Back closes the menu first, then the filter manager, then asks to discard the capture.
		// Only when none of these applies does the activity handle back normally.
		if (mMenuView != null && mMenuView.isVisible()) {
			mMenuView.dismiss();
			updateUi();
		} else if (mFilterManager != null && mFilterManager.isVisible()) {
			mFilterManager.show(false, true);
		} else {
			/* Try discarding the current photo or video */
			if (!discardCurrentMedia()) {
				/* If that fails call the parent class's function */
				super.onBackPressed();
			}
		}
	}

	/**
	 * Creates the preview only when none exists, sets its crop to the GL view's current size, and
	 * attaches it to the content root as a 1x1 view. A second call does nothing.
	 */
	public void startCamera() {
		if (mCamera == null) {
			mCamera = new CamuCameraPreview(this);
			mCamera.setPreviewCrop(mGLView.getWidth(), mGLView.getHeight());

			addContentView(mCamera, new ViewGroup.LayoutParams(
					1, 1));
		}
	}

	/**
	 * Searches the content root for the preview view and removes it, then drops the reference. A
	 * preview not found among the children is still forgotten.
	 */
	public void stopCamera() {
		if (mCamera != null) {
			final ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
			for (int i = 0; i < rootView.getChildCount(); i++) {
				if (rootView.getChildAt(i) == mCamera) {
					rootView.removeViewAt(i);
					break;
				}
			}

			mCamera = null;
		}
	}

	/**
	 * Renders the text and tag overlays into one bitmap for the engine. It returns null when
	 * neither is active, when the sizes are not positive, or when drawing throws. A zero width or
	 * height means the engine's overlay size is used, read with the axes swapped when editing an
	 * existing photo.
	 */
	public Bitmap processOverlayImage(int w, int h) {
		Bitmap bmp = null;

		if (mTextToolView.isVisible() || mTagToolView.isTagEnabled()) {
			if (w == 0 || h == 0) {
				/*
				 * By default overlay image is created with size finally
				 * required by native code
				 */
				if (mState == CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO) {
					w = CamuLib.getOverlaySize(true);
					h = CamuLib.getOverlaySize(false);
				} else {
					w = CamuLib.getOverlaySize(false);
					h = CamuLib.getOverlaySize(true);
				}
			}

			if (w > 0 && h > 0) {
				try {
					// ARGB_8888 starts fully transparent, so only what the tools draw gets color.
					bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

					if (mTextToolView.isVisible()) {
						// The text is drawn with the orientation recorded at capture, or
						// ROTATION_270 for an existing photo.
						mTextToolView.drawToBitmap(bmp, mCurrentImageOrientation);
					}

					if (mTagToolView.isTagEnabled()) {
						mTagToolView.drawToBitmap(bmp);
					}
				} catch (Exception e) {
					e.printStackTrace();
					bmp = null;
				}
			}
		}

		return bmp;
	}

	/**
	 * Creates a non-cancelable spinner the first time and reuses it afterwards. Hiding it before
	 * it exists does nothing.
	 */
	private void showProgressDlg(final boolean show) {
		if (show) {
			if (mProgressDlg == null) {
				mProgressDlg = new CamuSpinnerProgressDlg(this);
				mProgressDlg.setCancelable(false);
			}

			mProgressDlg.show();
		} else {
			if (mProgressDlg != null) {
				mProgressDlg.dismiss();
			}
		}
	}

	public void videoPlayClicked(View v) {
		mVideoPlayerView.play();
	}

	/**
	 * A long press starts auto-shoot with a count of 1, unless the filter is locked.
	 */
	public void shutterLongPress() {
		if (mFilterLocked) {
			/* Start shop */
			gotoShop();
		} else {
			CamuLib.autoShoot2(1);
		}
	}

	private void gotoShop() {
		final Intent nextScreen = new Intent(this, CamuShopActivity.class);
		nextScreen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(nextScreen);
	}
	
	/**
	 * With auto-shoot showing, the shutter starts a countdown with the view's count and hides the
	 * view. Otherwise the chosen shutter mode is sent before the press, so the press uses the
	 * current mode.
	 */
	public void shutterButtonClicked(View view) {
		if (mFilterLocked) {
			gotoShop();
		} else {
			if (mAutoShootView.getVisibility() == View.VISIBLE) {
				CamuLib.autoShoot2(mAutoShootView.getAutoShootCnt());
				mAutoShootView.show(false);
			} else {
				CamuLib.setShutterMode2(mModeView.getMode());
				CamuLib.shutterButtonClicked2(CamuLib.SHUTTER_PRESS);
			}
		}
	}

	public void modeButtonClicked(View view) {
		if (mModeView.isVisible()) {
			mModeView.show(false);
		} else {
			final SquareImageButton btn = (SquareImageButton)
					findViewById(R.id.ca_modeButton);
			// Places the mode picker 10 dp above and to the left of the mode button.
			mModeView.setPos((int) (btn.getX() - CamuUIHelpers.dipToPixels(this, 10.0f)),
					(int) (btn.getY() - CamuUIHelpers.dipToPixels(this, 10.0f)));
			mModeView.show(true);
		}
	}

	public void videoDoneButtonClicked(View view) {
		if (mState == CamuLib.CAMERAUIMODE_RECORDINGVIDEO
				|| mState == CamuLib.CAMERAUIMODE_READYTORECORD
				|| mState == CamuLib.CAMERAUIMODE_RECORDINGVIDEO_PAUSED) {
			CamuLib.videoDoneButtonClicked2();
		}
	}

	public void shopButtonClicked(View view) {
		gotoShop();
	}

	public void filtersButtonClicked(View view) {
		mFilterManager.show(true, true);
	}

	public void tagButtonClicked(View view) {
		 mEditView.showToolbar(CamuCameraToolbarController.TB_TAG);
		 mTagToolView.updateToolBar();
		 mTagToolView.show(false);
	}

	/**
	 * Edit buttons are disabled at once, blocking a second press, and are re-enabled only in the
	 * fall-through branch. For a photo, the overlay is handed to the engine before the shutter
	 * press that saves it. In capture-only mode, mShareCurrent holds off preview and mode messages
	 * until MSG_PHOTOAVAILABLE returns the image.
	 */
	public void doneButtonClicked(View view) {
		if (mFilterLocked) {
			gotoShop();
		} else {
			mEditView.setButtonsEnabled(false);
			if (mState == CamuLib.CAMERAUIMODE_VIDEORECORDED) {
				setState(CamuLib.CAMERAUIMODE_READYTORECORD);
			} else if (mState == CamuLib.CAMERAUIMODE_POSTEDITANDSHARE
					|| mState == CamuLib.CAMERAUIMODE_POSTSHARE_NOEDIT || mState == CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO) {
				if (mCameraView.captureOnlyMode()) {
					mShareCurrent = true;
				}
				showProgressDlg(true);
	
				final Bitmap bmp = processOverlayImage(0, 0);
				if (bmp != null) {
					CamuLib.setOverlayImage(bmp);
				}
				CamuLib.shutterButtonClicked2(CamuLib.SHUTTER_PRESS);
	
			} else {
				mEditView.setButtonsEnabled(true);
			}
		}
	}

	/**
	 * A video is shared straight from its path. A photo is saved by the engine with the overlay
	 * after the preview is closed. mShareCurrent makes MSG_PHOTOAVAILABLE call imageReadyForShare,
	 * which opens sharing, and the share result then leads to endShare.
	 */
	public void shareButtonClicked(View view) {
		if (mFilterLocked) {
			gotoShop();
		} else {
			mEditView.setButtonsEnabled(false);
			if (mState == CamuLib.CAMERAUIMODE_VIDEORECORDED) {
				final ArrayList<CamuMediaStore.CamuMediaItem> items = new ArrayList<CamuMediaStore.CamuMediaItem>(
						1);
				items.add(new CamuMediaStore.CamuMediaItem(mCurrentMediaPath, true));
				CamuUIHelpers.shareMedias(this, items);
			} else if (mState == CamuLib.CAMERAUIMODE_POSTEDITANDSHARE
					|| mState == CamuLib.CAMERAUIMODE_POSTSHARE_NOEDIT || mState == CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO) {
				mShareCurrent = true;
				showProgressDlg(true);
				stopCamera();
				final Bitmap bmp = processOverlayImage(0, 0);
				if (bmp != null) {
					CamuLib.setOverlayImage(bmp);
				}
				CamuLib.saveImage2(true);
			} else {
				mEditView.setButtonsEnabled(true);
			}
		}
	}

	public void photosButtonClicked(View view) {
		/* Call Activity */
		final Intent nextScreen = new Intent(this, CamuPhotoChatsActivity.class);
		nextScreen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(nextScreen);
	}

	public void discardButtonClicked(View view) {
		discardCurrentMedia();
	}

	/**
	 * Clears the share flag so engine messages are handled normally again, and hides the spinner
	 * shown when saving started.
	 */
	private void imageReadyForShare() {
		mShareCurrent = false;
		final ArrayList<CamuMediaStore.CamuMediaItem> items = new ArrayList<CamuMediaStore.CamuMediaItem>(
				1);
		items.add(new CamuMediaStore.CamuMediaItem(mCurrentMediaPath, false));

		showProgressDlg(false);

		CamuUIHelpers.shareMedias(this, items);
	}

	public void nextFilter(View view) {
		CamuLib.nextFilter2();
	}

	private boolean isInVideoMode() {
		return mState == CamuLib.CAMERAUIMODE_READYTORECORD
				|| mState == CamuLib.CAMERAUIMODE_RECORDINGVIDEO
				|| mState == CamuLib.CAMERAUIMODE_RECORDINGVIDEO_PAUSED
				|| mState == CamuLib.CAMERAUIMODE_VIDEORECORDED;

	}

	/**
	 * Picks one of four shutter looks from two facts: whether uiState is one of the three listed
	 * raw values, and whether the current filter is locked. The engine is only asked about the
	 * lock once it is ready.
	 */
	private void updateShutterState(final int uiState) {
		mFilterLocked = mNativeReady ? CamuLib
				.isCurrentFilterLocked() : false;

		if (uiState == 5
				|| uiState == 4
				|| uiState == 6) {
			if (mFilterLocked) {
				mCameraView.setShutterState(3);
			} else {
				mCameraView.setShutterState(1);
			}

		} else {
			if (mFilterLocked) {
				mCameraView.setShutterState(2);
			} else {
				mCameraView.setShutterState(0);
			}
		}

		mCameraView.setModeButtonState(mModeView.getMode());
	}

	/**
	 * Applies a new UI state. It keeps the screen on while recording, sets the recording indicator
	 * and photos button, picks the page, plays or hides the video, and pauses or resumes the
	 * preview. It stores mState before updateUi runs, and setting the current state again does
	 * nothing.
	 */
	private void setState(int state) {
		if (state != mState) {
			// While an existing photo is being edited, no other state is taken: the edit page is
			// kept and mState stays unchanged. switchBackFromEdit and resetState leave that state
			// by assigning mState directly.
			if (mState == CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO) {
				mToolbarPager.setCurrentPage(EDIT_PAGE, true);
			} else {
				if (state == CamuLib.CAMERAUIMODE_RECORDINGVIDEO || state == CamuLib.CAMERAUIMODE_RECORDINGVIDEO_PAUSED) {
					CamuUIHelpers.keepScreenOn(this, true);
				} else {
					CamuUIHelpers.keepScreenOn(this, false);
				}

				if (state == CamuLib.CAMERAUIMODE_RECORDINGVIDEO
						|| state == CamuLib.CAMERAUIMODE_READYTORECORD
						|| state == CamuLib.CAMERAUIMODE_RECORDINGVIDEO_PAUSED) {
					mAutoShootView.show(false);
					mCameraView.showPhotos(state == CamuLib.CAMERAUIMODE_READYTORECORD);
					mRecordingIndicator.setVisibility(View.VISIBLE);
				} else {
					mCameraView.showPhotos(true);
					mRecordingIndicator.setVisibility(View.GONE);
				}

				updateShutterState(state);

				int currentPage;

				if (state == CamuLib.CAMERAUIMODE_POSTEDITANDSHARE
						|| state == CamuLib.CAMERAUIMODE_POSTSHARE_NOEDIT || state == CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO) {
					currentPage = EDIT_PAGE;
					mVideoPlayerView.hide();
					mGLView.setVisibility(View.VISIBLE);
					if (mCamera != null) {
						mCamera.pause();
					}
				} else if (state == CamuLib.CAMERAUIMODE_VIDEORECORDED) {
					currentPage = EDIT_PAGE;
					// Plays the file that MSG_STOPRECORDING stored as current media; the GL view
					// is made invisible meanwhile.
					mVideoPlayerView.show(this, mCurrentMediaPath);
					mGLView.setVisibility(View.INVISIBLE);
					if (mCamera != null) {
						mCamera.pause();
					}
				} else {
					currentPage = CAMERA_PAGE;
					// Back to capturing: media saved earlier is kept, so discard must not remove it.
					mCurrentMediaPath = null;
					mVideoPlayerView.hide();
					mGLView.setVisibility(View.VISIBLE);
					if (mCamera != null) {
						mCamera.resume();
					}
				}

				if (currentPage == EDIT_PAGE) {
					mMenuView.dismiss();
					// Page setup runs only when arriving from the other page, so changes between
					// edit states keep the tool settings.
					if (mToolbarPager.getCurrentPage() != EDIT_PAGE) {
						updateTagToolSettings(0, 0);
						mEditView.resetToDefaults();
						mCameraView.setButtonsEnabled(false);
						mEditView.setButtonsEnabled(true);
						if (state != CamuLib.CAMERAUIMODE_VIDEORECORDED) {
							if (CamuSettings.getTagStyle() != CamuSettings.TAG_NONE) {
								mTagToolView.show(true);
							} else {
								mTagToolView.hide(true);
							}
						}
						mToolbarPager.setCurrentPage(EDIT_PAGE, false);
						recalcLayout();
					}

					mEditView.setVideoMode(state == CamuLib.CAMERAUIMODE_VIDEORECORDED);

					// Zoom and super focus are turned off for collage and split captures, except
					// when editing an existing photo.
					if (state != CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO
							&& (mMenuView.getActiveMode().mCaptureMode == CamuCameraMenuView.CameraMode.CAPTURE_MODE_COLLAGE_2
										|| mMenuView.getActiveMode().mCaptureMode == CamuCameraMenuView.CameraMode.CAPTURE_MODE_COLLAGE_3
										|| mMenuView.getActiveMode().mCaptureMode == CamuCameraMenuView.CameraMode.CAPTURE_MODE_COLLAGE_4
										|| mSplitEnabled)) {
						mEditView.enableSuperFocus(false);
						mEditView.enableZoom(false);
					} else {
						mEditView.enableSuperFocus(true);
						mEditView.enableZoom(true);
					}

				} else {
					showProgressDlg(false);
					if (mToolbarPager.getCurrentPage() != CAMERA_PAGE) {
						mEditView.resetToDefaults();
						mEditView.setButtonsEnabled(false);
						mCameraView.setButtonsEnabled(true);
						mTagToolView.hide(true);
						mTextToolView.hideAnim();
						mToolbarPager.setCurrentPage(CAMERA_PAGE, false);
						recalcLayout();
					}
				}

				mState = state;
				updateUi();
			}
		}
	}

	/**
	 * Tells the tag tool which area it covers and in which orientation. Given an image size, it
	 * keeps the image's aspect ratio at the GL view's width. Without one, it uses the GL view,
	 * made square in square mode.
	 */
	public void updateTagToolSettings(int width, int height) {
		int w, h;
		if (width != 0 && height != 0) {
			w = mGLView.getWidth();
			// For example, a GL width of 1080 and an image of 3000x4000 give h = 1080 * 4000 /
			// 3000 = 1440.
			h = (mGLView.getWidth() * height) / width;
		} else {
			w = mGLView.getWidth();
			if (mMenuView.isSquareMode()) {
				h = mGLView.getWidth();
			} else {
				h = mGLView.getHeight();
			}
		}

		mTagToolView.setOrientation(mCurrentImageOrientation);
		mTagToolView.setVisibleSize(w, h);
	}

	/**
	 * Answers an image-capture intent and then finishes. With an output URI, the saved photo is
	 * copied there, and paths inside this app's data directory are refused. Without one, a bitmap
	 * decoded at 128 is returned inline under "data". Any failure reports RESULT_CANCELED.
	 */
	private void returnImageIntent(String fname) {
		if (mIntentOutputFile != null) {
			try {
				final File f = new File(mIntentOutputFile.getPath());
				if (isInsideAppData(f)) {
					throw new IOException("Invalid output file");
				}
				// The parent directory is everything before the last separator, so
				// /sdcard/out/a.jpg gives /sdcard/out, which is created if needed.
				final File parentDir = new File(f.getAbsolutePath().substring(
						0, f.getAbsolutePath().lastIndexOf(File.separator)));

				parentDir.mkdirs();
				CamuImageUtils.copyFile(fname, f);
				setResult(Activity.RESULT_OK);
			} catch (Exception ex) {
				setResult(Activity.RESULT_CANCELED);
			}
		} else {
			try {
				Bitmap bmp = CamuImageUtils.decodeFileExact(new File(fname), 128, null);
				setResult(Activity.RESULT_OK,
						new Intent("inline-data").putExtra("data", bmp));
			} catch (IOException e) {
				setResult(Activity.RESULT_CANCELED);
			}
		}
		finish();
	}

	private boolean isInsideAppData(File f) throws IOException {
		final String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
		final String path = f.getCanonicalPath();
		// Canonical paths resolve ".." and symbolic links before comparing. The appended separator
		// keeps a sibling from matching: with base /data/data/app, /data/data/app/f is inside but
		// /data/data/appx/f is not.
		return path.equals(base) || path.startsWith(base + File.separator);
	}

	/**
	 * Unknown ids play nothing.
	 */
	private void playEffect(int id) {
		switch (id) {
		case CamuLib.NOTIFYTICK_BASICTICK:
			CamuSoundManager.playSound(R.raw.beep);
			break;
		case CamuLib.NOTIFYTICK_FOCUSEDTICK:
			CamuSoundManager.playSound(R.raw.focused);
			break;
		case CamuLib.NOTIFYTICK_FOCUSING:
			CamuSoundManager.playSound(R.raw.focusing);
			break;
		default:
			break;
		}
	}

	/**
	 * Loads the pending photo into the engine once a photo is pending and the engine is ready. It
	 * then returns true, even if decoding fails. The engine is deactivated around the load and
	 * reactivated with the current camera choice. mPhotoForEdit is cleared so the photo loads only
	 * once, and decoding is capped at the maximum texture size.
	 */
	private boolean handlePhotoEdit() {
		boolean ret = false;

		if (mPhotoForEdit != null && mNativeReady) {
			CamuLib.setActive2(false, !CamuSettings.getUseFrontCamera());
			ret = true;

			try {
				Bitmap bmp = CamuImageUtils.decodeFileExact(new File(mPhotoForEdit), CamuApp.mMaxTextureSize, null);
				// Overlays on an existing photo are drawn as ROTATION_270, the orientation that
				// changeOrientation treats as 0 degrees.
				mCurrentImageOrientation = Surface.ROTATION_270;
				
				CamuLib.editPhoto2(bmp, mPhotoForEditRotation);
				updateTagToolSettings(bmp.getWidth(), bmp.getHeight());

				if (CamuSettings.getTagStyle() != CamuSettings.TAG_NONE) {
					mTagToolView.show(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			mPhotoForEdit = null;
			CamuLib.setActive2(true, !CamuSettings.getUseFrontCamera());
		}

		return ret;
	}

	/**
	 * Refreshes the lock state, then fades the store note in when a filter becomes locked and out
	 * when it unlocks. The visibility checks keep a repeated call from restarting the animation.
	 */
	private void updateCurrentFilter() {
		updateShutterState(mState);
		mEditView.setFilterLocked(mFilterLocked);

		if (mFilterLocked && mStoreNote.getVisibility() == View.GONE) {
			mStoreNote.clearAnimation();
			final Animation anim = AnimationUtils.loadAnimation(this,
					R.anim.gen_fade_in);
			mStoreNote.setVisibility(View.VISIBLE);
			mStoreNote.startAnimation(anim);
		} else if (!mFilterLocked && mStoreNote.getVisibility() == View.VISIBLE) {
			mStoreNote.clearAnimation();
			final Animation anim = AnimationUtils.loadAnimation(this,
					R.anim.gen_fade_out);
			anim.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					// The note is set to GONE only when the fade-out ends, so it stays visible
					// while fading.
					mStoreNote.setVisibility(View.GONE);
				}
			});

			mStoreNote.startAnimation(anim);
		}
	}
}
