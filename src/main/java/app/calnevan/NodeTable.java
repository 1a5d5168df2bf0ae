/*
 * Holds an immutable snapshot of a node's children in two forms: an ordered list of nodes, and an
 * array indexed by each child's last path byte. Every change returns a new table with the version
 * raised by one, or the same instance when nothing changes, so a held table never changes
 * underneath its reader. NodeTree walks the slot array through childAt when resolving a path.
 */
package app.calnevan;

import app.util.ImmutableList2;

import java.util.Collection;
import java.util.Iterator;

public final class NodeTable implements Iterable<Node> {
    private static final ImmutableList2<Node> EMPTY_NODES = ImmutableList2.empty();
    public static final NodeTable EMPTY = new NodeTable(0, EMPTY_NODES, new Node[0]);

    private final int version;
    private final ImmutableList2<Node> nodes;
    private final Node[] children;

    private NodeTable(int version, ImmutableList2<Node> nodes, Node[] children) {
        this.version = version;
        this.nodes = nodes;
        this.children = children;
    }

    public static NodeTable create(int version, Collection<Node> nodes, Node[] children) {
        return new NodeTable(version, ImmutableList2.copyOf(nodes), trimTrailingNulls(children));
    }

    /**
     * Copies the array up to its last non-null slot, so [a, null, b, null, null] gives [a, null,
     * b]; an empty or all-null array gives length zero.
     */
    private static final Node[] trimTrailingNulls(Node[] children) {
        int last = children.length - 1;

        while (last >= 0 && children[last] == null) {
            last--;
        }

        int newLength = last + 1;

        Node[] trimmed = new Node[newLength];

        for (int i = 0; i < newLength; i++) {
            trimmed[i] = children[i];
        }

        return trimmed;
    }

    public int size() {
        return nodes.size();
    }

    /**
     * Finds the node by linear search to learn its list position, then copies the slot array
     * without that node. Removing the only node yields EMPTY, which puts the version back to 0.
     */
    public NodeTable remove(NodeId id) {
        int size = nodes.size();

        if (size == 0) {
            return this;
        }

        Node found = null;

        Iterator<Node> iter = nodes.iterator();
        int foundIndex = 0;

        while(iter.hasNext()) {
            Node node = iter.next();
            if (node.getId().equals(id)) {
                found = node;
                break;
            }

            foundIndex++;
        }

        if (found == null) {
            return this;
        }

        if (size == 1) {
            return EMPTY;
        }

        int length = children.length;
        Node[] result = new Node[length];
        for(int index = 0; index < length; ++index) {
            Node node = children[index];
            if (node != null && node != found) {
                result[index] = node;
            }
        }

        return new NodeTable(version + 1, nodes.removeAt(foundIndex), result);
    }

    /**
     * Places the node in the slot given by the last byte of its path, growing the array to index +
     * 1 when needed and overwriting any node already in that slot. A node already listed returns
     * this table unchanged.
     */
    public NodeTable add(final Node node) {
        if (nodes.contains(node)) {
            return this;
        }

        int index = node.getPath().getLast();
        int length = children.length;
        Node[] result = new Node[Math.max(length, index + 1)];

        for(int i = 0; i < length; ++i) {
            Node existing = children[i];
            if (existing != null) {
                result[i] = existing;
            }
        }

        result[index] = node;
        return new NodeTable(version + 1, nodes.plus(node), result);
    }

    public Node nodeAt(int index) {
        return index < nodes.size() ? nodes.get(index) : null;
    }

    public int getVersion() {
        return version;
    }

    public Node childAt(int index) {
        return index < children.length ? children[index] : null;
    }

    @Override
    public Iterator<Node> iterator() {
        return nodes.iterator();
    }

    @Override
    public String toString() {
        return "Node table: " + nodes;
    }
}
