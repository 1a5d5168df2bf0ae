/*
 * Keeps a group node if it holds a Block and either that block's direction is non-empty or the
 * node's side is not next; otherwise maps it to null.
 */
package app.flow.path;

import app.railway.control.Block;
import c.a.m.e.node.GroupNode2;
import c.a.m.e.node.Mapper;

final class ActiveRouteFilter implements Mapper<GroupNode2> {

	@Override public GroupNode2 map(GroupNode2 node) {
		Block block = (Block) node.getContent();
		return block != null &&
				(!block.getDirection().isEmpty() || !node.getSide().isNext()) ?
				node : null;
	}
}
