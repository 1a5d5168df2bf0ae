/*
 * Turnout set built from a track element and its current turnout states, also usable as a shaped
 * item.
 */
package app.map.layer;

import app.railway.control.TrackElement;
import app.railway.control.TurnoutState;
import app.util.ImmutableSet;

public final class ListedStep extends TurnoutSet implements ShapedItem {

	public ListedStep(TrackElement delegate,
			ImmutableSet<TurnoutState> currentState) {
		super(delegate, currentState);
	}
}
