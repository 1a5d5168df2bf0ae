/*
 * Adds each node whose content is non-null to the sink collection; map always returns null, so the
 * sink is its only result.
 */
package accessory;

import c.a.m.e.node.GroupNode2;
import c.a.m.e.node.Mapper;

import java.util.Collection;

/**
 * Collects any content-bearing elements.
 */
final class CollectingFilter implements Mapper<GroupNode2> {
	/** where to hold them*/
	final Collection sink;
	
	CollectingFilter(Collection sink) {
		this.sink = sink;
	}

	@Override
	public GroupNode2 map(GroupNode2 node) {
		if (node.getContent() != null) {
			sink.add(node);
		}
		return null;
	}
}
