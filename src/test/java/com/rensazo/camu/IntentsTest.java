/*
 * Runs the camera as another app calls it and the edit path from the photos screen. capture()
 * sends ACTION_IMAGE_CAPTURE with an optional EXTRA_OUTPUT file URI, then taps shutter and Done;
 * the tests check that the camera finishes, its result code, and either the caller's file or the
 * small bitmap in the result. The editing tests reuse PhotosTest's helpers to store a photo, open
 * the roll and select it, then check that the engine is in EDITINGEXISTINGPHOTO.
 */
package com.rensazo.camu;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static com.rensazo.camu.PhotosTest.count;
import static com.rensazo.camu.PhotosTest.openPhotos;
import static com.rensazo.camu.PhotosTest.photo;
import static com.rensazo.camu.PhotosTest.thumbs;
import static com.rensazo.camu.PhotosTest.touch;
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
		// Installed anew for each test, before any start.
		CamuHost.install();
	}

	private static Activity capture(File output) {
		// With output null no EXTRA_OUTPUT is set, and the photo is expected back inside the
		// result intent.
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
		// The caller's folder under external storage need not exist beforehand.
		File out = new File(Environment.getExternalStorageDirectory(), "caller/photo.jpg");
		Activity a = CamuHost.start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out)));
		// In capture mode the photos button is hidden, and on the edit screen so is share.
		assertFalse(a.findViewById(R.id.ca_photosButton).isShown());
		CamuHost.tap("ca_shutterButton");
		assertFalse(a.findViewById(R.id.ca_tbp_shareButton).isShown());
		CamuHost.tap("ca_tbp_doneButton");

		assertTrue(a.isFinishing());
		// No screen of the app is left once the result is sent.
		assertNull(CamuHost.top());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The caller's file must be a byte-for-byte copy of the file CamuSettings records as
		// latest media.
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
		// The bitmap under "data" has a longest side of at most 128 pixels.
		assertTrue(Math.max(data.getWidth(), data.getHeight()) <= 128);
	}

	/** A caller may not make the app overwrite its own private files. */
	@Test
	public void imageCaptureRefusesAFileInTheAppsDataDir() {
		// Once ".." is resolved the path is dataDir/photo.jpg, while its raw text runs through
		// shared_prefs.
		File out = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir,
				"shared_prefs/../photo.jpg");
		Activity a = capture(out);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		// Refused means cancelled, and the file is never written.
		assertFalse(out.exists());
	}

	/* Editing an existing photo */

	@Test
	public void backWhileEditingAsksThenDiscards() {
		photo(Color.RED, 100);
		// A tap in the cell's middle, not on its check mark; back and discard then lead to
		// CamuMediaViewerActivity.
		touch(thumbs(openPhotos()).get(0), false);
		CamuHost.tap("bp_text_left");
		assertEquals(CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO, ShadowCamuLib.getUiState());
		// Back first keeps the camera on top with the discard dialog, and button1 confirms it.
		CamuHost.back();
		assertTrue(CamuHost.top() instanceof CamuCameraActivity);
		CamuHost.tap("android:button1");
		assertTrue(CamuHost.top() instanceof CamuMediaViewerActivity);
		// Discarding the edit adds no photo to the store.
		assertEquals(1, count());
	}

	/** The photo's orientation in the MediaStore turns it before editing. */
	@Test
	public void editTurnsThePhotoByItsOrientation() {
		String file = photo(Color.RED, 100);
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.ORIENTATION, 90);
		// Sets ORIENTATION 90 on the one row whose _data is this file.
		RuntimeEnvironment.getApplication().getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v,
				"_data = ?", new String[] { file });
		touch(thumbs(openPhotos()).get(0), true);
		CamuHost.tap("bp_text_left");
		// the 40x30 photo, turned a quarter
		assertEquals(CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO, ShadowCamuLib.getUiState());
		// The 40x30 photo turned by 90 degrees is 30 wide and 40 high.
		assertEquals(30, ShadowCamuLib.getPhoto().getWidth());
		assertEquals(40, ShadowCamuLib.getPhoto().getHeight());
	}
}
