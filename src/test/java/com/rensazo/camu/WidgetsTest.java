package com.rensazo.camu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import java.util.Arrays;

/**
 * The app's own widgets: the auto-shoot wheel, the turning camera menu, the crop list, the
 * keyboard watch of the text bar, and the layout rules of RotateLayout, HorizontalListView and
 * SquareImageButton. Touches go through the widgets' own event handling.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		CamuHost.install();
	}

	/** A finger put down at (x0, y0), moved in four steps to (x1, y1) and lifted there. */
	private static void drag(View target, float x0, float y0, float x1, float y1) {
		target.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 4; i++) {
			target.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
		}
		target.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void autoShootWheelSetsTheCountTheShutterWaits() {
		// Row i of the wheel shows min + i.
		SelectorWheelView.NumericSelectorWheelAdapter numbers = new SelectorWheelView.NumericSelectorWheelAdapter(mContext, 1, 3);
		assertEquals("3", ((TextView) numbers.getItem(2, null, null)).getText().toString());

		Activity a = CamuHost.start();
		CamuHost.tap("ca_menuButton");
		CamuHost.tap("cm_auto");
		CamuCameraAutoShootView shots = (CamuCameraAutoShootView) a.findViewById(R.id.ca_autoshootView);
		View wheel = a.findViewById(R.id.asv_numberWheel);
		int[] at = new int[2];
		wheel.getLocationInWindow(at);
		float x = at[0] + wheel.getWidth() / 2f;
		float mid = at[1] + wheel.getHeight() / 2f;
		float row = wheel.getHeight() / 4f;

		// 1 stands in the middle; a tap on the row below picks 2, a drag up by a row then 3.
		assertEquals(1, shots.getAutoShootCnt());
		drag(a.getWindow().getDecorView(), x, mid + row, x, mid + row);
		assertEquals(2, shots.getAutoShootCnt());
		drag(a.getWindow().getDecorView(), x, mid, x, mid - row);
		assertEquals(3, shots.getAutoShootCnt());

		// The shutter starts a timer of that many seconds, then the photo is taken (half a second
		// either side: the host's clock also moves while animations run).
		CamuHost.tap("ca_shutterButton");
		CamuHost.waitFor(2500);
		assertEquals(CamuLib.CAMERAUIMODE_NORMAL, ShadowCamuLib.getUiState());
		CamuHost.waitFor(1000);
		assertEquals(CamuLib.CAMERAUIMODE_POSTEDITANDSHARE, ShadowCamuLib.getUiState());
	}

	@Test
	public void cameraMenuTurnsWithTheDeviceAndTakesTouchesTurned() {
		Activity a = CamuHost.start();
		CamuHost.tap("ca_menuButton");
		View grid = a.findViewById(R.id.cmp_grid);

		// Gravity along +x: the device stands with its right side up, so the menu turns with it
		// and its top row (flash, timer, blur) runs down the right side.
		CameraTest.turn(9.8f, 0f);

		// The right middle cell now holds the timer (unturned it would be split).
		int[] at = new int[2];
		((View) grid.getParent()).getLocationInWindow(at);
		CameraTest.tapAt(a.getWindow().getDecorView(), at[0] + grid.getLeft() + grid.getWidth() * 5 / 6f,
				at[1] + grid.getTop() + grid.getHeight() / 2f);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ca_autoshootView).getVisibility());
	}

	/** The three crop choices share the list's width (CameraEditTest taps them). */
	@Test
	public void cropListSharesItsWidth() {
		Activity a = CamuHost.start();
		CamuHost.tap("ca_shutterButton");
		CamuHost.tap("ctb_zoomBtn");
		HorizontalListView list = (HorizontalListView) a.findViewById(R.id.ctz_listView);
		assertEquals(3, list.getChildCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(list.getWidth() / 3, list.getChildAt(i).getWidth());
		}
	}

	@Test
	public void horizontalListScrollsSidewaysAndTapsHitTheScrolledItem() {
		HorizontalListView list = new HorizontalListView(mContext, null);
		list.setAdapter(new ArrayAdapter<String>(mContext, 0, Arrays.asList("0123456789".split(""))) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = new View(mContext);
				v.setLayoutParams(new ViewGroup.LayoutParams(100, 10));
				return v;
			}
		});
		final int[] clicked = {-1};
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clicked[0] = position;
			}
		});
		list.measure(View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 250, 40);

		// Items keep their own width and take the list's height.
		assertEquals(300, list.getChildAt(3).getLeft());
		assertEquals(100, list.getChildAt(3).getWidth());
		assertEquals(40, list.getChildAt(3).getHeight());

		drag(list, 200, 20, 50, 20);
		assertEquals(150, list.getScrollX());
		drag(list, 60, 20, 60, 20);
		assertEquals(2, clicked[0]);
		// No further than the last item's right edge.
		drag(list, 240, 20, -2000, 20);
		assertEquals(750, list.getScrollX());
	}

	@Test
	public void rotateLayoutSwapsSizesAndTurnsTouchesCounterClockwise() {
		RotateLayout layout = new RotateLayout(mContext, null);
		View child = new View(mContext);
		final float[] down = new float[2];
		child.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				down[0] = e.getX();
				down[1] = e.getY();
				return true;
			}
		});
		RotateLayout.LayoutParams lp = new RotateLayout.LayoutParams(100, 20);
		lp.mAngle = 90;
		layout.addView(child, lp);

		int free = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		layout.measure(free, free);
		assertEquals(20, layout.getMeasuredWidth());
		assertEquals(100, layout.getMeasuredHeight());
		assertEquals(100, child.getMeasuredWidth());

		int exact = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
		layout.measure(exact, exact);
		layout.layout(0, 0, 100, 100);
		// Turned, the child stands upright in the middle: (10, 50) misses it; (50, 10) hits its
		// right end, which a counter-clockwise turn brings to the top.
		drag(layout, 10, 50, 10, 50);
		assertEquals(0, down[0], 0);
		drag(layout, 50, 10, 50, 10);
		assertEquals(90, down[0], 0.5);
		assertEquals(10, down[1], 0.5);
	}

	@Test
	public void squareImageButtonMeasuresSquare() {
		SquareImageButton b = new SquareImageButton(mContext);
		b.measure(View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		assertEquals(50, b.getMeasuredWidth());
		assertEquals(50, b.getMeasuredHeight());
		b.measure(View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(80, b.getMeasuredHeight());
	}

	@Test
	public void textBarClosesWhenTheKeyboardCloses() {
		Activity a = CamuHost.start();
		CamuHost.tap("ca_shutterButton");
		CamuHost.tap("ctb_textBtn");
		View bar = a.findViewById(R.id.tt_barRoot);
		assertEquals(View.VISIBLE, bar.getVisibility());

		// The keyboard covers the lower 200 px of the window (its visible frame shrinks), then
		// goes away; each change comes with a layout of the window.
		View root = a.findViewById(R.id.ca_root);
		int height = root.getRootView().getHeight();
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height - 200);
		root.requestLayout();
		CamuHost.waitFor(100);
		assertEquals(View.VISIBLE, bar.getVisibility());
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height);
		root.requestLayout();
		CamuHost.waitFor(100);
		assertEquals(View.GONE, bar.getVisibility());
	}
}
