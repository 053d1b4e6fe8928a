/*
 * Drives the photos screen and checks the CamuMediaStore rules it depends on. The helpers create
 * media through CamuMediaStore: photo() stores a 40x30 bitmap in the Camu bucket, photoIn() writes
 * a JPEG into another DCIM folder, and video() registers an empty file whose size, duration and
 * frame the metadata shadow supplies. Each helper then rewrites the row's dates, so the second
 * passed in decides the order. openPhotos, thumbs, touch and pick reach the roll's cells and
 * pop-up menus, and several of these helpers are also used by IntentsTest. The tests cover roll
 * order, folders, selection, send, edit, collage and trash, then bucket listing, merging, seek and
 * removal.
 */
package com.rensazo.camu;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.ActionBarContextView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Photos screen (CamuRollView, selection, popup, trash, folders), collage, and the store's rules. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

	@Before
	public void setUp() {
		CamuHost.install();
	}

	/* Helpers, also used by ViewerTest */

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** Stores a small plain photo of that colour through CamuMediaStore, added at second sec. */
	static String photo(int color, long sec) {
		// The 40x30 size is what IntentsTest's turned edit is measured against.
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		// storeBitmap gives null when it cannot store the bitmap, which fails the test here.
		String path = CamuMediaStore.storeBitmap(ctx(), b);
		assertNotNull(path);
		// The date is set after storing, so the roll order depends only on sec.
		dateOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path, sec);
		return path;
	}

	/** Sets the row's date_added (s) and datetaken (ms): stored times are otherwise the clock's. */
	static void dateOf(Uri table, String path, long sec) {
		ContentValues v = new ContentValues();
		// date_added is in seconds and datetaken in milliseconds: sec 100 becomes 100000.
		v.put("date_added", sec);
		v.put("datetaken", sec * 1000);
		// Exactly one row must change; zero means the path was never registered.
		assertEquals(1, ctx().getContentResolver().update(table, v, "_data = ?", new String[] { path }));
	}

	/** Writes a photo into DCIM/folder and registers it with storeImage. */
	static String photoIn(String folder, long sec) throws IOException {
		// mkdirs does nothing when the folder already exists.
		File dir = new File(CamuMediaStore.getMediaStoreBasePath(), folder);
		dir.mkdirs();
		// The file is named after the second, so two calls with the same folder and second write
		// the same file.
		File f = new File(dir, sec + ".jpg");
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The path storeImage returns, not f, is the key used for the date update.
		String path = CamuMediaStore.storeImage(ctx(), f.getPath(), 0, false);
		dateOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path, sec);
		return path;
	}

	/** Registers a video file in the Camu bucket; the device knows its size and middle frame. */
	static String video(long sec) throws IOException {
		File f = CamuMediaStore.getUniqueFile(true);
		// An empty file is enough, because the shadow answers width, height, duration and frame
		// for this path.
		new FileOutputStream(f).close();
		ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "40");
		ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "30");
		ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		// 500000 µs is 0.5 s, the middle of the 1000 ms duration.
		ShadowMediaMetadataRetriever.addFrame(f.getPath(), 500000, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		String path = CamuMediaStore.storeVideo(ctx(), f.getPath(), false);
		// Videos are dated in the video table, the one their row lives in.
		dateOf(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path, sec);
		return path;
	}

	/** The camera's photos button; thumbnails are decoded and shown. */
	static Activity openPhotos() {
		CamuHost.start();
		CamuHost.tap("ca_photosButton");
		// The wait lets the thumbnails decode before the cells are read.
		CamuHost.waitFor(300);
		return CamuHost.top();
	}

	/** The roll's cells that show a media item, in screen order. */
	static List<CamuRollThumb> thumbs(Activity a) {
		List<CamuRollThumb> list = new ArrayList<CamuRollThumb>();
		collect(a.findViewById(R.id.crv_listView), list);
		return list;
	}

	private static void collect(View v, List<CamuRollThumb> list) {
		if (v instanceof CamuRollThumb) {
			CamuMediaStore.CamuMediaItem item = (CamuMediaStore.CamuMediaItem) v.getTag();
			// Cells with no tag or no filename are skipped, so only cells bound to a file are
			// counted.
			if (item != null && item.mFilename != null) {
				list.add((CamuRollThumb) v);
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), list);
			}
		}
	}

	static String file(View thumb) {
		return ((CamuMediaStore.CamuMediaItem) thumb.getTag()).mFilename;
	}

	/** A finger tap on the cell: on its check mark (top right) or in its middle. */
	static void touch(View v, boolean checkMark) {
		// On a 100x100 cell the check mark is tapped at (80, 20) and the middle at (50, 50).
		CameraTest.tapAt(v, v.getWidth() * (checkMark ? 0.8F : 0.5F), v.getHeight() * (checkMark ? 0.2F : 0.5F));
	}

	/** The colour with each channel rounded to 0 or 255 (JPEG shifts them a little). */
	static int tone(int c) {
		// For example, a JPEG red of (250, 6, 3) comes back as pure red.
		return Color.rgb(Color.red(c) > 127 ? 255 : 0, Color.green(c) > 127 ? 255 : 0, Color.blue(c) > 127 ? 255 : 0);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Searches depth first and returns the first view whose whole text matches.
	 */
	static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The shown pop-up menu's list. */
	static ListView menuList() {
		List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
		// Windows are scanned from the last one added, so the newest shown pop-up wins.
		for (int i = all.size() - 1; i >= 0; i--) {
			View w = all.get(i);
			if (w.isShown() && w.getClass().getName().contains("PopupDecorView")) {
				return findList(w);
			}
		}
		throw new AssertionError("no menu shown");
	}

	private static ListView findList(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		// The loop condition stops at once for views that are not groups.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = findList(((ViewGroup) v).getChildAt(i));
			if (l != null) {
				return l;
			}
		}
		return null;
	}

	/** Picks the entry with that title in the shown pop-up menu. */
	static void pick(String title) {
		ListView list = menuList();
		View row = withText(list, title);
		// Climbs from the matched text to the list's direct child, the row getPositionForView
		// needs.
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		list.performItemClick(row, list.getPositionForView(row), 0);
		CamuHost.follow();
	}

	static int count() {
		// A new store is built on each call, so it counts the rows present now.
		return new CamuMediaStore(ctx()).getCount();
	}

	/* Jobs */

	@Test
	public void rollShowsBucketNewestFirstWithVideosMarked() throws IOException {
		String old = photo(Color.RED, 100);
		String vid = video(200);
		String mid = photo(Color.GREEN, 300);
		String newest = photo(Color.BLUE, 400);
		// The Other folder's photo is not part of the Camu roll.
		photoIn("Other", 500);

		Activity a = openPhotos();
		List<CamuRollThumb> t = thumbs(a);
		assertEquals(4, t.size());
		// Newest first by the dates set above: 400, 300, the video at 200, then 100.
		assertEquals(Arrays.asList(newest, mid, vid, old), Arrays.asList(file(t.get(0)), file(t.get(1)), file(t.get(2)), file(t.get(3))));
		int screen = a.getWindow().getDecorView().getWidth();
		for (CamuRollThumb cell : t) {
			int[] at = new int[2];
			cell.getLocationOnScreen(at);
			assertTrue("cell inside the screen", at[0] >= 0 && at[0] + cell.getWidth() <= screen);
			boolean isVideo = cell == t.get(2);
			// Only the video cell has a video icon.
			assertEquals(isVideo, ReflectionHelpers.getField(cell, "mVideoIcon") != null);
		}
		// The photo's own thumbnail is shown: blue, not the grey placeholder.
		Bitmap shown = ((BitmapDrawable) t.get(0).getDrawable()).getBitmap();
		assertEquals(Color.BLUE, tone(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)));
		assertEquals("Camu photos", text(a, R.id.ab_title1));
	}

	@Test
	public void folderMenuListsBucketsAndSwitches() throws IOException {
		photo(Color.RED, 100);
		String other = photoIn("Other", 200);
		Activity a = openPhotos();

		withText(a.findViewById(android.support.v7.appcompat.R.id.action_bar), "Folders").performClick();
		CamuHost.follow();
		ListView list = menuList();
		assertEquals(2, list.getAdapter().getCount());
		MenuItem first = (MenuItem) list.getAdapter().getItem(0);
		MenuItem second = (MenuItem) list.getAdapter().getItem(1);
		assertEquals("Other", first.getTitle().toString());
		// The folder entries get ids 1000 and 1001 in list order; Other, whose photo is newer,
		// comes first, and the current bucket Camu is checked.
		assertEquals(1000, first.getItemId());
		assertEquals("Camu", second.getTitle().toString());
		assertEquals(1001, second.getItemId());
		assertTrue(second.isChecked());

		// The cursors are taken before the switch so their closing can be checked after it.
		CamuMediaStore store = ReflectionHelpers.getField(a.findViewById(R.id.pc_camuroll), "mMedias");
		Cursor images = ReflectionHelpers.getField(store, "mImageCursor");
		Cursor videos = ReflectionHelpers.getField(store, "mVideoCursor");
		pick("Other");
		// the last folder's cursors are closed
		assertTrue(images.isClosed() && videos.isClosed());
		// The title shows the first item's date for two seconds, then the folder.
		CamuHost.waitFor(2000);
		// The folder title is shown in upper case.
		assertEquals("OTHER", text(a, R.id.ab_title1));
		List<CamuRollThumb> t = thumbs(a);
		assertEquals(1, t.size());
		assertEquals(other, file(t.get(0)));
	}

	@Test
	public void cameraButtonReturnsToCamera() {
		Activity a = openPhotos();
		// The thumbnail pool is taken before leaving, to check it is shut down along with the
		// screen.
		ThreadPoolExecutor thumbThreads = ReflectionHelpers.getField(a.findViewById(R.id.pc_camuroll), "mThreadPool");
		CamuHost.tap("pc_cam_btn");
		assertTrue(a.isDestroyed());
		assertTrue(thumbThreads.isShutdown());
		assertEquals(CamuCameraActivity.class, CamuHost.top().getClass());
	}

	@Test
	public void checkMarksSelectAndTheTitleCounts() throws IOException {
		photo(Color.RED, 100);
		video(200);
		photo(Color.BLUE, 300);
		Activity a = openPhotos();
		List<CamuRollThumb> t = thumbs(a);
		ActionBarContextView mode = (ActionBarContextView) a.findViewById(android.support.v7.appcompat.R.id.action_context_bar);

		// The first check mark starts the selection mode, offers Edit and Send, and hides the
		// camera button.
		touch(t.get(0), true);
		assertTrue(mode.isShown());
		assertEquals("1 selected", mode.getTitle().toString());
		assertEquals("Edit", text(a, R.id.bp_text_left));
		assertEquals("Send", text(a, R.id.bp_text_right));
		assertFalse(a.findViewById(R.id.pc_cam_btn).isShown());

		touch(t.get(2), true);
		assertEquals("2 selected", mode.getTitle().toString());
		// Two photos offer a collage instead of an edit.
		assertEquals("Collage", text(a, R.id.bp_text_left));
		// A video in the selection allows neither collage nor edit.
		touch(t.get(1), true);
		assertEquals("3 selected", mode.getTitle().toString());
		// The left label is then empty.
		assertEquals("", text(a, R.id.bp_text_left));

		// Clearing the last check mark ends the selection mode and brings the camera button back.
		touch(t.get(1), true);
		touch(t.get(2), true);
		touch(t.get(0), true);
		assertFalse(mode.isShown());
		assertTrue(a.findViewById(R.id.pc_cam_btn).isShown());
	}

	@Test
	public void sendSharesTheSelectedFiles() {
		String red = photo(Color.RED, 100);
		String blue = photo(Color.BLUE, 200);
		Activity a = openPhotos();
		List<CamuRollThumb> t = thumbs(a);
		touch(t.get(0), true);
		touch(t.get(1), true);

		CamuHost.tap("bp_text_right");
		Intent send = CamuHost.EXTERNAL.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("image/jpeg", send.getType());
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The URIs follow roll order, newest first: blue (200) before red (100).
		assertEquals(Arrays.asList(Uri.fromFile(new File(blue)), Uri.fromFile(new File(red))), files);
		// The chooser leaves the photos screen on top.
		assertEquals(a, CamuHost.top());
	}

	@Test
	public void editOpensTheCameraEditScreenOnThePhoto() {
		photo(Color.RED, 100);
		photo(Color.BLUE, 200);
		Activity a = openPhotos();
		// Index 1 is the older, red photo.
		touch(thumbs(a).get(1), true);

		CamuHost.tap("bp_text_left");
		assertEquals(CamuCameraActivity.class, CamuHost.top().getClass());
		assertEquals(CamuLib.CAMERAUIMODE_EDITINGEXISTINGPHOTO, ShadowCamuLib.getUiState());
		// (20, 15) is the centre of the 40x30 photo.
		assertEquals(Color.RED, tone(ShadowCamuLib.getPhoto().getPixel(20, 15)));

		// Done saves the edit as a new photo and comes back to the photos screen.
		CamuHost.tap("ca_tbp_doneButton");
		assertEquals(a, CamuHost.top());
		// The edit is saved as a new photo and the original is kept, so 3.
		assertEquals(3, count());
		assertEquals(3, thumbs(a).size());
	}

	@Test
	public void collageOfTwoPhotosSavesAJoinedImage() throws IOException {
		String red = photo(Color.RED, 100);
		String blue = photo(Color.BLUE, 200);
		Activity a = openPhotos();
		List<CamuRollThumb> t = thumbs(a);
		touch(t.get(0), true);
		touch(t.get(1), true);

		CamuHost.tap("bp_text_left");
		Activity collage = CamuHost.top();
		assertEquals(CamuCollageActivity.class, collage.getClass());
		// The files extra follows roll order, blue first.
		assertEquals(Arrays.asList(blue, red), collage.getIntent().getStringArrayListExtra("files"));
		assertNotNull(((ImageView) collage.findViewById(R.id.collage_image)).getDrawable());

		CamuHost.tap("collage_save");
		assertEquals(a, CamuHost.top());
		// The wait lets the new thumbnail decode.
		CamuHost.waitFor(300);
		List<CamuRollThumb> now = thumbs(a);
		assertEquals(3, now.size());
		String joined = file(now.get(0));
		assertTrue(joined.startsWith(CamuMediaStore.getCamuPath() + "/"));
		Bitmap b = BitmapFactory.decodeFile(joined);
		// Two cells side by side with a gap at both edges and between them: 2 cells + 3 gaps wide,
		// 1 cell + 2 gaps high.
		assertEquals(2 * CamuCollageActivity.CELL_SIZE + 3 * CamuCollageActivity.GAP, b.getWidth());
		assertEquals(CamuCollageActivity.CELL_SIZE + 2 * CamuCollageActivity.GAP, b.getHeight());
		int mid = b.getHeight() / 2;
		// A quarter of the width falls in the left (blue) cell, three quarters in the right (red)
		// cell.
		assertEquals(Color.BLUE, tone(b.getPixel(b.getWidth() / 4, mid)));
		assertEquals(Color.RED, tone(b.getPixel(b.getWidth() * 3 / 4, mid)));
		// The selection is over.
		assertTrue(a.findViewById(R.id.pc_cam_btn).isShown());
	}

	@Test
	public void trashAsksThenDeletesTheSelection() {
		String red = photo(Color.RED, 100);
		String green = photo(Color.GREEN, 200);
		String blue = photo(Color.BLUE, 300);
		Activity a = openPhotos();
		List<CamuRollThumb> t = thumbs(a);
		// Cells 0 and 2 are blue (300) and red (100); green stays.
		touch(t.get(0), true);
		touch(t.get(2), true);

		CamuHost.tap("sl_action_trash");
		// The negative button cancels and deletes nothing.
		CamuHost.tap("android:button2");
		assertEquals(3, count());

		CamuHost.tap("sl_action_trash");
		CamuHost.tap("android:button1");
		assertEquals(1, count());
		assertFalse(new File(blue).exists());
		assertFalse(new File(red).exists());
		CamuHost.waitFor(300);
		t = thumbs(a);
		assertEquals(1, t.size());
		assertEquals(green, file(t.get(0)));
		assertFalse(a.findViewById(android.support.v7.appcompat.R.id.action_context_bar).isShown());
	}

	/* Rules of CamuMediaStore the screens rest on */

	@Test
	public void bucketListHasOneEntryPerFolderNewestFirst() throws IOException {
		photo(Color.RED, 100);
		photoIn("Other", 200);
		photo(Color.RED, 300);
		photoIn("Third", 150);
		photoIn("Other", 50);
		// Newest item per folder: Camu at 300, Other at 200, Third at 150; Other's second photo at
		// 50 adds no second entry.
		assertEquals(Arrays.asList("Camu", "Other", "Third"), CamuMediaStore.getBucketList(ctx()));
	}

	@Test
	public void imagesAndVideosMergeByDateAndSeekAgrees() throws IOException {
		String i1 = photo(Color.RED, 100);
		String v1 = video(200);
		String i2 = photo(Color.RED, 300);
		String v2 = video(300);
		String i3 = photo(Color.RED, 400);
		// Newest first; on the same second the video comes first.
		List<String> expected = Arrays.asList(i3, v2, i2, v1, i1);

		CamuMediaStore store = new CamuMediaStore(ctx());
		assertEquals(5, store.getCount());
		List<String> merged = new ArrayList<String>();
		// Up to 10 items are asked for; only 5 exist, so nothing more is left.
		for (CamuMediaStore.CamuMediaItem item : store.getItems(10)) {
			merged.add(item.mFilename);
			// A name ending in .mp4 must be reported as a video and any other name as a photo.
			assertEquals(item.mFilename.endsWith(".mp4"), item.isVideo());
		}
		assertEquals(expected, merged);
		assertFalse(store.hasMore());
		// Seeking backwards from the last position returns that position, and the current item
		// agrees with the merged order.
		for (int p = 4; p >= 0; p--) {
			assertEquals(p, store.seek(p));
			assertEquals(expected.get(p), store.getCurrent().mFilename);
		}
	}

	@Test
	public void removeMediaDeletesTheFileAndTheRow() throws IOException {
		String p = photo(Color.RED, 100);
		String v = video(200);
		// The flag is cleared first, so the check below sees that removeMedia set it.
		CamuMediaStore.setChanged(false);

		assertTrue(CamuMediaStore.removeMedia(ctx(), p));
		assertFalse(new File(p).exists());
		assertTrue(CamuMediaStore.hasChanged());
		assertTrue(CamuMediaStore.removeMedia(ctx(), v));
		assertFalse(new File(v).exists());
		assertEquals(0, count());
		// Removing a path that is already gone returns false.
		assertFalse(CamuMediaStore.removeMedia(ctx(), p));
		// With both rows gone, the lookup on the image table yields null.
		assertNull(CamuMediaStore.getMediaStorePathFrom(ctx(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data"));
	}
}
