/*
 * Maps each visited group node holding a Block that the registry finds for the node's side and
 * flag. Such a block is recorded in result together with its side.
 */
package accessory;

import app.railway.control.Block;
import app.railway.control.DirectedElement;
import app.railway.control.Edge;
import app.railway.control.GroupSide;
import app.railway.control.RouteUtils;
import c.a.m.e.node.GroupNode2;
import c.a.m.e.node.Mapper;
import app.util.DequeList;

class NodeCollector implements Mapper<GroupNode2> {
    final ItemRegistry registry;
    final boolean flag;
    final GroupNode2 start;
    final DequeList result;

    NodeCollector(ItemRegistry registry, boolean flag, GroupNode2 start, DequeList result) {
        this.registry = registry;
        this.flag = flag;
        this.start = start;
        this.result = result;
    }

    /**
     * Returns the start node if it is a neighbouring block, otherwise records
     * every matching block with its side.
     */
    @Override
    public GroupNode2 map(GroupNode2 node) {
        Edge edge = node.getContent();
        if (edge instanceof Block) {
            Block block = (Block) edge;
            GroupSide side = node.getSide();
            // Nodes whose content is not a Block, or whose block the registry does not find, are
            // skipped and give null.
            if (registry.find(block, side, flag) != null) {
                // The start node is returned, and not recorded, only when it is also a neighbour
                // of the registry. Any other match is appended.
                if(node == start && RouteUtils.isNeighbour(block, side, registry))
                    return node;

                result.add(new DirectedElement(block, side));
            }
        }
        return null;
    }
}
