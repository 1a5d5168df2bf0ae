/*
 * Pairs a start and a destination directed element as a map key for cached route searches;
 * equality compares both ends with isSameAs, and the hash XORs the two ends' hashes, so swapped
 * ends share a hash but do not compare equal.
 */
package app.flow.path;

import app.railway.control.DirectedElement;

public final class PathKey {
	private final DirectedElement from, to;

	public PathKey(DirectedElement from, DirectedElement to) {
		super();
		this.from = from;
		this.to = to;
	}

	public DirectedElement getTo() {
		return to;
	}

	public DirectedElement getFrom() {
		return from;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || PathKey.class != obj.getClass())
			return false;
		PathKey key = (PathKey)obj;
		return from.isSameAs(key.from) && to.isSameAs(key.to);
	}

	@Override
	public int hashCode() {
		return from.hashCode() ^ to.hashCode();
	}

	@Override
	public String toString() {
		return "Path from '" + from + "' to '" + to + "'";
	}
}
