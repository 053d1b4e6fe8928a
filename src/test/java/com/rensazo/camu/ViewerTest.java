/*
 * Robolectric tests for the media viewer that the photos screen opens. Each test first makes
 * photos through PhotosTest helpers; their second argument is a time in seconds, and the newest
 * photo comes first. A test then opens the viewer by tapping a thumbnail, or by starting it with
 * an intent. It checks the action-bar title ("n of m") and date, and reads the front pager page
 * for the file it shows. CamuHost drives the taps, swipes and dialogs and runs the activity stack
 * between them.
 */
package com.rensazo.camu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import uk.co.senab.photoview.PhotoView;

import static com.rensazo.camu.PhotosTest.count;
import static com.rensazo.camu.PhotosTest.openPhotos;
import static com.rensazo.camu.PhotosTest.photo;
import static com.rensazo.camu.PhotosTest.text;
import static com.rensazo.camu.PhotosTest.thumbs;
import static com.rensazo.camu.PhotosTest.tone;
import static com.rensazo.camu.PhotosTest.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The media viewer opened from the photos screen. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

	/**
	 * Resets the device and the app's statics, so an earlier test in the same JVM leaves no state
	 * behind.
	 */
	@Before
	public void setUp() {
		CamuHost.install();
	}

	/** Opens the photos screen and taps the n-th thumbnail (0 = newest). */
	private static Activity openViewer(int n) {
		Activity photos = openPhotos();
		touch(thumbs(photos).get(n), false);
		// The thumbnail tap started the viewer, so it is now the activity in front.
		return CamuHost.top();
	}

	/** The page shown in front. */
	private static CamuMediaViewerActivity.CamuMediaViewerPageFragment page(Activity viewer) {
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.mv_pager);
		// On a FragmentStatePagerAdapter, instantiateItem returns the fragment already made for
		// that position, so this is the page on screen and not a new one.
		return (CamuMediaViewerActivity.CamuMediaViewerPageFragment) ((FragmentStatePagerAdapter) pager.getAdapter())
				.instantiateItem(pager, pager.getCurrentItem());
	}

	private static String date(long sec) {
		// formatTimeStamp takes milliseconds and these times are seconds; for example, date(300)
		// formats 300000.
		return CamuUIHelpers.formatTimeStamp(sec * 1000);
	}

	@Test
	public void showsThePhotoTurnedWithTitleAndDateAndSwipes() throws IOException {
		photo(Color.RED, 100);
		String turned = photo(Color.GREEN, 200);
		ExifInterface exif = new ExifInterface(turned);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		photo(Color.BLUE, 300);

		// The photo with time 300 is the newest, so thumbnail 0 opens blue as "1 of 3".
		Activity viewer = openViewer(0);
		assertEquals(CamuMediaViewerActivity.class, viewer.getClass());
		assertEquals("1 of 3", text(viewer, R.id.ab_title1));
		assertEquals(date(300), text(viewer, R.id.ab_title2));
		PhotoView shown = (PhotoView) page(viewer).getView().findViewById(R.id.mv_image);
		Bitmap b = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		assertEquals(Color.BLUE, tone(b.getPixel(b.getWidth() / 2, b.getHeight() / 2)));

		// A swipe to the left shows the next (older) item.
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.mv_pager);
		pager.beginFakeDrag();
		// A negative x drags the content left, toward the next item.
		pager.fakeDragBy(-pager.getWidth() * 0.7F);
		pager.endFakeDrag();
		// Lets the pager settle and the title update before the checks.
		CamuHost.follow();
		assertEquals("2 of 3", text(viewer, R.id.ab_title1));
		assertEquals(date(200), text(viewer, R.id.ab_title2));
		assertEquals(turned, page(viewer).mFilename);
		shown = (PhotoView) page(viewer).getView().findViewById(R.id.mv_image);
		// The EXIF rotate-90 tag shows up as a layout angle of 270 on the page's RotateLayout.
		assertEquals(270, ((RotateLayout.LayoutParams) shown.getLayoutParams()).mAngle);
	}

	@Test
	public void aStorePositionAloneOpensTheViewerAtThatItem() {
		photo(Color.RED, 100);
		String blue = photo(Color.BLUE, 200);
		CamuMediaStore store = new CamuMediaStore(PhotosTest.ctx());
		Intent i = new Intent(PhotosTest.ctx(), CamuMediaViewerActivity.class);
		// The intent carries only the store's position and no file name; the test expects a new
		// store's position to be the newest item.
		i.putExtra("position", store.getPosition());
		Activity viewer = CamuHost.start(i);
		assertEquals("1 of 2", text(viewer, R.id.ab_title1));
		assertEquals(blue, page(viewer).mFilename);
	}

	@Test
	public void editSavesAnEditedCopyAndReturnsToTheViewer() throws IOException {
		String red = photo(Color.RED, 100);
		photo(Color.BLUE, 200);
		byte[] before = Files.readAllBytes(new File(red).toPath());
		Activity viewer = openViewer(1);

		CamuHost.tap("bp_text_left");
		assertEquals(CamuCameraActivity.class, CamuHost.top().getClass());
		assertEquals(CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO, ShadowCamuLib.getUiState());
		assertEquals(Color.RED, tone(ShadowCamuLib.getPhoto().getPixel(20, 15)));

		CamuHost.tap("ca_tbp_doneButton");
		assertEquals(viewer, CamuHost.top());
		// Done saves a new copy (two photos become three), and the original's bytes stay the same.
		assertEquals(3, count());
		assertArrayEquals(before, Files.readAllBytes(new File(red).toPath()));
	}

	@Test
	public void shareSharesTheShownPhoto() {
		photo(Color.RED, 100);
		String blue = photo(Color.BLUE, 200);
		Activity viewer = openViewer(0);

		CamuHost.tap("bp_text_right");
		// The recorded external intent is a chooser that wraps the send intent.
		Intent send = CamuHost.EXTERNAL.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(new File(blue)), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// CamuHost returns at once from another app, so the viewer is in front again.
		assertEquals(viewer, CamuHost.top());
	}

	/** Issue 10, item 3: the store is seeked back to the shown item before it is rebuilt. */
	@Test
	public void trashAsksDeletesAndShowsTheItemNowAtThatPlace() {
		String a = photo(Color.RED, 300);
		String b = photo(Color.GREEN, 200);
		String c = photo(Color.BLUE, 100);
		// Times 300, 200 and 100 put a, b and c in that order, so item 1 is b.
		Activity viewer = openViewer(1);
		assertEquals("2 of 3", text(viewer, R.id.ab_title1));

		CamuHost.tap("mv_action_trash");
		// button2 is the dialog's negative button, so nothing is deleted; button1 confirms.
		CamuHost.tap("android:button2");
		assertEquals(3, count());

		CamuHost.tap("mv_action_trash");
		CamuHost.tap("android:button1");
		assertFalse(new File(b).exists());
		// Once b is gone, c moves into its place as the second of two.
		assertEquals("2 of 2", text(viewer, R.id.ab_title1));
		assertEquals(date(100), text(viewer, R.id.ab_title2));
		assertEquals(c, page(viewer).mFilename);

		// Deleting the second of two shows the first.
		CamuHost.tap("mv_action_trash");
		CamuHost.tap("android:button1");
		assertEquals("1 of 1", text(viewer, R.id.ab_title1));
		assertEquals(date(300), text(viewer, R.id.ab_title2));
		assertEquals(a, page(viewer).mFilename);
	}
}
