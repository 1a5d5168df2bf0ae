/*
 * Static helpers that find a TrackRoute between two blocks. route fixes the starting side, via
 * RouteUtil for turntables and DirectionResolver otherwise. It then calls searchPath, which finds
 * the target group node and fills a deque with the pending actions from which the TrackRoute is
 * built.
 */
package app.flow.path;

import app.railway.control.Block;
import app.railway.control.GroupSide;
import app.railway.control.PathBuilder;
import app.railway.control.PendingAction;
import app.railway.control.RouteUtils;
import app.railway.control.TrackRoute;
import accessory.DirectionResolver;
import accessory.RouteUtil;
import accessory.TrackItemType;
import c.a.m.e.node.GroupNode2;
import c.a.m.e.node.Node;
import app.util.DequeList;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class RouteSearch {

    private static final Logger logger = Logger.getLogger(RouteSearch.class.getName());

    private RouteSearch() {
    }

    /**
     * The incoming side is replaced by the resolved one; the result is null when searchPath finds
     * no path.
     */
    public static TrackRoute route(Block fromBlock, GroupSide side, Block toItem, GroupSide sideItem) {
        if (fromBlock.getType().isTurntable()) {
            side = RouteUtil.getRouteDirection(fromBlock, toItem, TrackItemType.ROUTE);
        }
        else {
            side = DirectionResolver.resolveDirectionAlong(fromBlock, side, toItem, sideItem);
        }
        DequeList<PendingAction> routes = DequeList.empty();
        final GroupNode2 path = searchPath(fromBlock, side, toItem, sideItem, routes);
        return path == null ? null : TrackRoute.of(routes);
    }

    /**
     * Returns null, with a warning, for an unset side. A turntable asked for both sides is
     * searched from NEXT.
     */
    public static GroupNode2 searchPath(Block fromBlock, GroupSide side, Block toBlock, GroupSide toSide, DequeList<PendingAction> routes) {
        if (!side.isSet()) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Could not find path from block '" + fromBlock.getName() + " to " + toBlock.getName());
            }
            return null;
        }
        if (side.isBoth() && fromBlock.getType().isTurntable()) {
            side = GroupSide.NEXT;
            logger.fine("Path from turntable to next block '" + toBlock.getName() + "' temporarily set to next.");
        }
        else if (logger.isLoggable(Level.FINE)) {
            logger.fine("Path to next block '" + toBlock.getName() + "' found at side: " + side);
        }

        final Node node = RouteUtils.getNodeAt(fromBlock, side);
        // A group node directly at the side is the answer only if it holds toBlock and toSide is
        // both or the node covers toSide's opposite; no actions are added in that case.
        if (node instanceof GroupNode2) {
            final GroupNode2 root = (GroupNode2) node;
            if (root.getContent() == toBlock && (toSide.isBoth() || root.getSide().covers(toSide.opposite()))) {
                return root;
            }
            return null;
        }

        // Otherwise candidate group nodes facing toSide's opposite are gathered, and PathBuilder
        // turns them into the path and the actions.
        DequeList<GroupNode2> rootNodes = DequeList.empty();

        DirectionResolver.collectOn(node, rootNodes, toBlock, toSide.opposite());

        return PathBuilder.collectPath(rootNodes, routes);
    }

}
