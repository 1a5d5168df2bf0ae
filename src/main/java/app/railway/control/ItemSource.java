package app.railway.control;

import java.util.Collection;

/**
 * A group of items: the blocks of a route group, the feedbacks of a feedback set.
 */
public interface ItemSource<T> {
	int count();

	boolean contains(T item);

	void addAllTo(Collection<? super T> collection);
}
