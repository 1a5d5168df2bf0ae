/*
 * Mapper that records each Block neighbour with a set side as a DirectedElement facing the
 * opposite side, appending it to out unless out already contains it, and returning null for every
 * node.
 */
package app.flow.path;

import app.railway.control.Block;
import app.railway.control.DirectedElement;
import app.railway.control.Edge;
import app.railway.control.GroupSide;
import c.a.m.e.node.GroupNode2;
import c.a.m.e.node.Mapper;
import app.util.DequeList;

class RouteCollector implements Mapper<GroupNode2> {
    final RouteFinder2 outer;
    final DequeList<DirectedElement> out;

    RouteCollector(RouteFinder2 outer, DequeList<DirectedElement> out) {
        this.outer = outer;
        this.out = out;
    }

    @Override
    public GroupNode2 map(GroupNode2 node) {
        Edge next = node.getContent();
        if (next instanceof Block) {
            GroupSide side = node.getSide();
            if (side.isSet()) {
                DirectedElement block = new DirectedElement((Block) next, side.opposite());
                if (!out.contains(block)) {
                    out.add(block);
                }
            }
        }
        return null;
    }
}
