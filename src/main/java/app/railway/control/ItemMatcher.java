/*
 * Extends the controller contract with item bookkeeping keyed by a property type. It adds id
 * registration, filtering into an immutable list, and permission checks before adding or removing.
 * Items are placed either by index or by comparator.
 */
package app.railway.control;

import app.station.listeners.Listener;
import app.util.ImmutableList2;
import java.util.Collection;

public interface ItemMatcher<T extends SpeedSource, G extends NamedProperty, L extends Listener> extends Controller2<T, L> {

	void addItem(T item, G type, int index);

	void addItemWith(T item, G type, Object comparator);

	void putItem(String id, T property);

	void removeItem(T item, G type, Object comparator);

	ImmutableList2<T> filter(Collection<T> items);

	boolean canAdd(T item);

	boolean canRemove(T item);
}
