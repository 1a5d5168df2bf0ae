package app.railway.control;

import app.util.ImmutableList2;
import app.util.ImmutableSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Represents the aggregated actions of the components connected to a segment.
 */
public final class Mappings implements Iterable<RelayState2>, PortSource<Controller> {
	/**
	 * The empty action list.
	 */
	public static final Mappings EMPTY = new Mappings(ImmutableList2.< RelayState2 >empty());
	/** The immutable list of relay actions for a given segment state. */
	private final ImmutableList2<RelayState2> mappings;
	/** The relay types. */
	private final ImmutableSet<TaskHolder> relayTypes;
	/**
	 * Basic constructor.
	 * @param mappings the immutable list of segment state + relays.
	 */
	private Mappings(ImmutableList2<RelayState2> mappings) {
		// relayTypes is the union of the holders across all states, built once here.
		this.mappings = mappings;
		ImmutableSet<TaskHolder> types = ImmutableSet.empty();
		for (RelayState2 u : mappings) {
			for (TaskLink s : u) {
				types = types.plus(s.getHolder());
			}
		}
		relayTypes = types;
	}
	
	/**
	 * Create from the given mappings.
	 * @param mappings the list of mappings
	 * @return the merged relay actions
	 */
	public static Mappings of(List<RelayState2> mappings) {
		// Null or empty input returns the shared EMPTY.
		if (mappings == null || mappings.isEmpty()) {
			return EMPTY;
		}
		return new Mappings(ImmutableList2.copyOf(mappings));
	}
	/**
	 * Create from the given mappings.
	 * @param mappings the list of mappings
	 * @return the merged relay actions
	 */
	public static Mappings of(RelayState2... mappings) {
		if (mappings == null || mappings.length == 0) {
			return EMPTY;
		}
		return new Mappings(ImmutableList2.of(mappings));
		
	}
	/**
	 * Counts distinct relay types, not mappings. Three states sharing the same two holders give
	 * `size2()` 2 and `size()` 3.
	 */
	@Override
	public int size2() {
		return relayTypes.size();
	}
	/**
	 * Retrieve a relay action record by the specified segment state.
	 * @param state the state 
	 * @return the relay action record or null if not found
	 */
	public RelayState2 getMapping(StateValue state) {
		// The first mapping whose state equals wins, and null is returned when none does. `state`
		// must not be null.
		for (RelayState2 tf : mappings) {
			if (state.equals(tf.getState())) {
				return tf;
			}
		}
		return null;
	}
	/**
	 * Tests if the relay action is specified with the given type.
	 * @param type the accessory type
	 * @return the flag
	 */
	public boolean containsRelay(TaskHolder type) {
		return relayTypes.contains(type);
	}
	/**
	 * Returns this object without the specified type.
	 * @param type the accessory type to remove
	 * @return the new relay action specification.
	 */
	public Mappings withoutRelay(TaskHolder type) {
		// Returns this when no state uses the type. Otherwise each state drops its first relay of
		// that type; states keep their order and count even if they end up empty.
		if (!containsRelay(type)) {
			return this;
		}
		int sz = mappings.size();
		RelayState2[] list = new RelayState2[sz];
		for (int i = 0; i < sz; i++) {
			list[i] = mappings.get(i).withoutRelay(type);
		}
		return new Mappings(ImmutableList2.of(list));
		
	}
	/** @return the set of relay types. */
	public ImmutableSet<TaskHolder> getRelayTypes() {
		return relayTypes;
	}
	@Override
	public void collectPorts(Collection<? super Controller> output) {
		for (TaskHolder rf : relayTypes) {
			// Holders already in output are skipped, so collecting from several sources adds each
			// holder once.
			if (!output.contains(rf)) {
				output.add(rf);
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		Mappings uf = (Mappings)obj;
		// Only the list is compared; relayTypes is derived from it.
		return mappings.contentEquals(uf.mappings);
	}

	@Override
	public int hashCode() {
		return mappings.hashCode();
	}
	/**
	 * @return true if empty
	 */
	public boolean isEmpty() {
		return mappings.isEmpty();
	}
	@Override
	public Iterator<RelayState2> iterator() {
		return mappings.iterator();
	}
	/**
	 * @return the number of elements
	 */
	public int size() {
		return mappings.size();
	}
	@Override
	public String toString() {
		return "Mappings: " + mappings;
	}
}
