/*
 * Orders bindings by the natural ordering of their keys.
 */
package app.railway.control;

import java.util.Comparator;

final class KeyComparator implements Comparator<Binding> {

	@Override
	public int compare(Binding lhs, Binding rhs) {
		return lhs.getKey().compareTo(rhs.getKey());
	}
}
