/*
 * Looks up the attribute bound to a key: the bindings are copied and sorted by ORDER once, then
 * found by binary search on the key.
 */
package app.railway.control;

import app.util.DequeList;
import app.util.KeyBinding;
import app.util.KeyExtractor;
import java.util.Collection;
import java.util.Comparator;

public final class KeyMappingSet {
	/**
	 * Pulls the key out of a Binding so that binarySearch can compare it with a KeyBinding. It
	 * must order keys the same way ORDER sorts the list, or lookups miss.
	 */
	private static final KeyExtractor<KeyBinding, Binding> KEY_ORDER = new BindingKeyExtractor();
	public final static Comparator<Binding> ORDER = new KeyComparator();

	private final DequeList<Binding> mappings; // sorted 

	public KeyMappingSet(Collection<Binding> mappings) {
		this.mappings = DequeList.copyOf(mappings);;
		this.mappings.sort(ORDER);
	}

	private final int indexOfKey(KeyBinding key) {
		return mappings.binarySearch(key, KEY_ORDER);
	}
	
	public Attribute2<?, ?> getMapping(KeyBinding key) {
		int index = indexOfKey(key);
		// A negative search result means no binding for the key, so null.
		return index < 0 ? null : mappings.get(index).getType();
	}

	@Override
	public String toString() {
		return "KeyMappings: " + mappings;
	}

}
