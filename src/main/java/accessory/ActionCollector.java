/*
 * Mapper that adds to the supplied collection every node whose content is the given edge, compared
 * by identity.
 */
package accessory;

import app.railway.control.Edge;
import c.a.m.e.node.GroupNode2;
import c.a.m.e.node.Mapper;

import java.util.Collection;

final class ActionCollector implements Mapper<GroupNode2> {

	final Edge feedback;
	final Collection results;

	ActionCollector(final Edge feedback, final Collection results) {
		this.feedback = feedback;
		this.results = results;
	}

	@Override
	public GroupNode2 map(final GroupNode2 node) {
		if (node.getContent() == feedback) {
			results.add(node);
		}
		// Always null, because the matches go into the collection rather than the return value.
		return null;
	}

}
