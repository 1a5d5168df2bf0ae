/*
 * Static helpers that answer one question: does a GroupNode2 matching a given Edge and side exist
 * at an end of another edge? Each query runs a Mapper visitor on a graph Node. neighbourCheck
 * builds a TrainFilter when both sides are asked for, and a SideSelector for anything else. The
 * find methods treat a non-null mapper result as a match, and the resolve methods turn matches
 * into a GroupSide. The collect methods add matching group nodes to a caller's collection and skip
 * null or invalid nodes.
 */
package accessory;

import app.railway.control.Edge;
import app.railway.control.GroupSide;
import c.a.m.e.node.GroupNode2;
import c.a.m.e.node.Mapper;
import c.a.m.e.node.Node;
import c.a.m.e.node.NodeHolder;
import java.util.Collection;

public final class DirectionResolver {
	/**
	 * Both ends of edge are probed. A match only at the previous end gives PREV, a match at both
	 * ends gives BOTH, and no match gives NONE. find, unlike findAt, does not check isValid.
	 */
	public static GroupSide resolveDirection(Edge edge, Edge edge2, GroupSide groupSide) {
		Mapper<GroupNode2> neighbourCheck = neighbourCheck(edge2, groupSide);
		boolean hasNext = find(edge.getNext().getNode(), neighbourCheck) != null;
		boolean hasPrevious = find(edge.getPrevious().getNode(), neighbourCheck) != null;
		if (hasNext) {
			return hasPrevious ? GroupSide.BOTH : GroupSide.NEXT;
		}
		return hasPrevious ? GroupSide.PREV : GroupSide.NONE;
	}

	public static GroupSide resolveDirectionAlong(Edge edge, GroupSide groupSide, Edge edge2, GroupSide groupSide2) {
		// The preferred side is tried first, and an unset side counts as NEXT. If that fails, the
		// opposite end is tried. For example, groupSide PREV with a match only at the next end
		// returns NEXT.
		if (groupSide.isBoth()) {
			return resolveDirection(edge, edge2, groupSide2);
		}
		Mapper<GroupNode2> neighbourCheck = neighbourCheck(edge2, groupSide2);
		if (!groupSide.isSet())
			groupSide = GroupSide.NEXT;
		if (find(nodeOf(edge, groupSide), neighbourCheck) != null)
			return groupSide;
		GroupSide op = groupSide.opposite();
		if (find(nodeOf(edge, op), neighbourCheck) != null)
			return op;

		return GroupSide.NONE;
	}

	public static Node nodeOf(Edge edge, GroupSide dir) {
		NodeHolder nodeHolder;
		switch (dir) {
			case NEXT:
				nodeHolder = edge.getNext();
				break;
			case PREV:
				nodeHolder = edge.getPrevious();
				break;
			default:
				// Any side other than NEXT or PREV gives null, which find treats as no match.
				return null;
		}
		return nodeHolder.getNode();
	}

	public static GroupNode2 findAt(Node node, Edge edge) {
		return findAt(node, edge, GroupSide.BOTH);
	}

	public static GroupNode2 findAt(Node node, Edge edge, GroupSide groupSide) {
		if (node == null || !node.isValid())
			return null;
		return node.accept(neighbourCheck(edge, groupSide));
	}

	public static GroupNode2 find(Node node, Mapper<GroupNode2> mapper) {
		return node != null ? node.accept(mapper) : null;
	}

	public static void collectAll(Node node, Collection<GroupNode2> collection) {
		if (node != null && node.isValid()) {
			node.accept(new CollectingFilter(collection));
		}
	}

	public static void collectFrom(Node node, Collection<GroupNode2> collection, Edge edge) {
		if (node != null && node.isValid()) {
			node.accept(new ActionCollector(edge, collection));
		}
	}

	public static void collectOn(Node node, Collection<GroupNode2> collection, Edge edge, GroupSide groupSide) {
		if (node == null || !node.isValid()) {
			return;
		}
		// A side that is not single is collected through ActionCollector without a side filter. A
		// single side uses SideCollector.
		if (!groupSide.isSingle()) {
			collectFrom(node, collection, edge);
		} else {
			node.accept(new SideCollector(edge, groupSide, collection));
		}
	}

	private static Mapper<GroupNode2> neighbourCheck(Edge elementCheck, GroupSide groupSide) {
		if (groupSide.isBoth()) {
			return new TrainFilter(elementCheck);
		}
		return new SideSelector(elementCheck, groupSide);
	}
}
