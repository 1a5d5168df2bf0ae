/*
 * Base for nodes bound to a speed-source object. It keeps the object's profile slot rather than
 * the object, and each call to getObject reads that slot again. Equality and hashing use the slot.
 */
package c.a.m.e.node;

import app.railway.control.NamedItem;
import app.railway.control.SpeedSource;
import app.util.Comparisons;
import app.util.Slot;

public abstract class ObjectNode<T extends SpeedSource> extends ParentedNode {
    private final Slot<T> objectRef;

    protected ObjectNode(final T object) {
        // A null object leaves the slot null, which marks the node as detached. The slot from
        // getProfile is cast unchecked to the node's type parameter.
        this.objectRef = object != null ? (Slot<T>) (Slot) object.getProfile() : null;
    }

    protected final boolean sameObject(final ObjectNode<?> node) {
        return Comparisons.equalObjects(this.objectRef, node.objectRef);
    }

    public final T getObject() {
        final Slot<T> ref = this.objectRef;
        // Even an attached node can return null here when the slot yields nothing, which is why
        // the subclasses null-check getObject.
        return ref != null ? ref.get() : null;
    }

    protected final String describe() {
        final NamedItem o = this.getObject();
        return o != null ? o.getName() : "-";
    }

    public final boolean isDetached() {
        return this.objectRef == null;
    }

    @Override
    public int hashCode() {
        final Slot<T> ref = this.objectRef;
        return ref != null ? ref.hashCode() : 0;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
