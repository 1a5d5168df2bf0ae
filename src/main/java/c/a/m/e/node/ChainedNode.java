/*
 * Base for nodes that hold one controller object and a single successor node. Traversal through
 * accept and acceptReverse follows the successor unconditionally. getNode first asks the
 * subclass's resolveNode and goes on only from the node it yields, so the path taken depends on
 * controller state.
 */
package c.a.m.e.node;

import app.railway.control.SpeedSource;
import app.util.Comparisons;

public abstract class ChainedNode<T extends SpeedSource> extends ObjectNode<T> {
    private final Node nextNode;

    protected ChainedNode(final T object, final Node nextNode) {
        super(object);
        this.nextNode = nextNode;
        // Only a successor that is a ParentedNode and reports itself valid gets its parent pointer
        // set. The successor is shared, so building a second chain over it re-points its parent to
        // the newest owner.
        if (nextNode instanceof ParentedNode && nextNode.isValid()) {
            ((ParentedNode) nextNode).parentNode = this;
        }
    }

    @Override
    public final GroupNode2 accept(final Mapper<GroupNode2> mapper) {
        final Node node = this.nextNode;
        // No state check is made here, so mappers reach the successor even when resolveNode would
        // currently return null.
        return node != null ? node.accept(mapper) : null;
    }

    public abstract ChainedNode<T> withNode(Node node);

    protected final boolean sameNode(final ChainedNode<?> node) {
        return this.sameObject(node) && Comparisons.equalObjects(this.nextNode, node.nextNode);
    }

    @Override
    public final GroupNode2 acceptReverse(final Mapper<GroupNode2> mapper) {
        final Node node = this.nextNode;
        return node != null ? node.acceptReverse(mapper) : null;
    }

    @Override
    public final GroupNode2 getNode() {
        final Node node = this.resolveNode();
        // A null from resolveNode, meaning the controller is not settled, ends resolution with
        // null.
        return node != null ? node.getNode() : null;
    }

    protected abstract Node resolveNode();

    @Override
    public int hashCode() {
        final int objectHash = super.hashCode();
        final Node node = this.nextNode;
        return node != null ? objectHash * 31 + node.hashCode() : objectHash;
    }

    public final Node getNextNode() {
        return this.nextNode;
    }
}
