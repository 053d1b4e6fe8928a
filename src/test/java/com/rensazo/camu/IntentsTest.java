package com.rensazo.camu;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Another app asks for a photo (IMAGE_CAPTURE); an existing photo is edited (mode=editPic). */
@RunWith(RobolectricTestRunner.class)
public class IntentsTest {

	@Before
	public void setUp() {
		CamuHost.install();
	}

	private static Activity capture(File output) {
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (output != null) {
			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
		}
		Activity a = CamuHost.start(i);
		assertTrue(a instanceof CamuCameraActivity);
		CamuHost.tap("ca_shutterButton");
		CamuHost.tap("ca_tbp_doneButton");
		return a;
	}

	@Test
	public void imageCaptureWritesThePhotoToTheCallersFile() throws Exception {
		File out = new File(Environment.getExternalStorageDirectory(), "caller/photo.jpg");
		Activity a = CamuHost.start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out)));
		assertFalse(a.findViewById(R.id.ca_photosButton).isShown());
		CamuHost.tap("ca_shutterButton");
		assertFalse(a.findViewById(R.id.ca_tbp_shareButton).isShown());
		CamuHost.tap("ca_tbp_doneButton");

		assertTrue(a.isFinishing());
		assertNull(CamuHost.top());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertArrayEquals(Files.readAllBytes(new File(CamuSettings.getLatestMedia()).toPath()),
				Files.readAllBytes(out.toPath()));
		assertNotNull(BitmapFactory.decodeFile(out.getPath()));
	}

	@Test
	public void imageCaptureWithoutAFileReturnsASmallBitmap() {
		Activity a = capture(null);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Bitmap data = shadowOf(a).getResultIntent().getParcelableExtra("data");
		assertTrue(Math.max(data.getWidth(), data.getHeight()) <= 128);
	}

	/** A caller may not make the app overwrite its own private files. */
	@Test
	public void imageCaptureRefusesAFileInTheAppsDataDir() {
		File out = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir,
				"shared_prefs/../photo.jpg");
		Activity a = capture(out);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertFalse(out.exists());
	}

	/* Editing an existing photo */

	private static List<String> camuPhotos() {
		List<String> files = new ArrayList<String>();
		Cursor c = CamuHost.top().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Images.Media.DATA},
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?", new String[] {"Camu"}, null);
		while (c.moveToNext()) {
			files.add(c.getString(0));
		}
		c.close();
		return files;
	}

	private static View firstThumb(View v) {
		if (v instanceof CamuRollThumb && v.isShown() && ((CamuRollThumb) v).getDrawable() != null) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = firstThumb(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A finger tap at (x, y) in the view. */
	private static void touch(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		CamuHost.follow();
	}

	/** Takes one photo, opens it in the viewer from the photos screen and taps Edit there. */
	private static String editFromViewer() {
		CamuHost.start();
		CamuHost.tap("ca_shutterButton");
		CamuHost.tap("ca_tbp_doneButton");
		String original = CamuSettings.getLatestMedia();
		CamuHost.tap("ca_photosButton");
		View thumb = firstThumb(CamuHost.top().getWindow().getDecorView());
		touch(thumb, thumb.getWidth() / 4, thumb.getHeight() * 3 / 4);
		assertTrue(CamuHost.top() instanceof CamuMediaViewerActivity);
		CamuHost.tap("bp_text_left");
		assertTrue(CamuHost.top() instanceof CamuCameraActivity);
		assertEquals(CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO, ShadowCamuLib.getUiState());
		return original;
	}

	@Test
	public void editFromTheViewerSavesACopyAndReturnsToTheViewer() throws Exception {
		String original = editFromViewer();
		Bitmap shown = BitmapFactory.decodeFile(original);
		assertEquals(shown.getWidth(), ShadowCamuLib.getPhoto().getWidth());
		assertEquals(shown.getHeight(), ShadowCamuLib.getPhoto().getHeight());
		byte[] before = Files.readAllBytes(new File(original).toPath());

		CamuHost.tap("ca_tbp_doneButton");
		assertTrue(CamuHost.top() instanceof CamuMediaViewerActivity);
		List<String> photos = camuPhotos();
		assertEquals(2, photos.size());
		assertTrue(photos.contains(original));
		assertArrayEquals(before, Files.readAllBytes(new File(original).toPath()));
		photos.remove(original);
		assertNotNull(BitmapFactory.decodeFile(photos.get(0)));
	}

	@Test
	public void backWhileEditingAsksThenDiscards() {
		editFromViewer();
		CamuHost.back();
		assertTrue(CamuHost.top() instanceof CamuCameraActivity);
		CamuHost.tap("android:button1");
		assertTrue(CamuHost.top() instanceof CamuMediaViewerActivity);
		assertEquals(1, camuPhotos().size());
	}

	@Test
	public void editFromThePhotosScreenReturnsThere() {
		CamuHost.start();
		CamuHost.tap("ca_shutterButton");
		CamuHost.tap("ca_tbp_doneButton");
		CamuHost.tap("ca_photosButton");
		View thumb = firstThumb(CamuHost.top().getWindow().getDecorView());
		// the check mark in the thumbnail's top right corner selects it
		touch(thumb, thumb.getWidth() - 2, 2);
		CamuHost.tap("bp_text_left");
		assertEquals(CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO, ShadowCamuLib.getUiState());
		CamuHost.tap("ca_tbp_doneButton");
		assertTrue(CamuHost.top() instanceof CamuPhotoChatsActivity);
		assertEquals(2, camuPhotos().size());
	}

	/** The orientation given with the file turns the photo before editing. */
	@Test
	public void editTurnsThePhotoByItsOrientation() {
		CamuHost.start();
		CamuHost.tap("ca_shutterButton");
		CamuHost.tap("ca_tbp_doneButton");
		String file = CamuSettings.getLatestMedia();
		CamuHost.tap("ca_photosButton");
		CamuHost.top().startActivity(new Intent(CamuHost.top(), CamuCameraActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
				.putExtra("mode", "editPic").putExtra("returnTo", 1)
				.putExtra("filename", file).putExtra("orientation", 90));
		CamuHost.follow();
		Bitmap shot = BitmapFactory.decodeFile(file);
		assertTrue(shot.getWidth() != shot.getHeight());
		assertEquals(CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO, ShadowCamuLib.getUiState());
		assertEquals(shot.getHeight(), ShadowCamuLib.getPhoto().getWidth());
		assertEquals(shot.getWidth(), ShadowCamuLib.getPhoto().getHeight());
	}
}
