/*
 * A route sequence for a single station, whose blocks come from the station's current mode.
 * getBlocks filters those blocks by sequence kind in two passes, one to size the array and one to
 * fill it, while iteration and size use the mode's blocks unfiltered. It holds no sections,
 * reports the STATION cursor, returns itself for any subsequence trigger, and yields null when
 * asked to start from its own station. Two sets are equal only when they hold the same station
 * instance.
 */
package app.flow.path;

import app.railway.control.Block;
import app.railway.control.DirectedElement;
import app.railway.control.StationBlock;
import app.railway.control.Train;
import app.util.ImmutableList2;

import java.util.Collection;
import java.util.Iterator;

public final class StationSet extends RouteSequence {

	private final Train station;

	public StationSet(Train station) {
		super();
		this.station = station;
	}

	@Override
	public ImmutableList2<DirectedElement> getBlocks(SequenceKind kind) {
		final Collection<StationBlock> blocks = station.getMode().getBlocks();
		int total;
		switch (kind) {
			// WAIT counts reserved blocks, PASS counts blocks with passengers, and any other kind
			// counts them all.
			case WAIT:
				total = 0;
				for (StationBlock item : blocks) {
					if (item.isReserved()) {
						++total;
					}
				}
				break;
			case PASS:
				total = 0;
				for (StationBlock item : blocks) {
					if (item.hasPassengers()) {
						++total;
					}
				}
				break;
			default:
				total = blocks.size();
				break;
		}
		// When nothing matches, the empty list is returned and no array is built.
		if (total == 0) {
			return ImmutableList2.empty();
		}
		final DirectedElement[] elements = new DirectedElement[total];
		int index;
		// The second pass must use the same tests as the first so the filled slots match the
		// counted total.
		switch (kind) {
			case WAIT:
				index = 0;
				for (StationBlock item : blocks) {
					if (item.isReserved()) {
						elements[index++] = item.getElement();
					}
				}
				break;
			case PASS:
				index = 0;
				for (StationBlock item : blocks) {
					if (item.hasPassengers()) {
						elements[index++] = item.getElement();
					}
				}
				break;
			default:
				index = 0;
				for (StationBlock item : blocks) {
					elements[index++] = item.getElement();
				}
				break;
		}
		// Copying up to index keeps only filled slots; with 3 of 5 blocks reserved, WAIT yields a
		// 3-element list.
		return ImmutableList2.copyOfRange(elements, 0, index);
	}

	@Override
	public boolean contains(Block block) {
		return station.getMode().contains(block);
	}

	@Override
	public boolean containsStation(Train station) {
		// Identity comparison, the same test equals uses.
		return this.station == station;
	}

	@Override
	public RouteSequence subsequenceFrom(Block trigger) {
		return this;
	}

	@Override
	public ElementType getCursor() {
		return ElementType.STATION;
	}

	@Override
	public void collectSections(Collection<? super Block> items) {
		// do nothing
	}

	public Train getStation() {
		return station;
	}

	@Override
	public RouteSequence fromStation(Train station) {
		// Starting from its own station leaves nothing, signalled by null; any other station keeps
		// this set whole.
		return this.station == station ? null : this;
	}

	@Override
	public void collectStations(Collection<? super Train> items) {
		items.add(station);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final StationSet that = (StationSet) obj;
		return station == that.station;
	}

	@Override
	public int hashCode() {
		// Equal sets share one station instance, so they always produce the same hash.
		return station.hashCode();
	}

	@Override
	public Iterator<DirectedElement> iterator() {
		// Reads the mode's blocks afresh on each call and, unlike getBlocks, applies no kind
		// filter.
		final ImmutableList2 stations = station.getMode().getBlocks();
		return new StationIterator(this, stations);
	}

	@Override
	public int size() {
		// Counts all of the mode's blocks, whatever kind a caller might filter by.
		return station.getMode().size();
	}

	@Override
	public String toString() {
		return "Station: " + station.getName();
	}

}
