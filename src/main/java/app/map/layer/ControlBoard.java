package app.map.layer;

import app.railway.control.TrackElement;
import app.railway.control.TurnoutState;
import app.util.ImmutableSet;

/**
 * Represents a switch on the track.
 */
public final class ControlBoard extends TurnoutSet
		implements CellKind {
	/**
	 * Creates a new switch.
	 * 
	 * @param host
	 *            element which hosts the switch
	 * @param disabled
	 *            states passed to the base
	 */
	public ControlBoard(final TrackElement host,
			final ImmutableSet<TurnoutState> disabled) {
		// All behaviour comes from TurnoutSet; this class only adds the CellKind marker.
		super(host, disabled);
	}
}
