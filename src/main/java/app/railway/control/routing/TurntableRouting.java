/*
 * Works out turntable bridge positions: which slot the bridge's other end faces, found by adding
 * half the slot count, and which slot the bridge stands at now, read from the turntable's state
 * step.
 */
package app.railway.control.routing;

import app.railway.control.Turntable;
import app.railway.control.TurntableTrack;

/**
 * Track positions of a turntable bridge: slots are the steps of the layout, and the bridge's
 * other end lies half a turn away.
 */
public final class TurntableRouting {

	private TurntableRouting() {
	}

	/** The slot at the other end of the bridge from the given slot. */
	public static int oppositeIndex(TurntableTrack layout, int slot) {
		int count = layout.getSlotCount();
		// Integer division gives half a turn. With 24 slots, slot 20 maps to (20 + 12) % 24 = 8.
		// An odd count such as 5 rounds the half down to 2, and a count of 0 throws
		// ArithmeticException.
		return (slot + count / 2) % count;
	}

	/** The slot the turntable's bridge stands at now. */
	public static int getStateIndex(Turntable turntable) {
		return turntable.getState().getStep();
	}
}
