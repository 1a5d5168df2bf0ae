package app.map.layer;

import app.drawing.Point;
import app.map.item.Direction;
import app.railway.control.PathBuilder;

import java.util.Iterator;

/**
 * Container class for storing items in the order of various depth levels
 * and current index.
 */
public final class ItemList implements Iterable<Item> {

    // item list, first and last items
    private ListNode first;
    private ListNode last;
    private int size;

    /**
     * Create an empty item list.
     */
    public ItemList() {
        size = 0;
    }

    /**
     * Find the topmost node containing a given location.
     * @param x the x coordinate
     * @param y the y coordinate
     * @return the item node, or null if not found
     */
    private ListNode findAt(final double x, final double y) {
        // The search starts from the last node, which sorts highest, so the topmost item at the
        // point is found first.
        ListNode node = last;
        while (node != null) {
            if (node.getItem().contains(x, y)) {
                break;
            } else {
                node = node.getPrev();
            }
        }
        return node;
    }

    /**
     * Unlink a single item.
     * @param node the node to unlink
     */
    private void remove(final ListNode node) {
        // Head and tail are moved before unlink, because unlink clears the links read here.
        if (node == first) {
            first = node.getNext();
        }
        if (node == last) {
            last = node.getPrev();
        }
        node.unlink();
        size--;
    }

    /**
     * Try to merge an item with a matching item at its location and set its index.
     * @param item the item to merge
     * @param exact {@code true} to merge with a matching item
     * @return whether the item has been merged
     */
    private boolean tryRemove(final Item item, final boolean exact) {
        // Only painted depths are merged. For other depths the index stays untouched and the item
        // is added normally.
        if (!item.getDepth().isPainted()) {
            return false;
        }

        boolean merged = false;
        final Rect loc = item.getLocation();
        // The match is the last item covering the new item's centre.
        ListNode node = findAt(loc.centerX(), loc.centerY());
        int num;
        if (node != null) {
            // node found at location
            final Item match = node.getItem();
            // The default index is one above the match, and a compatible merge lowers it back to
            // the match's index. With no match it is 0. For example, a match at index 3 gives 4,
            // or 3 if compatible.
            num = match.getIndex() + 1;
            if (exact) {
                final Direction build = item.getBuilder();
                boolean compatible;
                // The items are compatible when the new item's direction is known and aligned with
                // the match's. Otherwise they are compatible only when the match's direction is
                // unknown and both have the same bounds.
                if (build.isKnown() && build.isAlignedWith(match.getBuilder())) {
                    // aligned direction: take over the value of the match if not set
                    if (item instanceof Selector) {
                        final Selector slItem = (Selector) item;
                        // A null value on the new item is filled from the match before the match
                        // is replaced or removed.
                        if (slItem.getValue() == null && match instanceof Selector) {
                            PathBuilder.transferValue(((Selector) match).getValue(), slItem);
                        }
                    }
                    compatible = true;
                } else if (match.getBuilder().isKnown() || !match.getLocation().sameBounds(item.getLocation())) {
                    compatible = false;
                } else {
                    compatible = true;
                }
                if (compatible) {
                    // replace matching item
                    final Depth depth = match.getDepth();
                    // With the same depth, the new item takes over the node in place and is not
                    // added again, and the old item is not closed here. With a different painted
                    // depth, the old node is removed and the new item is added.
                    if (depth == item.getDepth()) {
                        node.setItem(item);
                        merged = true;
                    } else if (depth.isPainted()) {
                        remove(node);
                    }
                    num--;
                }
            }
        } else {
            num = 0;
        }
        item.setIndex(num);
        return merged;
    }

    /**
     * Add an item to the list.
     * @param item the item to add
     */
    private void add(final Item item) {
        final ListNode node = new ListNode(item);
        boolean inserted;
        if (first == null) {
            // first item
            first = node;
            last = node;
        } else {
            // Background items with index 0 or less start the walk at the head, and all others
            // start at the tail.
            ListNode pos = item.getDepth().getLevel() <= 0 && item.getIndex() <= 0 ? first : last;
            inserted = pos.insert(node) < 0;
            if (inserted) {
                // Insertion reports its direction, and a node with no neighbour on that side is
                // the new head or tail.
                if (node.getPrev() == null) first = node;
            } else {
                if (node.getNext() == null) last = node;
            }
        }
        size++;
    }

    /**
     * Find the topmost clickable item at the given location.
     * @param pos the location
     * @return the topmost clickable item, or null if no item was found
     */
    public InputHandler findControl(final Point pos) {
        // iterate backward
        ListNode node = last;
        while (node != null) {
            final Item item = node.getItem();
            // Non-clickable items above a clickable one do not block it.
            if (item instanceof InputHandler && item.contains(pos)) {
                return (InputHandler)item;
            } else {
                node = node.getPrev();
            }
        }
        return null;
    }

    /**
     * Close all items and clear the list.
     */
    public void closeAll() {
        // iterate backward
        ListNode node = last;
        // Items are closed from last to first before the list is dropped.
        while (node != null) {
            final Item item = node.getItem();
            item.close();
            node = node.getPrev();
        }
        clear();
    }

    /**
     * Insert an item into the list.
     * @param item the item to add
     */
    public void insert(final Item item) {
        // Merging is tried only for index -1. A failed merge on a painted depth still sets the
        // index, so the item is added with that new index.
        if (item.getIndex() != -1 || !tryRemove(item, true)) {
            add(item);
        }
    }

    /**
     * Clear the item list.
     */
    public void clear() {
        // This drops the nodes without closing their items; closeAll releases them.
        first = null;
        last = null;
        size = 0;
    }

    /**
     * Get a forward iterator.
     * @return the iterator
     */
    @Override
    public Iterator<Item> iterator() {
        return new ItemIterator(this, first);
    }

}
