/*
 * Visits group nodes and collects into a shared list each track position, facing the side opposite
 * the node's, whose route the router reports available; nodes with no content add nothing.
 */
package app.flow.path;

import app.railway.control.GroupSide;
import app.railway.control.TrackPosition2;
import app.railway.control.Target;
import c.a.m.e.node.GroupNode2;
import c.a.m.e.node.Mapper;
import app.util.DequeList;

class CandidateCollector implements Mapper<GroupNode2> {

	final RandomRouter router;
	final DequeList candidates;

	CandidateCollector(RandomRouter router, DequeList candidates) {
		this.router = router;
		this.candidates = candidates;
	}

	@Override
	public GroupNode2 map(GroupNode2 location) {
		Target signal = (Target) location.getContent();
		if (signal != null) {
			// The availability check and the new position both use the opposite side, not the
			// node's own side.
			final GroupSide side = location.getSide().opposite();
			if (router.isRouteAvailable(signal, side)) {
				TrackPosition2 position = new TrackPosition2(signal, side);
				// A position already in the list is skipped, so visiting the same signal and side
				// twice adds it once.
				if (!candidates.contains(position)) {
					candidates.add(position);
				}
			}
		}
		// The null return carries nothing; the collected positions live only in the list given to
		// the constructor.
		return null;
	}

}
