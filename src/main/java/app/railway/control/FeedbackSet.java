/*
 * Immutable set of block positions on a segment, indexed once at construction by their rolling
 * stock so contains, indexOf and find can look entries up by stock. Changes such as without return
 * a new set with a rebuilt index, and equality and hashing depend only on the position list.
 * computeDistance turns the first usable position into a distance along the block, read from
 * either the next or the previous side.
 */
package app.railway.control;

import app.util.ImmutableList2;
import app.util.KeyIndex;
import java.util.Collection;
import java.util.Iterator;

public final class FeedbackSet implements ItemSource<RollingStock>, Iterable<RollingStock> {

    public static final FeedbackSet EMPTY = of((Collection<BlockPosition>) null);

    private final ImmutableList2<BlockPosition> items;

    private final KeyIndex<RollingStock, BlockPosition> index;

    private FeedbackSet(ImmutableList2<BlockPosition> feedbacks) {
        items = feedbacks;
        index = KeyIndex.build(feedbacks);
    }

    public static final FeedbackSet of(Collection<BlockPosition> items) {
        ImmutableList2<BlockPosition> list = ImmutableList2.copyOf(items);
        return new FeedbackSet(list);
    }

    public float computeDistance(GroupSide side, Block block, Segment track) {
        // An empty set yields distance 0.
        if (items.isEmpty())
            return 0f;
        FeedbackOffsets offsets = track.getFeedbackOffsets();
        Iterator<BlockPosition> iterator;
        PositionOffset offset;
        // On the next side, the first entry that has a position and whose stock type has an offset
        // gives its position plus that offset for the track direction.
        if (side.isNext()) {
            iterator = items.iterator();
            while (iterator.hasNext()) {
                BlockPosition next = iterator.next();
                if (next.hasPosition()) {
                    offset = offsets.findByType(next.getBlock().getType());
                    if (offset != null)
                        return next.getPosition() + offset.getFor(track.getDirection());
                }
            }
        } else if (side.isPrevious()) {
            iterator = items.newIterator();
            while (iterator.hasNext()) {
                BlockPosition next = iterator.next();
                if (next.hasPosition()) {
                    // On the previous side the distance is measured back from the block end, e.g.
                    // block length 100 and entry end 30 give 70; NaN results are skipped before
                    // the offset is added.
                    float pos = block.getLength() - next.end();
                    if (!Float.isNaN(pos)) {
                        offset = offsets.findByType(next.getBlock().getType());
                        if (offset != null)
                            return pos + offset.getFor(track.getDirection());
                    }
                }
            }
        }

        // Also reached when no entry has both a position and an offset, or when the side is
        // neither next nor previous.
        return 0;
    }

    public int count() {
        return items.size();
    }

    public BlockPosition get(int index) {
        return items.get(index);
    }

    public Iterator<RollingStock> iteratorFor(GroupSide side) {
        // The previous side gets the FeedbackIterator, and every other side gets the plain block
        // iterator.
        return side.isPrevious() ? listIterator() : iterator();
    }

    public boolean contains(RollingStock item) {
        return index.containsKey(item);
    }

    public int size() {
        return items.size();
    }

    public int indexOf(RollingStock item) {
        return index.indexOf(item);
    }

    public void addAllTo(Collection<? super RollingStock> list) {
        for (BlockPosition item : items) {
            list.add(item.getBlock());
        }
    }

    public BlockPosition find(RollingStock item) {
        return index.get(item);
    }

    public ImmutableList2<BlockPosition> getItems() {
        return items;
    }

    public int getIndex(RollingStock feedback) {
        return index.indexOf(feedback);
    }

    public boolean hasActiveBlock() {
        Iterator<BlockPosition> item = items.iterator();
        while (item.hasNext()) {
            RollingStock block = item.next().getBlock();
            // True as soon as any block's previous state is on; an empty set gives false.
            if (block.getPreviousState().isOn()) {
                return true;
            }
        }
        return false;
    }

    public FeedbackSet without(RollingStock block) {
        BlockPosition pos = find(block);
        // Absent stock returns this same instance; otherwise a new set drops that one position and
        // rebuilds its index.
        if (pos == null) {
            return this;
        } else {
            return new FeedbackSet(items.without(pos));
        }
    }

    public Iterator<RollingStock> listIterator() {
        return new FeedbackIterator(this, items);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || FeedbackSet.class != obj.getClass()) {
            return false;
        }
        FeedbackSet other = (FeedbackSet) obj;
        // Only the position lists are compared, because the index is derived from them.
        return items.contentEquals(other.items);
    }

    public int hashCode() {
        return items.hashCode();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public Iterator<RollingStock> iterator() {
        return new BlockIterable(this, items);
    }

    public String toString() {
        return "Feedbacks: " + items;
    }
}
