package app.map.layer;

/**
 * Node of the internal item list.
 */
final class ListNode {

    // previous and next nodes in the list
    private ListNode prev;
    private ListNode next;
    private Item item;

    /**
     * Create node.
     * @param item the item to store
     */
    public ListNode(final Item item) {
        this.item = item;
    }

    /**
     * Insert a node after this.
     * @param node the node to insert
     */
    private void insertAfter(final ListNode node) {
        // Only neighbour links are updated here. The caller handles the list's first and last
        // through insert's return value.
        if (next != null) {
            // modify link in next node
            next.prev = node;
        }
        node.next = next;
        node.prev = this;
        next = node;
    }

    /**
     * Insert a predecessing node before this.
     * @param node the node to insert
     */
    private void insertBefore(final ListNode node) {
        if (prev != null) {
            // modify link in previous node
            prev.next = node;
        }
        node.prev = prev;
        node.next = this;
        prev = node;
    }

    /**
     * Get the depth level of the stored item.
     * @return the depth
     */
    private Depth getDepth() {
        return item.getDepth();
    }

    /**
     * Get the effective selection index for the stored item.
     * @return the index, or 100 if not set and foreground
     */
    private int getOrder() {
        // get effective index
        int order = item.getIndex();
        // Unindexed foreground items get 100, so they sort after indexed ones below 100. Unindexed
        // background items keep their negative index and sort first: -1 with NORMAL gives 100,
        // while -1 with IMAGE gives -1.
        if (order < 0 && getDepth().isForeground()) {
            order = 100;
        }
        return order;
    }

    /**
     * Insert an item in this list in order.
     * @param node the node to insert
     * @return -1 for insertion before or +1 for insertion after this node
     */
    public int insert(final ListNode node) {
        final int order = node.getOrder();
        final Depth depth = node.getDepth();
        final int myOrder = this.getOrder();
        // Nodes are kept ascending by order, then depth level. Walking backward, a new node lands
        // after existing equal keys, and walking forward it lands before them.
        if (order < myOrder || order == myOrder && depth.isBelow(this.getDepth())) {
            // insert node before this
            ListNode pos = this;
            while (pos.prev != null) {
                final ListNode neighbor = pos.prev;
                final int nearOrder = neighbor.getOrder();
                if (nearOrder < order || nearOrder == order && neighbor.getDepth().isAtMost(depth)) {
                    break;
                } else {
                    pos = neighbor;
                }
            }
            pos.insertBefore(node);
            // -1 tells ItemList to check whether the node became the head, and +1 whether it
            // became the tail.
            return -1;
        } else if (order > myOrder || order == myOrder && depth.isAbove(this.getDepth())) {
            // insert node after this
            ListNode pos = this;
            while (pos.next != null) {
                final ListNode neighbor = pos.next;
                final int nearOrder = neighbor.getOrder();
                if (nearOrder > order || nearOrder == order && neighbor.getDepth().isAtLeast(depth)) {
                    break;
                } else {
                    pos = neighbor;
                }
            }
            pos.insertAfter(node);
            return +1;
        } else {
            // same order and depth: insert before this
            insertBefore(node);
            return -1;
        }
    }

    /**
     * Get the associated item.
     * @return the item
     */
    public Item getItem() {
        return item;
    }

    /**
     * Replace the associated item.
     * @param item the new item
     */
    public void setItem(final Item item) {
        this.item = item;
    }

    /**
     * Get the following node.
     * @return the next node
     */
    public ListNode getNext() {
        return next;
    }

    /**
     * Get the preceding node.
     * @return the previous node
     */
    public ListNode getPrev() {
        return prev;
    }

    /**
     * Unlink this node.
     */
    public void unlink() {
        // This clears the node's own links as well, so ItemList must update first and last before
        // calling it.
        final ListNode before = prev;
        if (before != null) {
            before.next = next;
            prev = null;
        }
        if (next != null) {
            next.prev = before;
            next = null;
        }
    }

    @Override
    public String toString() {
        return item.toString();
    }
}
