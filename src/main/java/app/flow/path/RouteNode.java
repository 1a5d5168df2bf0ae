/*
 * Immutable tree of directed elements, each node holding its element and a list of child nodes;
 * the factories build single-child chains or nodes with copied child lists.
 */
package app.flow.path;

import app.railway.control.DirectedElement;
import app.util.ImmutableList2;

import java.util.List;

public final class RouteNode {

	/**
	 * The second element becomes the root with the first as its only child, so chain(a, b) prints
	 * as "b -> a".
	 */
	public static RouteNode chain(DirectedElement node1, DirectedElement node2) {
		RouteNode parent = withParent(node2, withParent(node1, null));
		return parent;
	}

	public static RouteNode withParent(DirectedElement node, RouteNode parent) {
		// A null parent gives a leaf with an empty child list.
		ImmutableList2<RouteNode> children = parent == null ? ImmutableList2.<RouteNode>empty() : ImmutableList2.of(parent);
		return new RouteNode(node, children);
	}

	public static RouteNode withChildren(DirectedElement node, List<RouteNode> children) {
		// The children are copied, so later changes to the caller's list do not reach this node.
		return new RouteNode(node, ImmutableList2.copyOf(children));
	}

	private final DirectedElement node;
	private final ImmutableList2<RouteNode> children;

	private RouteNode(DirectedElement node, ImmutableList2<RouteNode> children) {
		this.node = node;
		this.children = children;
	}

	public DirectedElement getNode() {
		return node;
	}

	public ImmutableList2<RouteNode> getChildren() {
		return children;
	}

	@Override
	public String toString() {
		// No children prints the element alone, one child prints "node -> child", and several
		// print the whole list after the arrow.
		final int childCount = children.size();
		if (childCount == 0) {
			return node.toString();
		}
		else if (childCount == 1) {
			return node + " -> " + children.first();
		}
		return node + " -> " + children;
	}

}
