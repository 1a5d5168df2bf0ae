package app.device.model;

import app.railway.control.Descriptor;
import app.util.ImmutableList2;

import java.util.Collection;
import java.util.Iterator;

/**
 * An immutable list of nodes.
 *
 */
public final class NodeList implements Iterable<Descriptor> {

    /**
     * The empty list
     */
    public static final NodeList EMPTY = new NodeList(ImmutableList2.empty());

    /**
     * The nodes in the list
     */
    private final ImmutableList2<Descriptor> nodes;

    /**
     * Creates a new list wrapper
     *
     * @param nodes the nodes to include
     */
    private NodeList(ImmutableList2<Descriptor> nodes) {
        this.nodes = nodes;
    }

    /**
     * Creates a new list wrapper
     *
     * @param nodes the nodes to include
     * @return the list created
     */
    public final static NodeList of(Descriptor... nodes) {
        // An empty varargs call shares EMPTY instead of allocating a new list.
        if (nodes.length == 0) {
            return EMPTY;
        } else {
            ImmutableList2<Descriptor> immutable = ImmutableList2.of(nodes);
            return new NodeList(immutable);
        }
    }

    /**
     * Creates a new list wrapper
     *
     * @param nodes the nodes to include
     * @return the list created
     */
    public final static NodeList copyOf(Collection<Descriptor> nodes) {
        // A null collection throws NullPointerException at isEmpty().
        if (nodes.isEmpty()) {
            return EMPTY;
        } else {
            ImmutableList2<Descriptor> immutable = ImmutableList2.copyOf(nodes);
            return new NodeList(immutable);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        } else {
            NodeList other = (NodeList) obj;
            // Compares contents, so EMPTY equals any other empty NodeList.
            return nodes.contentEquals(other.nodes);
        }
    }

    @Override
    public int hashCode() {
        return nodes.hashCode();
    }

    /**
     * Verifies if the list is empty.
     *
     * @return {@code true} if the list is empty
     */
    public boolean isEmpty() {
        return nodes.isEmpty();
    }

    @Override
    public Iterator<Descriptor> iterator() {
        return nodes.iterator();
    }

    /**
     * Returns the count of nodes.
     *
     * @return the count of nodes
     */
    public int size() {
        return nodes.size();
    }

    @Override
    public String toString() {
        return "Nodes: " + nodes;
    }
}
