package app.map.layer;

import java.util.Iterator;

/**
 * Forward iterator.
 */
class ItemIterator implements Iterator<Item> {

    final ItemList owner;
    final ListNode start;
    private ListNode next;

    /**
     * Create list iterator.
     * @param owner the item list
     * @param start the start node
     */
    ItemIterator(final ItemList owner, final ListNode start) {
        this.owner = owner;
        this.start = start;
        next = start;
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public Item next() {
        // Call this only after hasNext returned true. On an exhausted iterator node is null and
        // this throws NullPointerException.
        final ListNode node = next;
        next = node.getNext();
        return node.getItem();
    }

    @Override
    public void remove() {
        // The list cannot be changed through the iterator.
        throw new UnsupportedOperationException();
    }
}
