/*
 * Mapper that keeps a group node only when it points at the stored block and lies on the stored
 * side. Any other node is mapped to null.
 */
package app.flow.path;

import app.railway.control.Block;
import app.railway.control.GroupSide;
import c.a.m.e.node.GroupNode2;
import c.a.m.e.node.Mapper;

class RouteEntryFilter implements Mapper<GroupNode2> {

    final TrainRouteController controller;
    final Block section;
    final GroupSide direction;

    RouteEntryFilter(TrainRouteController controller, Block section, GroupSide direction) {
        this.controller = controller;
        this.section = section;
        this.direction = direction;
    }

    @Override
    public GroupNode2 map(GroupNode2 node) {
        // The block is compared by identity, not equals, and the side by reference. A node
        // matching only one of the two is dropped.
        if (node.getContent() != section || node.getSide() != direction) {
            return null;
        } else {
            return node;
        }
    }
}
