/*
 * Wraps an immutable list of directed blocks as a route sequence. Membership, index and
 * subsequence queries compare each entry's element to a block by identity. The same list is
 * returned for every sequence kind, and the sequence never reports stations. Equality needs both
 * objects to wrap the same list instance, while the hash comes from the list's own hashCode.
 */
package app.flow.path;

import app.railway.control.Block;
import app.railway.control.DirectedElement;
import app.railway.control.Train;
import app.util.DequeList;
import app.util.ImmutableList2;

import java.util.Collection;
import java.util.Iterator;

public final class BlockList extends RouteSequence {

    private static final ImmutableList2<DirectedElement> EMPTY = ImmutableList2.empty();
    /**
     * Shared package-level instance around the empty list.
     */
    static final BlockList EMPTY_LIST = new BlockList(EMPTY);
    private final ImmutableList2<DirectedElement> blocks;

    public BlockList(ImmutableList2<DirectedElement> blocks) {
        super();
        this.blocks = blocks;
    }

    @Override
    public ImmutableList2<DirectedElement> getBlocks(SequenceKind kind) {
        return blocks;
    }

    @Override
    public boolean contains(Block block) {
        for (DirectedElement item : blocks) {
            if (item.getElement() == block) return true;
        }
        return false;
    }

    @Override
    public boolean containsStation(Train train) {
        return false;
    }

    @Override
    public RouteSequence subsequenceFrom(Block block) {
        // beg is the first entry holding the block. A block that is not present leaves the
        // sequence unchanged.
        int beg = indexOfItem(block);
        if (beg < 0) return this;
        int size = blocks.size();
        int end = -1;
        for (int i = beg + 1; i < size; i++) {
            if (blocks.get(i).getElement() == block) {
                end = i;
                break;
            }
        }
        // With only one occurrence, a one-entry list that is just that block gives null. Otherwise
        // the result is a single-block sequence built from the entry at beg.
        if (end < 0) {
            if (size == 1) return null;
            return ofBlock(blocks.get(beg));
        }
        //beg < end
        DequeList<DirectedElement> l = blocks.toBuilder();
        // Walks backward, so removing index i does not shift entries still to be checked, and
        // entries before beg are kept. Example: [A, B, A, C] with block A gives beg 0 and end 2.
        // Removals at 2 then 0 leave [B, C].
        for (int i = l.size() - 1; i >= beg; i--) {
            if (l.get(i).getElement() == block) {
                l.remove(i);
            }
        }
        if (l.isEmpty()) return null;
        return ofBlocks(l);
    }

    @Override
    public ElementType getCursor() {
        return ElementType.BLOCKS;
    }

    @Override
    public void collectSections(Collection<? super Block> sections) {
        for (DirectedElement block : blocks) {
            Block concrete = block.getElement();
            if (concrete != null) {
                sections.add(concrete);
            }
        }
    }

    /**
     * Position of the first entry whose element is this exact block, or -1 when none is.
     */
    public int indexOfItem(Block item) {
        int n = 0;
        for (DirectedElement block : blocks) {
            if (block.getElement() == item) {
                return n;
            }
            n++;
        }
        return -1;
    }

    @Override
    public RouteSequence fromStation(Train train) {
        return this;
    }

    public ImmutableList2<DirectedElement> getBlockList() {
        return blocks;
    }

    @Override
    public void collectStations(Collection<? super Train> stations) {
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        BlockList other = (BlockList) obj;
        // Compares list references rather than contents, so two lists with equal entries still
        // make unequal BlockLists.
        if (blocks != other.blocks) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return blocks.hashCode();
    }

    @Override
    public Iterator<DirectedElement> iterator() {
        return blocks.iterator();
    }

    @Override
    public int size() {
        return blocks.size();
    }

    @Override
    public String toString() {
        // Initial capacity guesses 8 characters per name plus the prefix; the builder grows if
        // names are longer.
        final StringBuilder s = new StringBuilder(blocks.size() * 8 + 10);
        s.append("Blocks ");
        boolean first = true;
        for (DirectedElement block : blocks) {
            if (first) {
                first = false;
            } else {
                s.append(", ");
            }
            s.append(block.getElement().getName());
        }
        return s.toString();
    }
}
