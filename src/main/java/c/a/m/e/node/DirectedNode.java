/*
 * Adds a side of travel to an indexed node. Equality helpers in subclasses compare the object and
 * this side.
 */
package c.a.m.e.node;

import app.railway.control.GroupSide;
import app.railway.control.Indication;
import app.util.ImmutableList2;

public abstract class DirectedNode<T extends Indication> extends IndexedNode<T> {
    private final GroupSide direction;

    public DirectedNode(final T object, final GroupSide direction, final int offset, final ImmutableList2<Node> children) {
        super(object, offset, children);
        this.direction = direction;
    }

    protected final boolean sameDirection(final DirectedNode<?> node) {
        // Sides are compared by identity, which for enum constants is the same as equality.
        return this.sameObject(node) && this.direction == node.direction;
    }

    public final GroupSide getDirection() {
        return this.direction;
    }

    @Override
    public int hashCode() {
        // direction must not be null, because it is dereferenced here.
        return super.hashCode() * 31 + this.direction.hashCode();
    }
}
