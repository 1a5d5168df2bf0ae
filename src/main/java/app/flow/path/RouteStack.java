/*
 * Holds the path nodes of a route in progress in order, the front being the current element:
 * appendRoute, tryExtend and replace add at the back, while popSegments and removeFirstIfMatch
 * remove from the front. Every method that touches the list except toString is synchronized on the
 * instance, and the segment and finished helpers go through the synchronized first and second.
 */
package app.flow.path;

import app.railway.control.Block;
import app.railway.control.DirectedElement;
import app.util.DequeList;

import java.util.List;
import java.util.ListIterator;

public final class RouteStack {
	private final DequeList<PathNode> routes = DequeList.empty();

	/**
	 * A missing node or a leaf counts as finished.
	 */
	public static boolean isFinished(PathNode node) {
		return node == null || node.isLeaf();
	}

	/**
	 * Appends node only when it is a child of the current last entry and returns that previous
	 * last; otherwise, including on an empty stack, nothing changes and null is returned.
	 */
	public synchronized PathNode tryExtend(PathNode node) {
		if (routes.isEmpty())
			return null;
		PathNode last = routes.getLast();
		if (last.getChildren().contains(node)) {
			routes.add(node);
			return last;
		} else
			return null;
	}

	public synchronized void clear() {
		routes.clear();
	}

	/**
	 * Walks blocks from last to first, removing the front entry while its item is the same block;
	 * a mismatch stops with false and keeps earlier removals, e.g. blocks [A, B] on stack [B, A,
	 * C] leave [C] and return true.
	 */
	public synchronized boolean popSegments(List<Block> blocks) {
		boolean res = true;
		for (ListIterator<Block> iter = blocks.listIterator(blocks.size()); iter.hasPrevious();) {
			Block seg = iter.previous();
			PathNode node = first();
			if (node == null || node.getItem() != seg) {
				res = false;
				break;
			}
			routes.removeFirst();
		}
		return res;
	}

	public synchronized PathNode first() {
		return routes.isEmpty() ? null : routes.getFirst();
	}

	/**
	 * Adds to an empty stack; otherwise only replaces a last entry with the same item, and leaves
	 * the stack unchanged when the items differ.
	 */
	public synchronized void appendRoute(PathNode node) {
		if (routes.isEmpty())
			routes.add(node);
		else if (routes.getLast().getItem() == node.getItem()) {
			routes.removeLast();
			routes.add(node);
		}
	}

	public Block getFirstSegment() {
		PathNode node = first();
		return node != null ? node.getItem() : null;
	}

	public synchronized void replace(PathNode node) {
		routes.clear();
		routes.add(node);
	}

	public synchronized PathNode last() {
		return routes.isEmpty() ? null : routes.getLast();
	}

	public synchronized PathNode second() {
		if (routes.size() < 2)
			return null;
		return routes.get(1);
	}

	/**
	 * Compares by identity, so an equal but distinct node is not removed.
	 */
	public synchronized boolean removeFirstIfMatch(PathNode node) {
		boolean found;
		if (routes.isEmpty() || routes.getFirst() != node)
			found = false;
		else {
			found = true;
			routes.removeFirst();
		}
		return found;
	}

	public Block getSecondSegment() {
		PathNode node = second();
		return node != null ? node.getItem() : null;
	}

	public boolean isCurrentFinished() {
		return isFinished(first());
	}

	public synchronized int size() {
		return routes.size();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Route list: [");
		boolean first = true;
		for (PathNode n : routes) {
			final DirectedElement element = n.getBlock();
			if (first)
				first = false;
			else
				builder.append(", ");
			builder.append(element.getElement().getName());
			builder.append(" at ");
			builder.append(element.getDirection());
		}
		builder.append("]");
		return builder.toString();
	}
}
