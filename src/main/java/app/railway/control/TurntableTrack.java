/*
 * Models a turntable as a ring of numbered slots, some of which hold a connection. Slots half a
 * turn apart form one track: slot i in the first half pairs with i plus half the slot count. The
 * methods convert between slot numbers, the order of the connection list, and a dense index over
 * the pairs that have a connection at either end. DEFAULT has 48 slots and ten connections.
 */
package app.railway.control;

import app.util.ImmutableList2;
import app.util.ListFactory;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class TurntableTrack {

	public static final ImmutableList2<Connection2> EMPTY_CONNECTIONS = ImmutableList2.empty();
	private static final ImmutableList2<Connection2> DEFAULT_CONNECTIONS;
	public static final TurntableTrack DEFAULT;
	static {
		final List<Connection2> connections = ListFactory.newList();
		connections.add(Connection2.of( 0, TurntableDirection.BACKWARD));
		connections.add(Connection2.of( 2, TurntableDirection.BACKWARD));
		connections.add(Connection2.of( 4, TurntableDirection.BACKWARD));
		connections.add(Connection2.of( 6, TurntableDirection.BACKWARD));
		connections.add(Connection2.of( 8, TurntableDirection.BACKWARD));
		connections.add(Connection2.of(10, TurntableDirection.BACKWARD));
		connections.add(Connection2.of(12, TurntableDirection.BACKWARD));
		connections.add(Connection2.of(20));
		connections.add(Connection2.of(29));
		connections.add(Connection2.of(36));
		DEFAULT_CONNECTIONS = ImmutableList2.copyOf(connections);
		DEFAULT = new TurntableTrack(48, DEFAULT_CONNECTIONS);
	}

	private final ImmutableList2<Connection2> connections;
	private final Connection2[] slots;
	private final int connectionCount;

	public TurntableTrack(final int size, final Collection<Connection2> connections) {
		// Each connection's step must lie in 0 to size-1 or the array store throws. A repeated
		// step overwrites the earlier entry in slots, but both stay in the list.
		this.slots = new Connection2[size];
		this.connections = ImmutableList2.copyOf(connections);
		for (Connection2 connection : connections) {
			slots[connection.getStep()] = connection;
		}
		// Counts pairs with a connection at either end. In DEFAULT, mid is 24; steps 29 and 36
		// pair with 5 and 12, so the pairs 0, 2, 4, 5, 6, 8, 10, 12 and 20 give 9. With an odd
		// size, the last slot is never paired.
		final int mid = size >> 1;
		int trackCount = 0;
		for (int i = 0; i < mid; i++) {
			if (hasSlot(i) || hasSlot(i + mid)) {
				trackCount++;	
			}
		}
		this.connectionCount = trackCount;
	}
	
	public boolean hasSlot(final int slot) {
		return getSlot(slot) != null;
	}
	
	/**
	 * Dense index of a slot over both halves: first-half pairs are numbered first, then the
	 * opposite slots continue the count. In DEFAULT, slot 5 gives 3 and slot 24 gives 9. Returns
	 * -1 when the slot's pair has no connection.
	 */
	public int indexOf(final int slot) {
		final int step = getSlotCount();
		final int mid = step >> 1;
		// the index keeps counting from the first half into the second half
		int index = 0;
		for (int i = 0; i < mid; i++) {
			if (!hasSlot(i) && !hasSlot(i + mid)) {
				continue;
			}
			if (i == slot) {
				return index;
			}
			index++;
		}
		for (int i = mid; i < step; i++) {
			if (!hasSlot(i) && !hasSlot(i - mid)) {
				continue;
			}
			if (i == slot) {
				return index;
			}
			index++;
		}
		return -1;
	}
	
	/**
	 * Position in the connection list of the first connection whose step equals trackNumber, or -1
	 * if there is none.
	 */
	public int indexOfConnection(final int trackNumber) {
		final Iterator<Connection2> iterator = connections.iterator();
		int i = 0;
		while (iterator.hasNext()) {
			if (iterator.next().getStep() == trackNumber) {
				return i;
			}
			i++;
		}
		return -1;
	}
	
	/**
	 * Walks the occupied slots only and picks the trackIndex-th one, or its opposite slot when the
	 * state is not red. In DEFAULT, trackIndex 7 reaches slot 20; a non-red state gives (20 + 24)
	 * % 48 = 44.
	 */
	public int findFreeIndex(final int trackIndex, final AccessoryState3 state) {
		for (int i = 0, index = 0, len = getSlotCount(); i < len; i++) {
			if (!hasSlot(i)) {
				continue;
			}
			if (index == trackIndex) {
				if (!state.isRed()) {
					i += (len >> 1);
					return (i % len);
				}
				return i;
			}
			index++;
		}
		return -1;
	}

	/**
	 * Looks for the first occupied slot that is either the entry slot (RED) or its opposite exit
	 * (GREEN). Each other occupied slot passed adds one to the index, which starts at offset. In
	 * DEFAULT with offset 0 and slot 29, the exit is 5 (unoccupied), so eight occupied slots come
	 * first and the result is RED at 8. Returns null if neither end is occupied.
	 */
	public Address2 planSignal(final int offset, final int slot) {
		final int count = getSlotCount();
		final int exit = ((slot + (count >> 1)) % count);
		for (int i = 0, index = offset; i < count; i++) {
			if (!hasSlot(i)) {
				continue;
			}
			final AccessoryState3 aspect;
			if (i == slot) {
				aspect = AccessoryState3.RED;
			} else if (i == exit) {
				aspect = AccessoryState3.GREEN;
			} else {
				index++;
				continue;
			}
			return Address2.of(index, aspect);
		}
		return null;
	}
	
	public ImmutableList2<Connection2> getConnections() {
		return connections;
	}

	/**
	 * Counts connections, not slots; getSlotCount gives the ring length.
	 */
	public int size() {
		return connections.size();
	}

	/**
	 * No wrap-around: slot must lie in 0 to getSlotCount()-1.
	 */
	public Connection2 getSlot(final int slot) {
		return slots[slot];
	}

	public int getConnectionCount() {
		return connectionCount;
	}
	
	public int getSlotCount() {
		return slots.length;
	}

	/**
	 * Dense pair index for a slot at either end of its pair. In DEFAULT, slot 36 pairs with 12,
	 * the eighth occupied pair, so the result is 7. Returns -1 when the pair is empty.
	 */
	public int indexOfTrack(final int trackNumber) {
		final int mid = getSlotCount() >> 1;
		for (int i = 0, len = 0; i < mid; i++) {
			final int j = i + mid;
			if (!hasSlot(i) && !hasSlot(j)) {
				continue;
			}
			if (i == trackNumber || j == trackNumber) {
				return len;
			}
			len++;
		}
		return -1;
	}

	/**
	 * Returns the track number for the connection with the given index.
	 */
	public int getTrackAt(final int index) {
		return connections.get(index).getStep();
	}

	/**
	 * Inverse of indexOf: maps a dense position back to its slot, counting first-half pairs and
	 * then their opposites. In DEFAULT, position 3 gives slot 5 and position 9 gives slot 24.
	 */
	public int slotAt(final int position) {
		final int slotCount = getSlotCount();
		final int mid = slotCount >> 1;
		// the position keeps counting from the first half into the second half
		int count = 0;
		for (int i = 0; i < mid; i++) {
			if (!hasSlot(i) && !hasSlot(i + mid)) {
				continue;
			}
			if (count == position) {
				return i;
			}
			count++;
		}
		for (int i = mid; i < slotCount; i++) {
			if (!hasSlot(i) && !hasSlot(i - mid)) {
				continue;
			}
			if (count == position) {
				return i;
			}
			count++;
		}
		return -1;
	}

	/**
	 * Maps a dense pair index, passed as slot, to that pair's first-half slot, the inverse of
	 * indexOfTrack. In DEFAULT, 3 gives slot 5. Returns -1 past the last pair.
	 */
	public int trackIndexOf(final int slot) {
		final int mid = getSlotCount() >> 1;
		for (int i = 0, len = 0; i < mid; i++) {
			if (!hasSlot(i) && !hasSlot(i + mid)) {
				continue;
			}
			if (len == slot) {
				return i;
			}
			len++;
		}
		return -1;
	}
}
