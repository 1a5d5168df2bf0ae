/*
 * Mapper that returns a node only when its content is this exact train edge, compared by identity,
 * and null otherwise.
 */
package accessory;

import app.railway.control.Edge;
import c.a.m.e.node.GroupNode2;
import c.a.m.e.node.Mapper;

final class TrainFilter implements Mapper<GroupNode2> {

	final Edge train;

	TrainFilter(final Edge train) {
		this.train = train;
	}

	@Override
	public GroupNode2 map(final GroupNode2 node) {
		return node.getContent() == train ? node : null;
	}

}
