package app.railway.control;

import app.util.ImmutableList2;
import java.util.Iterator;
import java.util.List;

/**
 * Represents the state of the segment's receivers.
 */
public final class RelayState2 implements Iterable<TaskLink> {
	/** The segment state, the key. */
	private final StateValue state;
	/** The immutable list of relays. */
	private final ImmutableList2<TaskLink> relays;
	/**
	 * Private constructor.
	 * @param state the segment state
	 * @param relays the list of relays for this segment state
	 */
	private RelayState2(StateValue state, ImmutableList2<TaskLink> relays) {
		this.state = state;
		this.relays = relays;
	}
	
	/**
	 * Factory method.
	 * @param state the segment state
	 * @param relays the list of accessory actions
	 * @return the segment state relation
	 */
	public static RelayState2 of(StateValue state, List<TaskLink> relays) {
		// Builds from the list form; the varargs overload below takes an array instead.
		return new RelayState2(state, ImmutableList2.copyOf(relays));
	}
	/**
	 * Factory method.
	 * @param state the segment state
	 * @param relays the list of accessory actions
	 * @return the segment state relation
	 */
	public static RelayState2 of(StateValue state, TaskLink... relays) {
		return new RelayState2(state, ImmutableList2.of(relays));
	}
	/**
	 * Retrieve the position of the given accessory type.
	 * @param type the accessory type
	 * @return the position or NONE if the accessory type is not connected to the segment
	 */
	public AccessoryState getRelayPosition(TaskHolder type) {
		// Holders are compared by identity and the first match wins. Returns NONE when no relay
		// matches, including when the list is empty.
		for (TaskLink sf : relays) {
			if (sf.getHolder() == type) {
				return sf.getTarget();
			}
		}
		return AccessoryState.NONE;
	}
	/**
	 * @return the segment state of the accessory actions
	 */
	public StateValue getState() {
		return state;
	}
	/**
	 * Compare the segment state and relay actions.
	 * @param other the other actions
	 * @return true if both the segment's states and relay action contents are the same.
	 */
	public boolean sameRelays(RelayState2 other) {
		// `other` must not be null, and the state here must not be null, because both are
		// dereferenced. The order of relays matters in the content comparison.
		return state.equals(other.state)
				&& relays.contentEquals(other.relays);
	}
	
	/**
	 * @return the number of relays
	 */
	public int size() {
		return relays.size();
	}
	/**
	 * Returns the index of the relay with the given type.
	 * @param type the accessory relay type
	 * @return the index or -1 if not found
	 */
	public int indexOfRelay(TaskHolder type) {
		// The result is the position in iteration order, e.g. the third relay gives 2.
		int i = 0;
		for (TaskLink sf : relays) {
			if (sf.getHolder() == type) {
				return i;
			}
			i++;
		}
		return -1;
	}
	/**
	 * Remove the relay specified by the holder.
	 * @param type the type to remove
	 * @return this object if no such relay or the modified object otherwise
	 */
	public RelayState2 withoutRelay(TaskHolder type) {
		// Only the first relay with this holder is removed. When none is found, the same object is
		// returned, so an identity check tells the caller nothing changed.
		int index = indexOfRelay(type);
		if (index < 0) {
			return this;
		}
		return new RelayState2(
			state,
			relays.removeAt(index)
		);
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return sameRelays((RelayState2)obj);
	}

	@Override
	public int hashCode() {
		// Built from the same state and list that equals compares.
		return state.hashCode() ^ relays.hashCode();
	}
	@Override
	public Iterator<TaskLink> iterator() {
		return relays.iterator();
	}
	@Override
	public String toString() {
		return "State=" + state + ", relays=" + relays;
	}
}
