package com.rensazo.camu;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.List;

import static com.rensazo.camu.CameraTest.PHOTO_H;
import static com.rensazo.camu.CameraTest.PHOTO_W;
import static com.rensazo.camu.CameraTest.camera;
import static com.rensazo.camu.CameraTest.decode;
import static com.rensazo.camu.CameraTest.onlyPhoto;
import static com.rensazo.camu.CameraTest.savedPhotos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The edit screen after a shot: crop, text, tag, filter and super focus, each seen in the saved
 * JPEG. The scene is CameraTest's: mid grey with a black bar near the left edge.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraEditTest {

	@Before
	public void setUp() throws IOException {
		CameraTest.setScene();
		CamuHost.install();
		CamuHost.start();
		CamuHost.tap("ca_shutterButton");
	}

	@After
	public void tearDown() {
		System.clearProperty("camu.scene");
	}

	/**
	 * Taps the crop choice at that place (0 original, 1 fit, 2 fill), answers with that button
	 * and saves; returns the saved photo.
	 */
	private static Bitmap cropAndSave(int position, String answer) throws IOException {
		CamuHost.tap("ctb_zoomBtn");
		View item = ((HorizontalListView) camera().findViewById(R.id.ctz_listView)).getChildAt(position);
		CameraTest.tapAt((View) item.getParent(), item.getLeft() + item.getWidth() / 2f, item.getHeight() / 2f);
		CamuHost.tap(answer);
		CamuHost.tap("ca_tbp_doneButton");
		List<File> saved = savedPhotos();
		return decode(saved.get(saved.size() - 1));
	}

	@Test
	public void cropFillAndFitWhenAcceptedNotWhenCancelled() throws IOException {
		Bitmap cancelled = cropAndSave(1, "ca_tbp_no");
		assertEquals(PHOTO_W, cancelled.getWidth());
		assertEquals(PHOTO_H, cancelled.getHeight());

		CamuHost.tap("ca_shutterButton");
		Bitmap fill = cropAndSave(2, "ca_tbp_yes");
		assertEquals(PHOTO_W, fill.getWidth());
		assertEquals(PHOTO_W, fill.getHeight());

		CamuHost.tap("ca_shutterButton");
		Bitmap fit = cropAndSave(1, "ca_tbp_yes");
		assertEquals(PHOTO_H, fit.getWidth());
		assertEquals(PHOTO_H, fit.getHeight());
		// the whole photo between black bars at the sides
		assertTrue(Color.red(fit.getPixel(20, PHOTO_H / 2)) < 20);
		assertEquals(128, Color.red(fit.getPixel(PHOTO_H / 2, PHOTO_H / 2)), 8);
	}

	@Test
	public void textToolBurnsTheTextInItsStyleAndColour() throws IOException {
		CamuHost.tap("ctb_textBtn");
		EditText input = (EditText) camera().findViewById(R.id.tt_input);
		assertTrue(input.isShown());
		CamuHost.tap("tt_sloganButton");
		assertFalse(input.getText().toString().isEmpty());
		input.setText("HELLO");
		CamuHost.tap("tt_styleButton");
		assertEquals("2/4", ((TextView) camera().findViewById(R.id.tt_styleText)).getText().toString());
		// colour 3 of 4: white text on a black box
		CamuHost.tap("tt_colorButton");
		CamuHost.tap("tt_colorButton");
		assertEquals("3/4", ((TextView) camera().findViewById(R.id.tt_colorText)).getText().toString());
		// the text slides into place on screen
		CamuHost.waitFor(1000);
		CamuHost.tap("ca_tbp_doneButton");

		Bitmap photo = onlyPhoto();
		// white text in the middle, upright (wider than high), on black; the rest is the scene
		Rect text = bounds(photo, new Rect(0, 0, PHOTO_W, PHOTO_H));
		assertTrue(text.width() > 2 * text.height());
		assertEquals(PHOTO_W / 2, text.centerX(), PHOTO_W / 20);
		assertEquals(PHOTO_H / 2, text.centerY(), PHOTO_H / 20);
		assertTrue(Color.red(photo.getPixel(text.centerX(), text.top - 2)) < 30);
		assertEquals(128, Color.red(photo.getPixel(PHOTO_W / 2, PHOTO_H / 4)), 8);
	}

	@Test
	public void textTakesTouchesAfterItIsBurnedAndHidesRightAfterAnEdit() {
		CamuHost.tap("ctb_textBtn");
		EditText input = (EditText) camera().findViewById(R.id.tt_input);
		input.setText("HELLO");
		// Done on the keyboard closes the text bar; the text stays on screen
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		CamuHost.waitFor(1000);
		View bar = camera().findViewById(R.id.tt_barRoot);
		assertEquals(View.GONE, bar.getVisibility());

		// the engine asks for the overlay, then a tap on the text opens the bar again
		camera().processOverlayImage(0, 0);
		View text = camera().findViewById(R.id.ca_textToolView);
		CameraTest.tapAt(text, text.getWidth() / 2f, text.getHeight() / 2f);
		CamuHost.waitFor(400);
		assertEquals(View.VISIBLE, bar.getVisibility());

		// the text button right after an edit takes the text away
		input.setText("HELLO!");
		CamuHost.tap("ctb_textBtn");
		CamuHost.waitFor(100);
		assertEquals(View.GONE, text.getVisibility());
	}

	@Test
	public void timeTagIsBurnedIntoTheCorner() throws IOException {
		CamuHost.tap("ctb_tagBtn");
		((View) camera().findViewById(R.id.tag_time).getParent()).performClick();
		CamuHost.follow();
		CamuHost.tap("ca_tbp_yes");
		assertEquals(CamuSettings.TAG_TIME, CamuSettings.getTagStyle());
		CamuHost.tap("ca_tbp_doneButton");

		Bitmap photo = onlyPhoto();
		Rect tag = bounds(photo, new Rect(0, 0, PHOTO_W, PHOTO_H));
		assertTrue(tag.left > PHOTO_W / 2);
		assertTrue(tag.top > PHOTO_H * 3 / 4);
		assertTrue(tag.width() > tag.height());
	}

	@Test
	public void nextFilterTintsThePhoto() throws IOException {
		CamuHost.tap("cam_nextButton");
		assertEquals("SEPIA", ShadowCamuLib.getCurrentFilterName());
		CamuHost.tap("ca_tbp_doneButton");
		int p = onlyPhoto().getPixel(PHOTO_W / 2, PHOTO_H / 2);
		assertTrue(Color.red(p) - Color.blue(p) > 15);
	}

	@Test
	public void superFocusBlursAwayFromTheCentre() throws IOException {
		CamuHost.tap("ctb_focusBtn");
		assertTrue(ShadowCamuLib.isSuperFocusOn());
		assertTrue(camera().findViewById(R.id.ctb_focusBtn).isSelected());
		CamuHost.tap("ca_tbp_doneButton");
		Bitmap photo = onlyPhoto();
		// the black bar (x 6-12 %) has soft edges; the middle is the scene's grey
		int edge = PHOTO_W * 12 / 100 + 6;
		assertTrue(Color.red(photo.getPixel(edge, PHOTO_H / 2)) < 110);
		assertEquals(128, Color.red(photo.getPixel(PHOTO_W / 2, PHOTO_H / 2)), 8);
	}

	/** The box around the near-white pixels within r. */
	private static Rect bounds(Bitmap b, Rect r) {
		Rect found = new Rect(r.right, r.bottom, r.left, r.top);
		for (int y = r.top; y < r.bottom; y++) {
			for (int x = r.left; x < r.right; x++) {
				int p = b.getPixel(x, y);
				if (Color.red(p) > 230 && Color.green(p) > 230 && Color.blue(p) > 230) {
					found.set(Math.min(found.left, x), Math.min(found.top, y), Math.max(found.right, x + 1),
							Math.max(found.bottom, y + 1));
				}
			}
		}
		assertFalse(found.isEmpty());
		return found;
	}
}
