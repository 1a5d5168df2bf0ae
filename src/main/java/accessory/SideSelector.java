/*
 * Mapper that returns a node whose content is the given edge and whose side is both sides or
 * opposite the requested side. Every other node gives null.
 */
package accessory;

import app.railway.control.Edge;
import app.railway.control.GroupSide;
import c.a.m.e.node.GroupNode2;
import c.a.m.e.node.Mapper;

final class SideSelector implements Mapper<GroupNode2> {

	final Edge owner;
	final GroupSide side;

	SideSelector(final Edge owner, final GroupSide side) {
		this.owner = owner;
		this.side = side;
	}

	@Override
	public GroupNode2 map(final GroupNode2 node) {
		if (node.getContent() == owner) {
			final GroupSide nodeSide = node.getSide();
			if (nodeSide.isBoth() || side.isOpposite(nodeSide)) {
				return node;
			}
		}
		return null;
	}

}
