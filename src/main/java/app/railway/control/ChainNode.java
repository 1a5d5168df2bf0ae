package app.railway.control;

/**
 * Each node in a chain holds an item of type {@link Attribute2} and a reference to the next node.
 *
 * @param <T> The class type.
 * @param <N> The class chain type.
 */
public abstract class ChainNode<T extends Attribute2<?, ?>, N extends ChainNode<T, N>> {
    private final T item;
    private final N next;

    public ChainNode(final T item, final N next) {
        this.item = item;
        this.next = next;
    }

    protected abstract N create(T item, N next);

    public final T getItem() {
        return item;
    }

    /**
     * Test if the item is present in this node or any next.
     * @param item The item to search for.
     */
    public final boolean contains(final T item) {
        // Items are matched by identity, not equals. The recursion is one level deep per node.
        if (this.item == item) return true;
        final N nextNode = getNext();
        return nextNode != null ? nextNode.contains(item) : false;
    }

    public final N getNext() {
        return next;
    }

    /**
     * Returns this chain without the first node holding the specified item. Nodes after the removed one are shared; nodes before it are
     * recreated. When the item is not found, the chain is returned unchanged.
     */
    @SuppressWarnings("unchecked")
    public final N without(final T item) {
        // Removing the head returns the next node, which is null for a single-node chain.
        if (this.item == item) return this.next;
        final N next = this.next;
        if (next != null) {
            // Only the first identical item is removed. create rebuilds each node before the
            // removed one.
            final Object newPath = next.without(item);
            return newPath != next ? create(this.item, (N) newPath) : (N) this;
        }
        // The last node returns itself when it holds no match.
        return (N) this;
    }

    @Override
    public String toString() {
        final N nextNode = getNext();
        // Every item must be non-null, since getName is called on each one along the chain.
        return getItem().getName() + (nextNode != null ? ", " + nextNode.toString() : "");
    }

}
