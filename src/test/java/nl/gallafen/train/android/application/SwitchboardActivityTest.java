/*
 * Opens SwitchboardActivity against a server that serves a project with boards, and checks the
 * board pager. One test serves the sample project, finds the map view inside the pager, taps the
 * turnout's cell and waits for the server's turnout to switch. The other serves a two-board
 * project, swipes to the second board and taps back to the first. Boards reach the client
 * asynchronously, so the activity is built only after the client reports the expected number of
 * boards.
 */
package nl.gallafen.train.android.application;

import static nl.gallafen.train.android.application.AppHarness.within;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.drawing.Point;
import app.map.view.MapView;
import app.railway.control.TrackElement;
import app.railway.control.TurnoutState;
import nl.gallafen.android.application41.R;
import nl.gallafen.train.android.view.BoardPager;

/**
 * The switchboards of the server, as the menu's board action opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchboardActivityTest {
	private final AppHarness harness = new AppHarness();

	@After
	public void stop() {
		harness.stop();
	}

	/**
	 * Depth-first search of the view tree for the first MapView; returns null if there is none.
	 */
	private static MapView find(View view) {
		if (view instanceof MapView)
			return (MapView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				MapView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** The server's board shows as a page; a tap on its turnout switches the server's turnout. */
	@Test
	public void boardShowsAsPageAndATapSwitchesTheTurnout() throws Exception {
		harness.startServer("L1");
		TrackElement turnout = harness.serveSampleBoard();
		harness.serviceCreated();
		// The activity is built only once the client holds one board, so the pager has its page at
		// setup.
		assertTrue(within(8000, () -> harness.client() != null && harness.client().getLayout().getBoards().size() == 1));
		SwitchboardActivity activity = Robolectric.buildActivity(SwitchboardActivity.class).setup().get();
		BoardPager pager = activity.findViewById(R.id.board_pager);
		assertEquals(1, pager.getAdapter().a());
		assertEquals("Station", pager.getAdapter().a(0).toString());

		// the turnout's cell (3, 1) of 21 units, in screen pixels
		MapView map = find(pager);
		// toWorld maps screen pixels to world units. The world point of pixel (0, 0) is the
		// offset, and the x distance to pixel (1, 1) is the world units per pixel, used for both
		// axes.
		Point origin = map.getDelegate().toWorld(new Point(0, 0));
		double perPixel = map.getDelegate().toWorld(new Point(1, 1)).x - origin.x;
		// Cell centre (3 + 0.5) * 21 = 73.5 world units, minus the origin, divided by units per
		// pixel; with origin 0 and 0.5 units per pixel, x = 147 px. For y, 1.5 * 21 = 31.5 world
		// units.
		float x = (float) ((3.5 * 21 - origin.x) / perPixel);
		float y = (float) ((1.5 * 21 - origin.y) / perPixel);
		// The turnout starts STRAIGHT, so a change to DIVERGING can only come from the tap.
		assertEquals(TurnoutState.STRAIGHT, turnout.getState());
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point, 50 ms apart, form a tap.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idles the main looper through one second of simulated time, so anything the tap posted
		// with a delay runs before the polling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(within(5000, () -> turnout.getState() == TurnoutState.DIVERGING));
	}

	/**
	 * Sends down, a move at the midpoint and up, 20 ms apart, at a fixed height. That is a
	 * horizontal swipe from fromX to toX, or a tap when the two are equal.
	 */
	private static void touch(View view, float fromX, float toX, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, toX, y, 0));
	}

	/** A swipe to the left over the board strip shows the second board; a tap on its left title goes back. */
	@Test
	public void aSwipeTurnsToTheSecondBoard() throws Exception {
		harness.startServer("L1");
		harness.serveProject("/nl/gallafen/train/android/application/boards.tcd");
		harness.serviceCreated();
		assertTrue(within(8000, () -> harness.client() != null && harness.client().getLayout().getBoards().size() == 2));
		SwitchboardActivity activity = Robolectric.buildActivity(SwitchboardActivity.class).setup().get();
		BoardPager pager = activity.findViewById(R.id.board_pager);
		View strip = activity.findViewById(R.id.board_strip);
		// The vertical middle of the strip, so the gestures land over the board strip.
		float y = strip.getTop() + strip.getHeight() / 2f;
		int width = pager.getWidth();
		assertEquals(0, pager.getCurrentItem());

		// From 80% to 20% of the width: a left swipe of 60% of the width that turns to page 1.
		touch(pager, 0.8f * width, 0.2f * width, y);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Depot", pager.getAdapter().a(pager.getCurrentItem()).toString());

		// fromX equals toX, so this is a tap at 10% of the width, over the left title; it goes
		// back to page 0.
		touch(pager, 0.1f * width, 0.1f * width, y);
		assertEquals(0, pager.getCurrentItem());
	}
}
