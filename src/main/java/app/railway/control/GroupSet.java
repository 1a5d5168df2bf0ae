/*
 * Access list of permission entries, each naming an Edge group and a GroupSide. The entries are
 * indexed once at construction. allows looks a group up and, for a forbidden list, inverts the
 * answer. Equality and hashing use the entry list and the forbidden flag, not the derived index.
 */
package app.railway.control;

import app.util.ImmutableList2;
import app.util.KeyIndex;
import java.util.Collection;
import java.util.Iterator;

public class GroupSet<G extends Edge, P extends PermissionsGroup<G, P>>
		implements Iterable<P>, PortSource<G> {
	protected final ImmutableList2<P> groups;

	protected final KeyIndex<G, P> groupIndex;

	/** flag indicating that set is passive list that forbids access */
	protected final boolean forbidden;

	protected GroupSet(ImmutableList2<P> list, boolean passive) {
		groups = list;
		groupIndex = KeyIndex.build(list);
		forbidden = passive;
	}

	// ===================================================

	private boolean grantsAccess(G group, GroupSide side) {
		// Grants access only when the group has an entry whose side is BOTH or equals the
		// requested side. An unlisted group never grants access.
		var t = groupIndex.get(group);
		if (t != null) {
			GroupSide s = t.getSide();
			return (s.isBoth() || (s == side));
		}
		return false;
	}

	@Override
	public int size2() {
		return groups.size();
	}

	protected final boolean containsGroup(G gr) {
		return groupIndex.get(gr) != null;
	}

	/**
	 * Example: an entry (g, PREV) grants (g, PREV) but not (g, NEXT). An allow list returns that
	 * answer unchanged, while a forbidden list inverts it, so there (g, NEXT) and any unlisted
	 * group are allowed. An empty allow list denies everything and an empty forbidden list allows
	 * everything.
	 */
	public final boolean allows(G group, GroupSide side) {
		boolean h = grantsAccess(group, side);
		return forbidden ? !h : h;
	}

	@Override
	public final void collectPorts(Collection<? super G> list) {
		for (P t : groups)
			list.add(t.getGroup());
	}

	/**
	 * @return flag indicating that set is passive list that forbids access
	 */
	public final boolean isForbidden() {
		return forbidden;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;

		if ((obj == null) || (getClass() != obj.getClass()))
			return false;

		GroupSet<?, ?> t = (GroupSet<?, ?>) obj;
		return groups.equals(t.groups) && (forbidden == t.forbidden);
	}

	@Override
	public final int hashCode() {
		int result = (forbidden ? 1231 : 1237);
		result = 31 * result + groups.hashCode();
		return result;
	}

	public final boolean isEmpty() {
		return groups.isEmpty();
	}

	@Override
	public final Iterator<P> iterator() {
		return groups.iterator();
	}

	public final int size() {
		return groups.size();
	}

	@Override
	public String toString() {
		StringBuilder st = new StringBuilder();

		st.append(forbidden ? "Access forbidden:\n" : "Only access to:\n");
		for (var t : groups) {
			st.append("\nGroup name=").append(t.getGroup().getName());
		}

		return st.toString();
	}
}
