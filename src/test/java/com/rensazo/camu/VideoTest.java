/*
 * Robolectric tests drive video through CamuHost: setUp puts the camera into video mode, and each
 * test records with shutter taps and timed waits, then checks the engine's UI mode through
 * ShadowCamuLib, the file on disk, its MediaStore row, and what review and the media viewer show.
 * The recorded MP4 is read back with JCodec to compare its duration with CamuLib's recording time.
 * Playback is judged by drawing the on-screen video view into a bitmap and looking for both
 * colours of the scene's gradient, with find picking the visible copy among a pager's pages.
 */
package com.rensazo.camu;

import static com.rensazo.camu.CamuHost.tap;
import static com.rensazo.camu.CamuHost.top;
import static com.rensazo.camu.CamuHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Video: record, pause, finish, review and play; the media viewer's video page. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	@Before
	public void setUp() {
		CamuHost.install();
		CamuHost.start();
		// Mode button then video button; the assertion pins READYTORECORD down before any test
		// records.
		tap("ca_modeButton");
		tap("cmm_videoBtn");
		assertEquals(CamuLib.CAMERAUIMODE_READYTORECORD, ShadowCamuLib.getUiState());
	}

	/** Records ms, pauses and finishes; returns the video's path. */
	private static String record(long ms) {
		// The first shutter tap starts, the second pauses and done finishes; the engine must then
		// be in VIDEORECORDED and report the path it wrote.
		tap("ca_shutterButton");
		waitFor(ms);
		tap("ca_shutterButton");
		tap("ca_videoDoneButton");
		assertEquals(CamuLib.CAMERAUIMODE_VIDEORECORDED, ShadowCamuLib.getUiState());
		return ShadowCamuLib.getRecordingPath();
	}

	@Test
	public void recordingMakesAStoredPlayableMp4OfTheRecordedTime() throws Exception {
		tap("ca_shutterButton");
		waitFor(1500);
		tap("ca_shutterButton");
		TextView time = (TextView) top().findViewById(R.id.cvi_time);
		// After 1.5 s of recording the indicator shows whole seconds only, 00:01.
		assertEquals("00:01", time.getText().toString());
		// paused time is left out: the indicator stands still and the video is about 2.5 s, not 4.5 s
		waitFor(2000);
		assertEquals("00:01", time.getText().toString());
		tap("ca_shutterButton");
		waitFor(1000);
		tap("ca_shutterButton");
		// 2.5 s and the display frames drawn while recording (each frame moves the host's clock on)
		float recorded = CamuLib.getCurrentRecordingTime();
		// The upper bound leaves up to 1 s for the frame time added to the 2.5 s recorded.
		assertTrue(recorded >= 2.5f && recorded < 3.5f);
		tap("ca_videoDoneButton");

		// The file sits directly in CamuMediaStore's folder, ends in .mp4, and has a MediaStore
		// video row with type video/mp4 in the Camu bucket.
		String path = ShadowCamuLib.getRecordingPath();
		assertEquals(new File(CamuMediaStore.getCamuPath()), new File(path).getParentFile());
		assertTrue(path.endsWith(".mp4"));
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { "mime_type", "bucket_display_name" },
				"_data = ?", new String[] { path }, null);
		assertTrue(c.moveToFirst());
		assertEquals("video/mp4", c.getString(0));
		assertEquals("Camu", c.getString(1));
		c.close();

		// JCodec reads the file back: the track's total duration must match the engine's time
		// within 0.1 s and at least one frame must decode.
		SeekableByteChannel in = NIOUtils.readableChannel(new File(path));
		FrameGrab grab = FrameGrab.createFrameGrab(in);
		assertEquals(recorded, grab.getVideoTrack().getMeta().getTotalDuration(), 0.1);
		assertNotNull(grab.getNativeFrame());
		in.close();

		// the review shows the video's first frame
		assertEquals(View.VISIBLE, top().findViewById(R.id.ca_videoPlayerView).getVisibility());
		assertTrue(showsScene(onScreen(R.id.vp_videoView)));
	}

	@Test
	public void reviewPlaysToTheEndThenDoneKeepsTheVideo() {
		String path = record(1000);
		CamuFFVideoView video = (CamuFFVideoView) onScreen(R.id.vp_videoView);
		// Play hides the play button; after 500 ms a scene frame is on screen, and after another
		// 1000 ms the 1 s clip has ended with the position equal to the duration.
		tap("vp_playButton");
		assertTrue(video.isPlaying());
		assertEquals(View.GONE, top().findViewById(R.id.vp_playButton).getVisibility());
		waitFor(500);
		assertTrue(showsScene(video));
		waitFor(1000);
		// finished
		assertFalse(video.isPlaying());
		assertEquals(video.getDuration(), video.getCurrentPosition());
		assertEquals(View.VISIBLE, top().findViewById(R.id.vp_playButton).getVisibility());

		// Done returns to READYTORECORD, hides the review player and leaves the file in place.
		tap("ca_tbp_doneButton");
		assertEquals(CamuLib.CAMERAUIMODE_READYTORECORD, ShadowCamuLib.getUiState());
		assertEquals(View.GONE, top().findViewById(R.id.ca_videoPlayerView).getVisibility());
		assertTrue(new File(path).isFile());
	}

	@Test
	public void shareInReviewSendsTheVideo() {
		String path = record(1000);
		tap("ca_tbp_shareButton");
		// The last external intent wraps the real share intent in EXTRA_INTENT, as a chooser does;
		// its stream is a file URI of the recorded path.
		Intent send = CamuHost.EXTERNAL.get(CamuHost.EXTERNAL.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("video/mp4", send.getType());
		assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// back from sharing: ready to record again
		assertEquals(CamuLib.CAMERAUIMODE_READYTORECORD, ShadowCamuLib.getUiState());
	}

	@Test
	public void backWhileRecordingDiscardsTheUnfinishedFile() {
		tap("ca_shutterButton");
		waitFor(1000);
		// The unfinished file already exists while recording; back asks for confirmation and
		// android:button1, the positive button, confirms the discard.
		String path = ShadowCamuLib.getRecordingPath();
		assertTrue(new File(path).exists());
		CamuHost.back();
		tap("android:button1");
		assertFalse(new File(path).exists());
		// Nothing reaches MediaStore and the engine is back to READYTORECORD.
		assertEquals(0, videoRows());
		assertEquals(CamuLib.CAMERAUIMODE_READYTORECORD, ShadowCamuLib.getUiState());
	}

	/** Discarding in review removes the stored video and stays in video mode (issue 10 mend 1). */
	@Test
	public void backInReviewDeletesTheStoredVideoAndStaysInVideoMode() {
		String path = record(1000);
		CamuHost.back();
		// The positive button is clicked directly instead of through tap, so the work it queues
		// can be stepped one task at a time below.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the dialog's click, before the engine answers: the camera is the video camera
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(View.VISIBLE, top().findViewById(R.id.ca_videoIndicator).getVisibility());
		// After follow runs the rest, video mode still shows and both the stored file and its row
		// are gone.
		CamuHost.follow();
		assertEquals(View.VISIBLE, top().findViewById(R.id.ca_videoIndicator).getVisibility());
		assertFalse(new File(path).exists());
		assertEquals(0, videoRows());
		assertEquals(CamuLib.CAMERAUIMODE_READYTORECORD, ShadowCamuLib.getUiState());
	}

	@Test
	public void viewerVideoPagePlays() {
		record(1000);
		tap("ca_tbp_doneButton");
		tap("ca_photosButton");
		tap("cr6_image1");
		assertTrue(top() instanceof CamuMediaViewerActivity);
		// the first video shown plays by itself
		CamuFFVideoView video = (CamuFFVideoView) onScreen(R.id.vp_videoView);
		assertTrue(video.isPlaying());
		waitFor(500);
		assertTrue(showsScene(video));
		waitFor(1000);
		assertFalse(video.isPlaying());
		// Play after the clip has ended starts it again.
		tap("vp_playButton");
		assertTrue(((CamuFFVideoView) onScreen(R.id.vp_videoView)).isPlaying());
	}

	@Test
	public void playerTakesAPathWithoutSchemeAndAControllerSetBeforePlayIsEnabled() {
		String path = record(1000);
		tap("ca_tbp_doneButton");
		// Built by hand and added to the content view, the player is given the bare file path with
		// no URI scheme and still plays.
		CamuVideoPlayerView player = new CamuVideoPlayerView(top());
		((ViewGroup) top().findViewById(android.R.id.content)).addView(player);
		player.setMediaUrl(path);
		player.playVideo(top());
		CamuHost.follow();
		assertTrue(((CamuFFVideoView) player.findViewById(R.id.vp_videoView)).isPlaying());

		// A CamuFFVideoView opened on the path accepts a MediaController set before any play and
		// leaves it enabled.
		CamuFFVideoView video = new CamuFFVideoView(top());
		assertTrue(video.open(path));
		MediaController controller = new MediaController(top());
		video.setMediaController(controller);
		assertTrue(controller.isEnabled());
	}

	@Test
	public void viewerShowsAnErrorForAVideoThatDoesNotOpen() throws Exception {
		// A plain-text file under a unique media name is stored as a video, so the first item in
		// the viewer is one that cannot open.
		File bad = CamuMediaStore.getUniqueFile(true);
		FileOutputStream out = new FileOutputStream(bad);
		out.write("not a video".getBytes("UTF-8"));
		out.close();
		CamuMediaStore.storeVideo(top(), bad.getPath(), false);
		tap("ca_photosButton");
		tap("cr6_image1");
		// The viewer reports it with an error dialog instead of playing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Sorry, this video cannot be played", shadowOf(dialog).getMessage().toString());
	}

	private static int videoRows() {
		// Counts every row of the external video table, so it is 0 only when no video is stored at
		// all.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The view with that id that is on screen (a pager keeps its other pages off screen). */
	private static View onScreen(int id) {
		// Searches the whole window from its decor view and fails the test when no shown copy with
		// that id exists.
		View v = find(top().getWindow().getDecorView(), id);
		assertNotNull(v);
		return v;
	}

	private static View find(View v, int id) {
		// A match needs the id, isShown (itself and every ancestor visible) and a non-empty
		// visible rectangle; a pager page kept off screen fails the last check.
		if (v.getId() == id && v.isShown() && v.getGlobalVisibleRect(new Rect())) {
			return v;
		}
		// Depth-first, so the first match in child order wins.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** True when the view draws the camera scene: both ends of its blue to green gradient. */
	private static boolean showsScene(View v) {
		// The bitmap takes the view's laid-out size, so the view must already have been measured;
		// a zero width or height makes createBitmap throw.
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		int[] px = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		boolean blue = false, green = false;
		// One pixel near each colour is enough; for example a pixel (35, 95, 150) counts as blue,
		// since each channel is within 24 of (30, 90, 160).
		for (int p : px) {
			blue |= near(p, Color.rgb(30, 90, 160));
			green |= near(p, Color.rgb(40, 140, 80));
		}
		return blue && green;
	}

	private static boolean near(int a, int b) {
		// Each channel must differ by less than 24 on its own; alpha is not compared.
		return Math.abs(Color.red(a) - Color.red(b)) < 24 && Math.abs(Color.green(a) - Color.green(b)) < 24
				&& Math.abs(Color.blue(a) - Color.blue(b)) < 24;
	}
}
