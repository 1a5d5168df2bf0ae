/*
 * Pairs a rolling stock item with a float position that may be unset (NaN), with the item as key.
 * end and contains measure the span from the position over the item's length. The factories build
 * single entries, or an immutable list of unpositioned entries from a collection.
 */
package app.railway.control;

import app.util.ImmutableList2;
import app.util.Keyed;
import java.util.Collection;
import java.util.Iterator;

/** Rolling stock item with an optional position. */
public final class BlockPosition implements Keyed<RollingStock>
{
    /**
     * NaN marks a missing position; hasPosition tests it with isNaN because NaN never equals
     * itself.
     */
    public static float               UNSET_POSITION = Float.NaN;

    private final RollingStock        block;
    private final float               position;

    private BlockPosition(RollingStock block, float position) {
        this.block = block;
        this.position = position;
    }

    public static BlockPosition ofBlock(RollingStock block) {
        return new BlockPosition(block, UNSET_POSITION);
    }

    public static BlockPosition of(RollingStock block, float position) {
        return new BlockPosition(block, position);
    }

    /**
     * Empty input returns the shared empty list; otherwise each item is wrapped without a
     * position, in the collection's iteration order.
     */
    public static ImmutableList2<BlockPosition> ofBlocks(Collection<RollingStock> blocks) {
        if (blocks.isEmpty())
            return ImmutableList2.empty();

        BlockPosition[] rollingStock = new BlockPosition[blocks.size()];
        int index = 0;
        Iterator<RollingStock> iterator = blocks.iterator();
        while (iterator.hasNext())
            rollingStock[index++] = ofBlock(iterator.next());
        return ImmutableList2.of(rollingStock);
    }

    /** End position, that is the position plus the length of the block. */
    public float end() {
        final RollingStock network = block;
        // Without an item the end equals the start position; an unset position keeps the result
        // NaN.
        return network != null ? position + network.getLength() : position;
    }

    public boolean contains(float position) {
        // Shifts the argument relative to the start, so with position 10 and length 5 the values
        // 10 up to just below 15 are contained. A NaN position fails both comparisons and yields
        // false.
        position -= this.position;
        RollingStock block = this.block;
        return position >= 0 && block != null && position < block.getLength();
    }

    public RollingStock getBlock() {
        return block;
    }

    public float getPosition() {
        return position;
    }

    public boolean hasPosition() {
        return !Float.isNaN(position);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || BlockPosition.class != o.getClass())
            return false;
        BlockPosition other = (BlockPosition) o;
        // Positions are compared by bit pattern, so two unset NaN positions count as equal, while
        // 0.0 and -0.0 do not.
        return block == other.block && Float.floatToIntBits(position) == Float.floatToIntBits(other.position);
    }

    @Override
    public RollingStock getKey() {
        return block;
    }

    @Override
    public int hashCode() {
        return (block != null ? block.hashCode() : 0) & Float.floatToIntBits(position);
    }

    @Override
    public String toString() {
        return block.getName() + ", position=" + position;
    }

}
