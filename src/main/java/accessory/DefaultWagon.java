/*
 * Server-side wagon that reacts when its train, or a block it was permitted on, goes away.
 */
package accessory;

import app.railway.control.Block;
import app.railway.control.Segment;

/**
 * The wagon of a server or stand-alone layout (WagonSet creates it); the client's wagon is
 * AccessoryDecoderManager.
 */
public final class DefaultWagon extends AbstractWagon {

	public DefaultWagon(String name, String description, boolean active) {
		super(name, description, active);
	}

	/** The wagon's train is gone (WagonSegmentForwarder); other trains are ignored. */
	void removeFrom(Segment train) {
		// The trains are compared by identity, so only the exact train object the wagon holds
		// clears it.
		if (train == getFunctions2()) {
			addSegment(null);
		}
	}

	/** A block the wagon was permitted on is gone (WagonBlockForwarder). */
	void assignLane(Block block) {
		// The filter is replaced by the permitted blocks minus the block that is gone.
		setFilter(getFilter().without(block));
	}
}
