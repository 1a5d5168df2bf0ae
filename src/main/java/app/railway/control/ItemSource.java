/*
 * Describes a countable group of items that can copy its members into a collection. It fulfils
 * PortSource by forwarding size2 to count and collectPorts to addAllTo, so an implementer writes
 * count, contains and addAllTo and gets those two PortSource methods from them.
 */
package app.railway.control;

import java.util.Collection;

/**
 * A group of items: the blocks of a route group, the feedbacks of a feedback set.
 */
public interface ItemSource<T> extends PortSource<T> {
	int count();

	boolean contains(T item);

	void addAllTo(Collection<? super T> collection);

	/** PortSource's name for count(): the same collection under the other interface. */
	@Override
	default int size2() {
		return count();
	}

	/** PortSource's name for addAllTo. */
	@Override
	default void collectPorts(Collection<? super T> collection) {
		addAllTo(collection);
	}
}
