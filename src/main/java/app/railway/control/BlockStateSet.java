package app.railway.control;

import java.util.Collection;

/** Immutable list of occupied rolling stock. */
public final class BlockStateSet extends ImmutableList <BlockState> implements PortSource <RollingStock> {

    /**
     * The factories return this instance for zero entries. Sets built by them can be tested for
     * emptiness by identity; sets built through the constructors cannot.
     */
    public static final BlockStateSet EMPTY = new BlockStateSet (new BlockState[0]);

    protected BlockStateSet (Collection <BlockState> blocks) {
        super (blocks);
    }

    protected BlockStateSet (BlockState[] blocks) {
        super (blocks);
    }

    /**
     * Creates and fills a new set of occupations.
     * @param blocks  new block occupations to add
     * @return set containing all the passed {@code blocks},
     * or {@link #EMPTY} if there are no entries
     */
    public static BlockStateSet of (BlockState... blocks) {
        // A null array is treated as empty.
        int size = blocks != null ? blocks.length : 0;
        return size == 0 ? EMPTY : new BlockStateSet (blocks);
    }

    /**
     * A factory method creating the new list.
     * @param blocks  a collection of block occupations to put together
     * @return set containing all the passed {@code blocks},
     * or {@link #EMPTY} if there are no entries
     */
    public static BlockStateSet copyOf (Collection <BlockState> blocks) {
        // Unlike of, a null collection is not accepted: size() on null throws
        // NullPointerException.
        return blocks.size() == 0 ? EMPTY : new BlockStateSet (blocks);
    }

    @Override public int size2() {
        return items.size();
    }

    /**
     * Checks whether the given block is contained in this collection.
     * @param block  the checked occupant
     * @return {@code true} if the block is contained,
     * {@code false} otherwise
     */
    public boolean contains (RollingStock block) {
        // Matches by identity. contains(null) finds entries that have no rolling stock.
        for (BlockState blockState: items) {
            if (blockState.getBlock() == block) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a mapping where all occurrences of the given block are replaced
     * by entries containing {@code null} with the same occupation state.
     * @param block2  a rolling stock to set as missing
     * @return the current mapping if there is no such an occurrence, a new mapping otherwise
     */
    public BlockStateSet without (RollingStock block2) {
        // Copy-on-write. The array is allocated only at the first match, so with no match the same
        // instance is returned and callers can detect "unchanged" by identity.
        int max = size();
        BlockState[] items = null;
        for (int index = 0; index < max; ++index) {
            BlockState item = get (index);
            if (item.getBlock() == block2) {
                if (items == null) {
                    // The new set keeps the original size and positions. Matches are replaced,
                    // never removed.
                    items = new BlockState [max];
                    // Copies the untouched prefix that was skipped before the first match.
                    for (int i = 0; i < index; ++i) {
                        items[i] = get (i);
                    }
                }
                // Keeps the occupation state. An entry with the state set becomes the shared
                // NO_BLOCK_ON.
                items[index] = item.withBlock (null);
            }
            else
            if (items != null) {
                items[index] = item;
            }
        }
        return items == null ? this : new BlockStateSet (items);
    }

    @Override public void collectPorts (Collection<? super RollingStock> target) {
        for (BlockState item: items) {
            RollingStock block2 = item.getBlock();
            // Entries without rolling stock are skipped. A stock listed several times is added
            // once per entry.
            if (block2 != null) {
                target.add (block2);
            }
        }
    }

}
