/*
 * Enumerates the branch paths of a PathNode tree as lists of nodes, which toRoutes can map to
 * DirectedElement lists. build starts from the root's children with an empty base list. walk
 * extends the current list along the first child and gives each further sibling its own copy of
 * the prefix, adding that copy to results. shouldExpand decides whether a node's children are
 * followed, based on its block type, its side items and the occupancy relative to the optional
 * context Segment. If the first child's block is already on the current list, the whole sibling
 * set is skipped, which ends cycles.
 */
package app.flow.path;

import app.railway.control.Block;
import app.railway.control.BlockDirection;
import app.railway.control.BlockSideInfo;
import app.railway.control.BlockState2;
import app.railway.control.BlockType;
import app.railway.control.DirectedElement;
import app.railway.control.GroupSide;
import app.railway.control.RouteUtils;
import app.railway.control.Segment;
import app.railway.control.TrainSequence;
import c.a.m.e.node.GroupNode;
import c.a.m.e.node.Node;
import app.util.DequeList;
import app.util.ImmutableList2;

import java.util.Iterator;
import java.util.List;

public final class RouteBuilder {

    /**
     * One list per path: the base list from build plus one list per extra sibling at each branch
     * point.
     */
    private final DequeList<DequeList<PathNode>> results = DequeList.empty();
    private final Segment context;

    private RouteBuilder(Segment context) {
        this.context = context;
    }

    /**
     * Keeps node order; an empty input gives an empty list and a single node gives a one-element
     * list.
     */
    public static ImmutableList2<DirectedElement> toRoutes(
            List<PathNode> route2) {
        if (route2.isEmpty()) {
            return ImmutableList2.empty();
        }
        int count = route2.size();
        if (count == 1) {
            return ImmutableList2.of(route2.get(0).getBlock());
        }
        DirectedElement[] arr = new DirectedElement[count];
        int j = 0;
        for (PathNode member : route2) {
            arr[j++] = member.getBlock();
        }
        return ImmutableList2.of(arr);
    }

    public static final DequeList<DequeList<PathNode>> buildPaths(PathNode path,
            Segment context) {
        RouteBuilder b = new RouteBuilder(context);
        b.build(path);
        return b.results;
    }

    /**
     * Example: with prefix P and children A, B, C, copy is taken as P before A is added. current
     * becomes P+A and is walked. B gets a fresh copy, P+B, and C reuses copy itself, P+C. Both are
     * added to results.
     */
    private void walk(ImmutableList2<PathNode> children,
            DequeList<PathNode> current) {
        if (children.isEmpty()) {
            return;
        }
        Iterator<PathNode> iter = children.iterator();
        PathNode next = iter.next();
        boolean branch = iter.hasNext();
        Block obj = next.getItem();
        // Blocks are compared by reference.
        for (PathNode ev : current) {
            if (ev.getItem() == obj) {
                return;
            }
        }
        if (branch) {
            DequeList<PathNode> copy = DequeList.copyWithCapacity(current, 4);
            current.add(next);
            if (shouldExpand(next)) {
                walk(next.getChildren(), current);
            }
            while (branch) {
                PathNode e = iter.next();
                branch = iter.hasNext();
                DequeList<PathNode> current2;
                if (branch) {
                    current2 = DequeList.copyWithCapacity(copy, 4);
                } else {
                    current2 = copy;
                }
                current2.add(e);
                results.add(current2);
                if (shouldExpand(e)) {
                    walk(e.getChildren(), current2);
                }
            }
        } else {
            current.add(next);
            if (shouldExpand(next)) {
                walk(next.getChildren(), current);
            }
        }
    }

    /**
     * Turntable-like blocks expand unless a context is set, the block is a turntable and some
     * child's block state contains the context. Other blocks expand when the side has no secondary
     * item, is CRITICAL, the node is critical, or the block is a shunt. A block with no direction
     * stops expansion. Beyond that, only a GroupNode neighbour can allow expansion.
     */
    private boolean shouldExpand(PathNode cns) {
        DirectedElement segment = cns.getBlock();
        Block a = segment.getElement();
        BlockType accessory = a.getType();
        if (accessory.isTurntableLike()) {
            if (context != null && accessory.isTurntable()) {
                ImmutableList2<PathNode> nodes = cns
                        .getChildren();
                for (PathNode n2 : nodes) {
                    Block l = n2.getItem();
                    TrainSequence state = l.getState();
                    if (state.containsBlock(context)) {
                        return false;
                    }
                }
            }
            return true;
        }
        GroupSide side = segment.getDirection();
        BlockSideInfo sp = RouteUtils.getSideItems(a,
                side);
        if (!sp.hasSecondary()) {
            return true;
        }
        if (sp.hasState(BlockState2.CRITICAL)) {
            return true;
        }
        if (cns.isCritical()) {
            return true;
        }
        if (accessory.isShunt()) {
            return true;
        }
        if (a.getDirection().isEmpty()) {
            return false;
        }
        Node cons = sp.getNode();
        if (cons instanceof GroupNode) {
            GroupNode conn = (GroupNode) cons;
            Block a2 = conn.getContent2();
            if (a2 == null) {
                return false;
            }
            if (context != null && a2.getState()
                    .containsBlock(context)) {
                return false;
            }
            BlockDirection dir = a2.getDirection();
            // The neighbour is examined from the side opposite to the group side.
            side = conn.getSide().opposite();
            if (dir.isEmpty()) {
                return false;
            }
            BlockSideInfo info2 = RouteUtils.getSideItems(a2,
                    side);
            if (info2.getNode() == null) {
                return true;
            }
            // With a PREFERRED neighbour direction, expansion happens only when the side is not
            // next.
            if (dir == BlockDirection.PREFERRED) {
                return !side.isNext();
            }
            if (accessory.isFree() && a2.getType().isShunt()) {
                return false;
            }
            TrainSequence occ = a2.getState();
            // Otherwise expansion happens when the neighbour is free or is occupied in a direction
            // other than this side.
            return occ.isFree() || occ.getDirection() != side;
        }
        return false;
    }

    public void build(PathNode root) {
        // Cleared so that repeated builds do not accumulate paths; a null or childless root leaves
        // results empty.
        results.clear();
        if (root == null) {
            return;
        }
        ImmutableList2<PathNode> children = root.getChildren();
        if (children.isEmpty()) {
            return;
        }
        DequeList<PathNode> basis = DequeList.empty();
        // The base list is registered before walk fills it in place.
        results.add(basis);
        walk(children, basis);
    }

}
