/*
 * Mapper used by ChainRouteFinder.expand on a node's neighbours. A Target neighbour counts when
 * origin is near it from the side opposite the group side and the finder allows the route. A
 * matching position is then recorded once in results.
 */
package app.flow.path;

import app.railway.control.GroupSide;
import app.railway.control.TrackPosition2;
import app.railway.control.Target;
import c.a.m.e.node.GroupNode2;
import c.a.m.e.node.Mapper;
import app.util.DequeList;

class RouteFilter implements Mapper<GroupNode2> {
    final ChainRouteFinder outer;
    final TrackPosition2 origin;
    final DequeList<TrackPosition2> results;

    RouteFilter(ChainRouteFinder outer, TrackPosition2 origin, DequeList<TrackPosition2> results) {
        this.outer = outer;
        this.origin = origin;
        this.results = results;
    }

    @Override
    public GroupNode2 map(GroupNode2 node) {
        Target block = (Target) node.getContent();
        if (block != null) {
            GroupSide side = node.getSide().opposite();
            if (origin.isNear(block, side)
                    && outer.isRouteAvailable(block, side)) {
                TrackPosition2 tmp;
                // A both-mode origin records the neighbour with the computed side; any other
                // origin records itself, so repeated matches collapse into one entry.
                if (origin.getMode().isBoth()) {
                    tmp = new TrackPosition2(block, side);
                } else {
                    tmp = origin;
                }
                if (!results.contains(tmp)) {
                    results.add(tmp);
                }
                // A matched node is returned; non-matching or empty nodes give null.
                return node;
            }
        }
        return null;
    }
}
