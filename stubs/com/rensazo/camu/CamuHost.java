// Stand-in for the device around the app: its hardware and media provider (installed here), the
// launcher that starts it, Android's activity manager that runs its activity stack, and the user
// who taps, presses Back and waits. Runs under Robolectric; `mvn -q test -Dtest=CamuHost` starts
// the app with it.
package com.rensazo.camu;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * install() sets up the device; start() launches the app; tap, longTap, back and waitFor act as
 * the user, each followed by follow(), which lets the looper and background threads settle and
 * runs the activity stack as Android's activity manager does: activities the app starts are
 * created and resumed over the one below (which is paused and stopped), SINGLE_TOP,
 * REORDER_TO_FRONT and CLEAR_TOP are honoured, finished activities are destroyed and their
 * result goes to the activity that started them for result, delivered just before it resumes.
 * Intents for other apps are recorded in EXTERNAL; the user comes back at once (the starter is
 * stopped and resumed, and gets RESULT_CANCELED when it asked for a result).
 */
@RunWith(RobolectricTestRunner.class)
public class CamuHost {

	/** Intents for other apps (share chooser, views, mail), in the order they were started. */
	public static final List<Intent> EXTERNAL = new ArrayList<Intent>();

	/** The activity stack, bottom first. */
	private static final List<Record> mStack = new ArrayList<Record>();
	private static int mShots = 0;
	/** Time between two display frames */
	private static final long FRAME_MS = 16;

	private static class Result {
		final int mRequestCode;
		final int mResultCode;
		final Intent mData;

		Result(int requestCode, int resultCode, Intent data) {
			mRequestCode = requestCode;
			mResultCode = resultCode;
			mData = data;
		}
	}

	private static class Record {
		final ActivityController<? extends Activity> mController;
		final Record mResultTo;
		final int mRequestCode;
		final List<Result> mResults = new ArrayList<Result>();
		boolean mResumed = true;
		boolean mStopped = false;

		Record(ActivityController<? extends Activity> controller, Record resultTo, int requestCode) {
			mController = controller;
			mResultTo = resultTo;
			mRequestCode = requestCode;
		}

		Activity activity() {
			return mController.get();
		}
	}

	/** The app as the launcher starts it, then whatever it shows. */
	@Test
	public void run() throws IOException {
		install();
		start();
		System.out.println(topName());
		screenshot(topName());
		String taps = System.getProperty("camu.taps", "");
		for (String token : taps.split(",")) {
			token = token.trim();
			if (token.isEmpty()) {
				continue;
			}
			if (token.equals("back")) {
				back();
			} else if (token.equals("wait")) {
				waitFor(1000);
			} else if (token.startsWith("wait:")) {
				waitFor(Long.parseLong(token.substring(5)));
			} else if (token.startsWith("long:")) {
				longTap(token.substring(5));
			} else if (token.startsWith("menu:")) {
				menu(token.substring(5));
			} else {
				tap(token);
			}
			System.out.println(token + " -> " + topName());
			if (top() != null) {
				screenshot(topName());
			}
		}
	}

