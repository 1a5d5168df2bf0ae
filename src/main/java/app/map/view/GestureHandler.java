/*
 * Turns gestures on a MapView into taps and panning.
 */
package app.map.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

class GestureHandler extends GestureDetector.SimpleOnGestureListener {

	final MapView view;

	GestureHandler(MapView view) {
		this.view = view;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// A double tap is sent as a confirmed two-tap pick. A shown press is sent as an
		// unconfirmed single tap, before the single tap is confirmed.
		this.view.dispatchTap(e, 2, true);
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// GestureDetector delivers the rest of a gesture only when onDown returns true.
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Scroll distances run against the finger's motion, so they are negated to move the map
		// with it; updateOffset then applies the new position.
		this.view.getDelegate().moveBy(-distanceX, -distanceY);
		this.view.getDelegate().updateOffset();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		this.view.dispatchTap(e, 1, false);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		this.view.dispatchTap(e, 1, true);
		return true;
	}

}
