/*
 * Immutable list of TrainType entries that answers which entry applies to a vehicle key. Each
 * instance builds a KeyIndex over its entries and picks a fallback once, in the constructor.
 * getByKey asks the index and uses the fallback when the index yields null. Removing by key
 * returns a new instance, this, or EMPTY.
 */
package app.railway.control;

import app.util.ImmutableList2;
import app.util.KeyIndex;
import java.util.Collection;
import java.util.Iterator;

/**
 * Set-like list of TrainTypes
 * 
 * 
 */
public final class StationTrainTypes implements Iterable<TrainType>, PortSource<Vehicle2> {

	/**
	 * Built through the constructor with no entries, so its fallback is TrainType.ALTERNATE.
	 */
	public static StationTrainTypes EMPTY = empty();

	private static StationTrainTypes empty() {
		ImmutableList2<TrainType> types = ImmutableList2.empty();
		return new StationTrainTypes(types);
	}

	public static StationTrainTypes of(Collection<TrainType> types) {
		if (types == null || types.isEmpty()) { return EMPTY; }
		return new StationTrainTypes(ImmutableList2.copyOf(types));
	}

	public static StationTrainTypes ofPrefix(TrainType[] types, int size) {
		if (size == 0) { return EMPTY; }
		// Only the first size elements of the array are kept; a size of 0 returns EMPTY without
		// reading the array.
		ImmutableList2<TrainType> prefix = ImmutableList2.copyOfRange(types, 0, size);
		return new StationTrainTypes(prefix);
	}

	private final ImmutableList2<TrainType> types;

	private final KeyIndex<Vehicle2, TrainType> byKey;

	/** Used for all other train types */
	private final TrainType fallback;

	private StationTrainTypes(ImmutableList2<TrainType> types) {
		this.types = types;
		this.byKey = KeyIndex.build(types);
		this.fallback = findFallback(types);
	}

	/**
	 * The fallback is the first entry whose key is null. An empty list uses ALTERNATE, and a list
	 * where every entry has a key uses DEFAULT.
	 */
	private static TrainType findFallback(ImmutableList2<TrainType> types) {
		if (types.isEmpty()) { return TrainType.ALTERNATE; }
		for (TrainType type : types) {
			if (type.getTypeKey() == null) {
				return type;
			}
		}
		return TrainType.DEFAULT;
	}

	@Override
	public int size2() {
		return types.size();
	}

	public TrainType getByKey(Vehicle2 type) {
		TrainType found = byKey.get(type);
		return found == null ? fallback : found;
	}

	public StationTrainTypes without(Vehicle2 key) {
		// Keys are compared by reference. For entries A(k), B(null), C(k), without(k) counts 2,
		// sizes the array to 1 and returns [B], which keeps the original order.
		int matches = 0;
		for (TrainType type : types) {
			if (type.getTypeKey() == key) {
				++matches;
			}
		}
		if (matches == 0) { return this; }

		final int size = types.size();
		int newSize = size - matches;
		// Removing every entry returns the shared EMPTY instead of a new empty list.
		if (newSize == 0) { return EMPTY; }

		TrainType[] items = new TrainType[newSize];
		int i = 0;
		for (TrainType type : types) {
			if (type.getTypeKey() != key) {
				items[i++] = type;
			}
		}
		return new StationTrainTypes(ImmutableList2.of(items));
	}

	@Override
	public void collectPorts(Collection<? super Vehicle2> out) {
		for (TrainType typ : types) {
			// Entries without a key, such as a fallback entry, add nothing.
			Vehicle2 key = typ.getTypeKey();
			if (key != null) {
				out.add(key);
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		// self check
		if (this == o) { return true; }
		// null check
		if (o == null) { return false; }
		// type check
		if (StationTrainTypes.class != o.getClass()) { return false; }
		StationTrainTypes m = (StationTrainTypes) o;
		return this.types.contentEquals(m.types);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Works out to 31 plus the list's hash.
		result = prime * result + types.hashCode();
		return result;
	}

	public boolean isEmpty() {
		return types.isEmpty();
	}

	@Override
	public Iterator<TrainType> iterator() {
		return types.iterator();
	}

	public int size() {
		return types.size();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Station train types:");
		for (TrainType trainTypeConfig : types) {
			Vehicle2 key = trainTypeConfig.getTypeKey();
			sb.append("\nTrainType name=").append(key != null ? key.getName() : "none");
		}
		return sb.toString();
	}
}
