/*
 * Drives the camera screen end to end under Robolectric: setUp paints a grey scene with a black
 * bar into a cache PNG, publishes its path as the camu.scene system property and then calls
 * CamuHost.install, and each test starts the app and taps buttons by id name. Results are read
 * from the engine's UI state through ShadowCamuLib, from the JPEGs in the Camu folder, and from
 * the MediaStore rows of bucket "Camu". Static helpers reach shared state by reflection: the
 * tooltip singleton, the sound manager's SoundPool and the activity's static camera wrapper.
 * tapAt, which PhotosTest also calls, sends a touch down/up pair and then calls CamuHost.follow.
 */
package com.rensazo.camu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen's jobs, run as the README starts the app: start, take a photo in each
 * capture mode, share, discard, the timer, tooltips, focus sounds and turning the device; then
 * the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	/* The upright photo the camera delivers: its picture size (1280x960) turned to portrait */
	static final int PHOTO_W = 960;
	/**
	 * Photo tests compare decoded sizes with these exact values, so any change of picture size or
	 * orientation fails them.
	 */
	static final int PHOTO_H = 1280;

	/** What the camera sees: mid grey with a black bar near the left edge (x 6-12 %). */
	static void setScene() throws IOException {
		// 300x400 has the same 3:4 shape as the 960x1280 photo, so the scene's fractions carry
		// over to the photo.
		Bitmap scene = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		scene.eraseColor(Color.rgb(128, 128, 128));
		for (int y = 0; y < 400; y++) {
			// Columns 18 to 35 of 300 are 6 % to 12 % of the width; the photo check at 9 % of 960
			// (x 86) maps back to about x 27 here, inside the bar.
			for (int x = 18; x < 36; x++) {
				scene.setPixel(x, y, Color.BLACK);
			}
		}
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scene.png");
		FileOutputStream out = new FileOutputStream(f);
		// PNG is lossless and ignores the quality argument, so the grey stays exactly 128 and the
		// bar pure black.
		scene.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// tearDown clears this property again after each test.
		System.setProperty("camu.scene", f.getPath());
	}

	/** The JPEGs under DCIM/Camu, oldest first. */
	static List<File> savedPhotos() {
		// listFiles gives null when the folder does not exist yet, which the null check turns into
		// an empty list.
		File[] files = new File(CamuMediaStore.getCamuPath()).listFiles();
		List<File> list = new ArrayList<File>();
		if (files != null) {
			// File's natural order compares path names; tests then read get(0), get(1) and get(2)
			// as the first, second and third saved photo.
			Arrays.sort(files);
			for (File f : files) {
				// Only .jpg names count, so any other file in the folder is ignored.
				if (f.getName().endsWith(".jpg")) {
					list.add(f);
				}
			}
		}
		return list;
	}

	/** The one JPEG saved so far. */
	static Bitmap onlyPhoto() throws IOException {
		List<File> saved = savedPhotos();
		// Fails the test on zero or on more than one saved photo, not only when the count differs
		// by one.
		assertEquals(1, saved.size());
		return decode(saved.get(0));
	}

	static Bitmap decode(File f) throws IOException {
		byte[] data = Files.readAllBytes(f.toPath());
		// BitmapFactory returns null for bytes it cannot decode, so a broken file surfaces as a
		// NullPointerException in the caller's assertions.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	static CamuCameraActivity camera() {
		// Throws ClassCastException if another screen is on top, which makes a wrong navigation
		// fail loudly.
		return (CamuCameraActivity) CamuHost.top();
	}

	static int engineState() {
		return ShadowCamuLib.getUiState();
	}

	/** Image rows of bucket "Camu" in the MediaStore, as their file paths. */
	static List<String> storeRows() {
		// Projects only the DATA column, so each row comes back as the stored file path; rows of
		// other buckets are filtered out by the selection.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media.DATA },
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?", new String[] { "Camu" }, null);
		List<String> rows = new ArrayList<String>();
		// A fresh cursor sits before the first row, so moveToNext both advances and ends the loop
		// on an empty result.
		while (c.moveToNext()) {
			rows.add(c.getString(0));
		}
		c.close();
		return rows;
	}

	/** The text of the tooltip shown now, or null. */
	static String tooltip() {
		// Reads the private static mInstance by reflection; it is null until a tooltip has been
		// created.
		CameraTooltipPopup tip = ReflectionHelpers.getStaticField(CameraTooltipPopup.class, "mInstance");
		// A tooltip that was created but dismissed counts as none.
		if (tip == null || !tip.isShowing()) {
			return null;
		}
		return ((TextView) tip.getContentView().findViewById(R.id.tip_text1)).getText().toString();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static ShadowSoundPool sounds() {
		// The shadow records every play per sound resource id, which is how the beep and focus
		// sounds are counted below.
		return shadowOf((SoundPool) ReflectionHelpers.getStaticField(CamuSoundManager.class, "mSoundPool"));
	}

	@Before
	public void setUp() throws IOException {
		// The scene file must exist before the host is installed and the camera started.
		setScene();
		CamuHost.install();
	}

	@After
	public void tearDown() {
		System.clearProperty("camu.scene");
	}

	@Test
	public void startShowsTheLiveCamera() {
		CamuHost.start();
		assertTrue(CamuHost.top() instanceof CamuCameraActivity);
		assertEquals(CamuLib.CAMERAUIMODE_NORMAL, engineState());
		assertTrue(CamuCameraActivity.mCamera.mRunning);
		// The preview state is asked of the platform Camera held in the wrapper's private mCamera
		// field, not of the wrapper itself.
		assertTrue(shadowOf(ReflectionHelpers.<Camera>getField(CamuCameraActivity.mCamera, "mCamera")).isPreviewing());
		View shutter = camera().findViewById(R.id.ca_shutterButton);
		// isShown also needs every ancestor visible, so this checks the whole control bar, not
		// just the button.
		assertTrue(shutter.isShown() && shutter.isEnabled());
		assertTrue(camera().findViewById(R.id.ca_menuButton).isShown());
		assertTrue(camera().findViewById(R.id.ca_modeButton).isShown());
	}

	@Test
	public void leavingTheCameraEndsTheStartScreenThatResumesAfterTheResult() {
		// As Android before 10 hands a result over: the start screen finishes in onActivityResult
		// and is resumed after it all the same.
		ActivityController<CamuStartupActivity> c = Robolectric.buildActivity(CamuStartupActivity.class).setup();
		// Running the main looper lets the start screen's posted work start the camera, which the
		// shadow then records.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity start = shadowOf(c.get());
		// getNextStartedActivity removes the intent it returns, so the null check below proves no
		// second start happened.
		assertEquals(CamuCameraActivity.class.getName(), start.getNextStartedActivity().getComponent().getClassName());
		// The start screen is stopped before the result arrives and restarted after it, the order
		// in which the platform delivers it.
		c.pause().stop();
		start.internalCallDispatchActivityResult(null, 333, Activity.RESULT_CANCELED, null);
		c.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// Finishing without starting the camera again is the required outcome of a result from the
		// camera.
		assertTrue(c.get().isFinishing());
		assertNull(start.getNextStartedActivity());
	}

	@Test
	public void photoIsSavedAfterDone() throws IOException {
		CamuHost.start();
		// The shutter leads straight to the edit-and-share state; nothing is written until Done,
		// as the empty list shows.
		CamuHost.tap("ca_shutterButton");
		assertEquals(CamuLib.CAMERAUIMODE_POSTEDITANDSHARE, engineState());
		assertTrue(camera().findViewById(R.id.ca_tbp_doneButton).isShown());
		assertTrue(savedPhotos().isEmpty());

		CamuHost.tap("ca_tbp_doneButton");
		Bitmap photo = onlyPhoto();
		assertEquals(PHOTO_W, photo.getWidth());
		assertEquals(PHOTO_H, photo.getHeight());
		// the scene, upright: grey, with its black bar on the left
		assertEquals(128, Color.red(photo.getPixel(PHOTO_W / 2, PHOTO_H / 2)), 8);
		// PHOTO_W * 9 / 100 is 86, the middle of the bar's 6 % to 12 % band, so a mirrored or
		// unrotated photo would read grey here.
		assertTrue(Color.red(photo.getPixel(PHOTO_W * 9 / 100, PHOTO_H / 2)) < 30);
		String path = savedPhotos().get(0).getPath();
		// Exactly one store row, and it must name the same file that was written.
		assertEquals(Arrays.asList(path), storeRows());
		assertEquals(CamuLib.CAMERAUIMODE_NORMAL, engineState());
		assertTrue(camera().findViewById(R.id.ca_shutterButton).isShown());
		// the photos button shows the photo (opaque grey), not the empty half-transparent square
		Bitmap thumb = ((BitmapDrawable) ((ImageView) camera().findViewById(R.id.ca_photosButton)).getDrawable()).getBitmap();
		int centre = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2);
		assertEquals(255, Color.alpha(centre));
		assertEquals(128, Color.red(centre), 10);
	}

	@Test
	public void snapModeSavesAtOnce() throws IOException {
		CamuHost.start();
		CamuHost.tap("ca_modeButton");
		CamuHost.tap("cmm_snapBtn");
		assertEquals(string(R.string.tip_snapshot_activated), tooltip());
		// Choosing a mode closes the mode view before the shutter is used.
		assertFalse(camera().findViewById(R.id.cam_mode_view).isShown());

		CamuHost.tap("ca_shutterButton");
		// No Done tap here: snap mode writes the photo during the shutter tap itself.
		assertEquals(PHOTO_W, onlyPhoto().getWidth());
		assertEquals(1, storeRows().size());
		assertEquals(CamuLib.CAMERAUIMODE_NORMAL, engineState());
		assertTrue(camera().findViewById(R.id.ca_shutterButton).isShown());

		// the tooltip goes away by itself, also when snap mode is chosen again
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		assertNull(tooltip());
		// Going to photo mode and back to snap must show the tooltip anew and dismiss it again
		// after the delay.
		CamuHost.tap("ca_modeButton");
		CamuHost.tap("cmm_photoBtn");
		CamuHost.tap("ca_modeButton");
		CamuHost.tap("cmm_snapBtn");
		assertEquals(string(R.string.tip_snapshot_activated), tooltip());
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		assertNull(tooltip());
	}

	@Test
	public void squareCollageAndSplitGiveSquarePhotos() throws IOException {
		CamuHost.start();
		CamuHost.tap("ca_menuButton");
		CamuHost.tap("cm_square");
		CamuHost.tap("ca_shutterButton");
		CamuHost.tap("ca_tbp_doneButton");
		Bitmap square = decode(savedPhotos().get(0));
		// The square crop keeps the photo's 960 width and cuts the height to match.
		assertEquals(PHOTO_W, square.getWidth());
		assertEquals(PHOTO_W, square.getHeight());

		CamuHost.tap("ca_menuButton");
		CamuHost.tap("cm_collage_2");
		CamuHost.tap("ca_shutterButton");
		// the first shot waits for the second
		assertEquals(CamuLib.CAMERAUIMODE_NORMAL, engineState());
		CamuHost.tap("ca_shutterButton");
		assertEquals(CamuLib.CAMERAUIMODE_POSTEDITANDSHARE, engineState());
		CamuHost.tap("ca_tbp_doneButton");
		// Index 1 is the second saved file in name order, after the square photo.
		Bitmap collage = decode(savedPhotos().get(1));
		assertEquals(PHOTO_W, collage.getWidth());
		assertEquals(PHOTO_W, collage.getHeight());

		CamuHost.tap("ca_menuButton");
		CamuHost.tap("cm_split");
		// The split tooltip appears as soon as the mode is chosen, before any shot.
		assertEquals(string(R.string.tip_startingsplit), tooltip());
		CamuHost.tap("ca_shutterButton");
		CamuHost.tap("ca_shutterButton");
		CamuHost.tap("ca_tbp_doneButton");
		Bitmap split = decode(savedPhotos().get(2));
		assertEquals(PHOTO_W, split.getWidth());
		assertEquals(PHOTO_W, split.getHeight());
		// One MediaStore row per saved photo, three modes in all.
		assertEquals(3, storeRows().size());
	}

	@Test
	public void flashAndSwitchCameraDoWhatTheySay() {
		CamuHost.start();
		CamuHost.tap("ca_menuButton");
		CamuHost.tap("cm_flash");
		assertTrue(CamuCameraActivity.mCamera.isFlashOn());
		assertTrue(camera().findViewById(R.id.cm_flash).isSelected());
		// The flash choice is kept in CamuSettings as well as in the camera and the menu's
		// selected state.
		assertTrue(CamuSettings.getUseFlash());

		// The back camera is the one opened at start.
		assertEquals(ShadowCameraDevice.BACK_CAMERA_ID, ShadowCamera.getLastOpenedCameraId());
		CamuHost.tap("ca_switchCamButton");
		assertTrue(CamuSettings.getUseFrontCamera());
		CamuHost.tap("ca_shutterButton");
		// Checked after the shutter tap, so it covers the camera that actually took the picture.
		assertEquals(ShadowCameraDevice.FRONT_CAMERA_ID, ShadowCamera.getLastOpenedCameraId());
		assertEquals(CamuLib.CAMERAUIMODE_POSTEDITANDSHARE, engineState());
		// The front camera's photo has the same upright width as the back camera's.
		assertEquals(PHOTO_W, ShadowCamuLib.getPhoto().getWidth());
	}

	/** Also issue 10 mend 4: the wheel starts on the count the timer uses. */
	@Test
	public void timerBeepsEachSecondThenShootsAtTheShownCount() throws IOException {
		CamuHost.start();
		CamuHost.tap("ca_menuButton");
		CamuHost.tap("cm_auto");
		assertTrue(camera().findViewById(R.id.ca_autoshootView).isShown());
		// the wheel shows its current item in the middle; its items are the numbers 1..3
		int shown = ReflectionHelpers.<Integer>getField(camera().findViewById(R.id.asv_numberWheel), "mCurrentItem") + 1;

		CamuHost.tap("ca_shutterButton");
		assertEquals(string(R.string.tip_autoshot_activated), tooltip());
		assertFalse(camera().findViewById(R.id.ca_autoshootView).isShown());
		// Trace for shown = 3: one beep is heard at once, two after 1 s, three after 2 s, and the
		// shot comes after 3 s; until then the state stays normal.
		for (int s = 1; s <= shown; s++) {
			assertEquals(s, sounds().getResourcePlaybacks(R.raw.beep).size());
			assertEquals(CamuLib.CAMERAUIMODE_NORMAL, engineState());
			CamuHost.waitFor(1000);
		}
		assertEquals(CamuLib.CAMERAUIMODE_POSTEDITANDSHARE, engineState());
		// Taking the picture plays no extra beep.
		assertEquals(shown, sounds().getResourcePlaybacks(R.raw.beep).size());
	}

	@Test
	public void shareSavesStartsTheChooserAndALaterDiscardKeepsTheSharedPhoto() {
		CamuHost.start();
		CamuHost.tap("ca_shutterButton");
		CamuHost.tap("ca_tbp_shareButton");

		assertEquals(1, savedPhotos().size());
		assertEquals(1, storeRows().size());
		// CamuHost.EXTERNAL collects intents sent out of the app; only the chooser is expected.
		assertEquals(1, CamuHost.EXTERNAL.size());
		Intent chooser = CamuHost.EXTERNAL.get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		// The stream is a file URI of the JPEG that sharing saved, so the share happens after the
		// save.
		assertEquals(Uri.fromFile(savedPhotos().get(0)), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// back from the chooser: the camera runs again
		assertTrue(CamuCameraActivity.mCamera.mRunning);
		assertTrue(camera().findViewById(R.id.ca_shutterButton).isShown());
		CamuHost.tap("ca_shutterButton");
		assertEquals(CamuLib.CAMERAUIMODE_POSTEDITANDSHARE, engineState());

		// issue 10 mend 2: discarding the new photo keeps the shared one
		File shared = savedPhotos().get(0);
		// Back on the new photo's edit screen opens the discard dialog, whose positive button
		// (android:button1) confirms.
		CamuHost.back();
		CamuHost.tap("android:button1");
		assertTrue(shared.exists());
		// Discarding affects only the unsaved photo; the shared file and its single row remain.
		assertEquals(Arrays.asList(shared.getPath()), storeRows());
	}

	@Test
	public void backOnTheEditScreenAsksAndYesDiscards() {
		CamuHost.start();
		CamuHost.tap("ca_shutterButton");
		CamuHost.back();
		// The latest dialog the shadow knows of must be the discard question and on screen.
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		// The negative button (android:button2) keeps the edit screen and its photo.
		CamuHost.tap("android:button2");
		assertEquals(CamuLib.CAMERAUIMODE_POSTEDITANDSHARE, engineState());
		assertTrue(camera().findViewById(R.id.ca_tbp_doneButton).isShown());

		CamuHost.back();
		CamuHost.tap("android:button1");
		assertEquals(CamuLib.CAMERAUIMODE_NORMAL, engineState());
		assertTrue(camera().findViewById(R.id.ca_shutterButton).isShown());
		// A discarded photo leaves neither a file nor a MediaStore row.
		assertTrue(savedPhotos().isEmpty());
		assertTrue(storeRows().isEmpty());
	}

	/** A tap on the preview focuses and meters there, with sounds while sound effects are on. */
	@Test
	public void tapOnThePreviewFocusesThereWithSounds() {
		CamuHost.start();
		View gl = camera().findViewById(R.id.ca_glSurfaceView);
		tapAt(gl, gl.getWidth() / 4f, gl.getHeight() / 2f);
		assertEquals(1, sounds().getResourcePlaybacks(R.raw.focusing).size());
		assertEquals(1, sounds().getResourcePlaybacks(R.raw.focused).size());
		// The areas are read back from the platform Camera inside the wrapper's private mCamera
		// field.
		Camera.Parameters p = ReflectionHelpers.<Camera>getField(CamuCameraActivity.mCamera, "mCamera").getParameters();
		// centre (0.25, 0.5) in the camera's -1000..1000 area space, a box of 0.2
		assertEquals(new Rect(-700, -200, -300, 200), p.getFocusAreas().get(0).rect);
		assertEquals(new Rect(-700, -200, -300, 200), p.getMeteringAreas().get(0).rect);

		// With sound effects off, the focusing count stays at 1 while the focus area still moves.
		CamuSettings.setSoundEffectsEnabled(false);
		tapAt(gl, gl.getWidth() / 2f, gl.getHeight() / 2f);
		assertEquals(1, sounds().getResourcePlaybacks(R.raw.focusing).size());
		// The centre tap maps to (0, 0), so the box is ±200 on both axes.
		assertEquals(new Rect(-200, -200, 200, 200),
				ReflectionHelpers.<Camera>getField(CamuCameraActivity.mCamera, "mCamera").getParameters().getFocusAreas().get(0).rect);
	}

	/** A finger tap at (x, y) in the view; also the other test classes' tap. */
	static void tapAt(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down and up share one down time; the up event is stamped 50 ms later.
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		// Dispatching to the view directly means x and y are in the view's own coordinates, not
		// the screen's.
		v.dispatchTouchEvent(down);
		v.dispatchTouchEvent(up);
		CamuHost.follow();
	}

	@Test
	public void buttonsTurnWhenTheDeviceTurns() {
		CamuHost.start();
		View edit = camera().findViewById(R.id.ctb_zoomBtn);
		// The button named edit here is ctb_zoomBtn; it starts unrotated.
		assertEquals(0f, edit.getRotation(), 0f);
		// The shutter is drawn to a bitmap so its look after turning can be compared pixel by
		// pixel.
		Bitmap before = draw(camera().findViewById(R.id.ca_shutterButton));

		// turned a quarter onto its side
		turn(-9.81f, 0f);
		assertEquals(Surface.ROTATION_90, CamuSettings.getLatestOrientation());
		assertEquals(-90f, edit.getRotation(), 0f);
		assertFalse(before.sameAs(draw(camera().findViewById(R.id.ca_shutterButton))));

		// upright again
		turn(0f, 9.81f);
		assertEquals(0f, edit.getRotation(), 0f);
		assertTrue(before.sameAs(draw(camera().findViewById(R.id.ca_shutterButton))));
	}

	static void turn(float x, float y) {
		SensorManager sm = (SensorManager) camera().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The shadow hands the event only to listeners the activity registered, so an unregistered
		// screen would not turn.
		shadowOf(sm).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { x, y, 0f }).build());
		CamuHost.follow();
	}

	static Bitmap draw(View v) {
		// The view must already be laid out: createBitmap throws on a zero width or height.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/* Rules the jobs rest on */

	/** Message 14 while the camera is still taking the last picture: that shutter press is dropped. */
	@Test
	public void shutterWhileTakingAPictureIsDropped() throws IOException {
		CamuHost.start();
		View shutter = camera().findViewById(R.id.ca_shutterButton);
		// Two clicks with no follow between them, so the second arrives while the first picture is
		// still being taken.
		shutter.performClick();
		shutter.performClick();
		CamuHost.follow();
		assertEquals(CamuLib.CAMERAUIMODE_POSTEDITANDSHARE, engineState());
		CamuHost.tap("ca_tbp_doneButton");
		// onlyPhoto also asserts that exactly one file was saved.
		assertEquals(PHOTO_W, onlyPhoto().getWidth());
	}

	/** Message 14 without a running camera: the engine is told no photo comes; nothing saved. */
	@Test
	public void shutterWithoutACameraLeavesTheCameraScreen() {
		// With no camera info in the shadow, no camera opens, which mRunning then confirms.
		ShadowCamera.clearCameraInfo();
		CamuHost.start();
		assertFalse(CamuCameraActivity.mCamera.mRunning);
		CamuHost.tap("ca_shutterButton");
		assertEquals(CamuLib.CAMERAUIMODE_NORMAL, engineState());
		assertNull(ShadowCamuLib.getPhoto());
		assertTrue(savedPhotos().isEmpty());
	}

	/** recalcLayout: the camera view is 4:3 above the toolbar when that leaves room for it. */
	@Test
	@Config(qualifiers = "w320dp-h640dp")
	public void tallScreenKeepsTheCameraViewAboveTheToolbar() {
		CamuHost.start();
		View gl = camera().findViewById(R.id.ca_glSurfaceView);
		// width * 4 / 3 truncates, so the layout's height must round down the same way to match.
		assertEquals(gl.getWidth() * 4 / 3, gl.getHeight());
	}

	/** recalcLayout: too little room under a 4:3 view, so the camera view spans the screen. */
	@Test
	public void shortScreenLetsTheCameraViewSpanTheScreen() {
		CamuHost.start();
		View gl = camera().findViewById(R.id.ca_glSurfaceView);
		// With the default qualifiers the camera view is as tall as the whole window.
		assertEquals(camera().getWindow().getDecorView().getHeight(), gl.getHeight());
	}
}
