package app.railway.control;

import app.station.listeners.Listener;
import java.util.Collection;

/**
 * Element collection that can also be operated through listeners of type L.
 */
public interface Controller2<T extends SpeedSource, L extends Listener> extends ElementCollection<T>, Operable<L> {

	public int getCount();

	public void setCount(int value);

	/**
	 * Makes the given items this collection's content, as a peer's full list (a SET message)
	 * does: items no longer listed are removed, listed ones not yet held are added.
	 */
	default void replaceAll(Collection<T> items) {
		for (T old : getAll()) {
			if (!items.contains(old)) {
				remove(old);
			}
		}
		for (T item : items) {
			if (!contains(item.getName())) {
				add(item);
			}
		}
	}

}
