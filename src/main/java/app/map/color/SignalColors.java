/*
 * Shared colours and tint filters for drawing signals and routes on the map, plus two helpers that
 * choose a colour from a signal's or route's state.
 */
package app.map.color;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import app.railway.control.Block;
import app.flow.path.RouteState;

public final class SignalColors {

	public static final int accentColor   = Color.rgb(16,  128, 255);
	public static final int warnColor     = Color.rgb(255, 224, 128);

	/**
	 * SRC_IN keeps the drawable's alpha and replaces its colour, so tinted icons become solid
	 * accent or warning shapes.
	 */
	public static final ColorFilter accentFilter = new PorterDuffColorFilter(accentColor,
			PorterDuff.Mode.SRC_IN);
	public static final ColorFilter warnFilter   = new PorterDuffColorFilter(warnColor,
			PorterDuff.Mode.SRC_IN);

	// purple
	public static final int finishingColor  = Color.rgb(128,  0, 128);

	/**
	 * ALARM gives red and OFF gives gray, whatever the other state. Otherwise a signal that is on
	 * and enabled gets the caller's colour, one that is on but disabled gets dark gray, and one
	 * that is off gets gray.
	 */
	public static int signalColor(Block signal, int color) {
		switch(signal.getTiming()) {
			case ALARM:
				return Color.RED;
			case OFF:
				return Color.GRAY;
			default:
				if(signal.isOn()) {
					return (signal.isEnabled() ? color : Color.DKGRAY);
				}
				else {
					return Color.GRAY;
				}
		}
	}

	/**
	 * For example, routeStateColor(state, Color.GREEN) returns green unless the route is ACTIVE
	 * (red) or FINISHING (purple).
	 */
	public static int routeStateColor(RouteState state, int color) {
		switch(state) {
			case ACTIVE:
				return Color.RED;
			case FINISHING:
				return SignalColors.finishingColor;
			default:
				return color;
		}
	}

}
