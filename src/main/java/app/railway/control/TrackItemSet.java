/*
 * Immutable KeyedWaitSet of Occupancy2 items keyed by Segment and held in an ImmutableList2. The
 * base class builds its results through fromItems and empty, which here return a new set or the
 * shared EMPTY.
 */
package app.railway.control;

import accessory.KeyedWaitSet;
import app.util.ImmutableList2;

public final class TrackItemSet extends KeyedWaitSet<Segment, Occupancy2, TrackItemSet> {
	public static final TrackItemSet EMPTY = new TrackItemSet(ImmutableList2.empty());

	private TrackItemSet(final ImmutableList2<Occupancy2> items) {
		super(items);
	}

	static public TrackItemSet of(Occupancy2... items) {
		// No items gives the shared EMPTY instead of a new set.
		if (items.length == 0) return TrackItemSet.EMPTY;
		else return new TrackItemSet(ImmutableList2.of(items));
	}

	@Override
	protected final TrackItemSet fromItems(ImmutableList2<Occupancy2> newList) {
		return new TrackItemSet(newList);
	}

	@Override
	protected final TrackItemSet empty() {
		return EMPTY;
	}
}
