/*
 * Mapper that adds to the given collection each node whose content is the given edge, by identity,
 * and whose side covers the requested side. It always returns null.
 */
package accessory;

import app.railway.control.Edge;
import app.railway.control.GroupSide;
import c.a.m.e.node.GroupNode2;
import c.a.m.e.node.Mapper;

import java.util.Collection;

final class SideCollector implements Mapper<GroupNode2> {

	final Edge owner;
	final GroupSide side;
	final Collection results;

	SideCollector(final Edge feedback, final GroupSide side, final Collection results) {
		this.owner = feedback;
		this.side = side;
		this.results = results;
	}

	@Override
	public GroupNode2 map(final GroupNode2 node) {
		if (node.getContent() == owner && node.getSide().covers(side)) {
			results.add(node);
		}
		return null;
	}

}
