/*
 * A mapper that returns a group node only when its content is the very target edge instance and
 * returns null otherwise, so a traversal can stop at the first match.
 */
package c.a.m.e.node;

import app.railway.control.Edge;

class NodeMatcher implements Mapper<GroupNode2> {

    final TurntableNode owner;
    final Edge target;

    NodeMatcher(final TurntableNode owner, final Edge target) {
        this.owner = owner;
        this.target = target;
    }

    @Override
    public GroupNode2 map(final GroupNode2 node) {
        return node.getContent() != this.target ? null : node;
    }
}