	/**
	 * The device: two cameras, an accelerometer, the media provider, mounted external storage;
	 * and no app state left from an earlier run in this JVM.
	 */
	public static void install() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowCameraDevice.addCameras();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// As in a new process, the app's statics start from their first values (the application
		// itself is new already).
		CamuCameraActivity.mCamera = null;
		CamuCameraPreview.mFrontCameraIdx = -1;
		CamuCameraPreview.mBackCameraIdx = -1;
		CamuLib.mCameraParameters = new CamuLib.CameraParameters();
		CamuMediaStore.setChanged(false);
		ReflectionHelpers.setStaticField(CameraTooltipPopup.class, "mInstance", null);
		ReflectionHelpers.setStaticField(CamuSoundManager.class, "mSoundPool", null);
		ReflectionHelpers.setStaticField(CamuMediaViewerActivity.class, "mAutoPlayVideo", false);
		ReflectionHelpers.setStaticField(CamuImageUtils.class, "mRealScreenSize", null);
		mStack.clear();
		EXTERNAL.clear();
		mShots = 0;
	}

	/** Starts the app as the launcher does and follows what it starts; returns the top activity. */
	public static Activity start() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app.getPackageName(), CamuStartupActivity.class.getName())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return start(launch);
	}

	/**
	 * Starts the app's activity that the intent resolves to (through the manifest's intent
	 * filters when it names none), as another app does, and follows what it starts; returns the
	 * top activity. The caller's result stays on that activity (shadowOf(a).getResultCode()).
	 */
	public static Activity start(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName cn = intent.resolveActivity(app.getPackageManager());
		mStack.add(new Record(Robolectric.buildActivity(activityClass(cn), intent).setup(), null, -1));
		follow();
		return top();
	}

	/** The activity in front, or null when the app has no activity left. */
	public static Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).activity();
	}

	/**
	 * Clicks the shown view with that resource id name ("ca_shutterButton", or "android:button1"
	 * for a dialog's positive button), looked for in the top activity's dialogs and popups first,
	 * then in its window. A disabled view ignores the tap, as on a phone.
	 */
	public static void tap(String idName) {
		View v = findShown(idName);
		if (v.isEnabled()) {
			v.performClick();
		}
		follow();
	}

	/**
	 * Picks the item with that resource id name from the top activity's options menu, as built by
	 * its own onCreateOptionsMenu and onPrepareOptionsMenu; a hidden or disabled item ignores it.
	 */
	public static void menu(String idName) {
		Activity top = shownTop();
		int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
		Menu menu = new PopupMenu(top, top.getWindow().getDecorView()).getMenu();
		top.onCreateOptionsMenu(menu);
		top.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		if (item == null) {
			throw new IllegalStateException("no menu item " + idName + " in " + topName());
		}
		if (item.isVisible() && item.isEnabled()) {
			top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		}
		follow();
	}

	/** Long click on the view with that resource id name, found as tap() does. */
	public static void longTap(String idName) {
		View v = findShown(idName);
		if (v.isEnabled()) {
			v.performLongClick();
		}
		follow();
	}

	/**
	 * The Back key: it goes to the front focusable window of the top activity (a dialog, which
	 * cancels if it may) or else to the activity's onBackPressed.
	 */
	public static void back() {
		Activity top = shownTop();
		View decor = top.getWindow().getDecorView();
		for (View w : windows()) {
			if (w == decor) {
				top.onBackPressed();
				break;
			}
			if ((((WindowManager.LayoutParams) w.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
				w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				break;
			}
		}
		follow();
	}

	/**
	 * Lets ms milliseconds of time pass in display frames: each frame the top activity's shown
	 * windows are drawn, as a phone's display does, so what moves on in onDraw moves on. A frame
	 * also lasts its time in real time, as on a display: the app's own code (not run on
	 * Robolectric's clock) may time its drawing with System.nanoTime.
	 */
	public static void waitFor(long ms) {
		for (long t = 0; t < ms; t += FRAME_MS) {
			long frameEnd = System.nanoTime() + Math.min(FRAME_MS, ms - t) * 1000000;
			shadowOf(Looper.getMainLooper()).idleFor(Math.min(FRAME_MS, ms - t), TimeUnit.MILLISECONDS);
			while (System.nanoTime() < frameEnd) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					break;
				}
			}
			if (!mStack.isEmpty()) {
				for (View w : windows()) {
					if (w.getWidth() > 0 && w.getHeight() > 0) {
						w.draw(new Canvas(Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888)));
					}
				}
			}
		}
		follow();
	}

	/**
	 * Writes target/screens/NN-name.png: the top activity's window with its showing dialogs and
	 * popups drawn over it (dimmed behind a dialog that asks for it).
	 */
	public static File screenshot(String name) throws IOException {
		List<View> windows = windows();
		View decor = windows.get(windows.size() - 1);
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		decor.draw(c);
		for (int i = windows.size() - 2; i >= 0; i--) {
			View w = windows.get(i);
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
			if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
				c.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
			}
			// Placed as the window manager places it: by its gravity and offsets.
			Rect frame = new Rect();
			Gravity.apply(lp.gravity, w.getWidth(), w.getHeight(), new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
					lp.x, lp.y, frame, View.LAYOUT_DIRECTION_LTR);
			c.save();
			c.translate(frame.left, frame.top);
			w.draw(c);
			c.restore();
		}
		mShots++;
		File dir = new File("target/screens");
		dir.mkdirs();
		File f = new File(dir, String.format(Locale.ROOT, "%02d-%s.png", mShots, name));
		FileOutputStream out = new FileOutputStream(f);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		bmp.recycle();
		return f;
	}

	/**
	 * Runs the main looper and the app's background threads until they are quiet, then handles
	 * what the app started and finished, again until nothing changes.
	 */
	public static void follow() {
		for (int round = 0; round < 1000; round++) {
			settle();
			boolean acted = false;
			ShadowActivity.IntentForResult started;
			List<ShadowActivity.IntentForResult> list = new ArrayList<ShadowActivity.IntentForResult>();
			// Robolectric keeps every start in two lists and gives the latest first.
			while (!mStack.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
				shadowOf(top()).getNextStartedActivity();
				list.add(0, started);
			}
			for (ShadowActivity.IntentForResult s : list) {
				launch(s.intent, s.requestCode);
				acted = true;
			}
			for (int i = mStack.size() - 1; i >= 0; i--) {
				if (i < mStack.size() && mStack.get(i).activity().isFinishing()) {
					remove(mStack.get(i), true);
					acted = true;
				}
			}
			if (!acted) {
				return;
			}
		}
		throw new IllegalStateException("the app keeps starting or finishing activities");
	}

	private static void launch(Intent intent, int requestCode) {
		Record starter = mStack.get(mStack.size() - 1);
		ComponentName cn = intent.getComponent();
		if (cn == null || !cn.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
			EXTERNAL.add(intent);
			// Another app comes in front; the user comes back from it.
			stop(starter);
			if (requestCode >= 0) {
				starter.mResults.add(new Result(requestCode, Activity.RESULT_CANCELED, null));
			}
			resume(starter);
			return;
		}
		Class<? extends Activity> cls = activityClass(cn);
		final int flags = intent.getFlags();
		Record existing = null;
		for (Record r : mStack) {
			if (r.activity().getClass() == cls && !r.activity().isFinishing()) {
				existing = r;
			}
		}
		if (existing != null && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			while (top() != existing.activity()) {
				Record above = mStack.get(mStack.size() - 1);
				above.activity().finish();
				remove(above, false);
			}
			if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
				newIntent(existing, intent);
				return;
			}
			existing.activity().finish();
			remove(existing, false);
			starter = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
		} else if (existing != null && (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
			newIntent(existing, intent);
			return;
		} else if (existing != null && existing == starter && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
			newIntent(existing, intent);
			return;
		}
		if (starter != null) {
			pause(starter);
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		mStack.add(new Record(c, requestCode >= 0 ? starter : null, requestCode));
		if (starter != null) {
			stop(starter);
		}
	}

	private static Class<? extends Activity> activityClass(ComponentName cn) {
		try {
			return Class.forName(cn.getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no activity " + cn.getClassName(), e);
		}
	}

	/** Brings the record to the front with a new intent, as for a reused activity. */
	private static void newIntent(Record r, Intent intent) {
		Record front = mStack.get(mStack.size() - 1);
		pause(front);
		mStack.remove(r);
		mStack.add(r);
		r.mController.newIntent(intent);
		resume(r);
		if (front != r) {
			stop(front);
		}
	}

	/** Destroys a finished activity; the one below comes to the front if it was in front. */
	private static void remove(Record r, boolean resumeBelow) {
		boolean wasFront = r == mStack.get(mStack.size() - 1);
		pause(r);
		mStack.remove(r);
		if (r.mResultTo != null && mStack.contains(r.mResultTo)) {
			ShadowActivity sa = shadowOf(r.activity());
			r.mResultTo.mResults.add(new Result(r.mRequestCode, sa.getResultCode(), sa.getResultIntent()));
		}
		if (wasFront && resumeBelow && !mStack.isEmpty()) {
			resume(mStack.get(mStack.size() - 1));
		}
		stop(r);
		r.mController.destroy();
	}

	private static void pause(Record r) {
		if (r.mResumed) {
			r.mResumed = false;
			r.mController.pause();
		}
	}

	private static void stop(Record r) {
		pause(r);
		if (!r.mStopped) {
			r.mStopped = true;
			r.mController.stop();
		}
	}

	/** Restarts if stopped, hands over the pending results, and resumes unless it finished then. */
	private static void resume(Record r) {
		if (r.mStopped) {
			r.mStopped = false;
			r.mController.restart();
		}
		for (Result res : r.mResults) {
			// As the activity thread delivers it (to the activity itself: no fragment id).
			shadowOf(r.activity()).internalCallDispatchActivityResult(null, res.mRequestCode, res.mResultCode, res.mData);
		}
		r.mResults.clear();
		if (!r.mResumed && !r.activity().isFinishing()) {
			r.mResumed = true;
			r.mController.resume();
		}
	}

	/**
	 * Runs the main looper and the other looper threads until they are idle while no other thread
	 * is running app code (waiting at most about 5 s for them).
	 */
	private static void settle() {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean quiet = idleLooperThreads();
			if (quiet && !appThreadRunning() && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Runs the looper threads other than the main one (the store SDK's) until they are idle; true
	 * when they all are idle afterwards (one may have posted work to another meanwhile).
	 */
	private static boolean idleLooperThreads() {
		List<ShadowPausedLooper> loopers = new ArrayList<ShadowPausedLooper>();
		for (Looper l : ShadowLooper.getAllLoopers()) {
			if (l != Looper.getMainLooper()) {
				loopers.add((ShadowPausedLooper) shadowOf(l));
			}
		}
		for (ShadowPausedLooper s : loopers) {
			s.idle();
		}
		for (ShadowPausedLooper s : loopers) {
			if (!s.isIdle()) {
				return false;
			}
		}
		return true;
	}

	private static boolean appThreadRunning() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t == Thread.currentThread()
					|| (t.getState() != Thread.State.RUNNABLE && t.getState() != Thread.State.BLOCKED)) {
				continue;
			}
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().startsWith("com.rensazo.camu.")) {
					return true;
				}
			}
		}
		return false;
	}

	/** The top activity's shown windows, front first, ending with its own window. */
	private static List<View> windows() {
		Activity top = shownTop();
		View decor = top.getWindow().getDecorView();
		List<View> list = new ArrayList<View>();
		List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = all.size() - 1; i >= 0; i--) {
			View w = all.get(i);
			if (w != decor && w.isShown() && activityOf(w.getContext()) == top) {
				list.add(w);
			}
		}
		list.add(decor);
		return list;
	}

	private static Activity shownTop() {
		if (mStack.isEmpty()) {
			throw new IllegalStateException("the app has no activity left");
		}
		return top();
	}

	private static Activity activityOf(Context c) {
		while (c instanceof ContextWrapper) {
			if (c instanceof Activity) {
				return (Activity) c;
			}
			c = ((ContextWrapper) c).getBaseContext();
		}
		return null;
	}

	private static View findShown(String idName) {
		Activity top = shownTop();
		int id;
		if (idName.startsWith("android:")) {
			id = top.getResources().getIdentifier(idName.substring(8), "id", "android");
		} else {
			id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
		}
		if (id == 0) {
			throw new IllegalArgumentException("no view id named " + idName);
		}
		boolean hidden = false;
		// One on screen first: a pager keeps the pages next to the current one shown, off screen.
		for (int pass = 0; pass < 2; pass++) {
			for (View w : windows()) {
				View v = findShownIn(w, id, pass == 0);
				if (v != null) {
					return v;
				}
				hidden |= w.findViewById(id) != null;
			}
		}
		if (hidden) {
			throw new IllegalStateException("view " + idName + " is not shown in " + topName());
		}
		throw new IllegalStateException("no view " + idName + " in " + topName());
	}

	/**
	 * The first shown view with that id (several views may share an id, some hidden), only one
	 * with a part on screen if onScreen.
	 */
	private static View findShownIn(View v, int id, boolean onScreen) {
		if (!v.isShown()) {
			return null;
		}
		if (v.getId() == id && (!onScreen || v.getGlobalVisibleRect(new Rect()))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = findShownIn(g.getChildAt(i), id, onScreen);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String topName() {
		return top() == null ? "(none)" : top().getClass().getSimpleName();
	}
}
