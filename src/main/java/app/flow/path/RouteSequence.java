package app.flow.path;

import app.railway.control.Block;
import app.railway.control.DirectedElement;
import app.railway.control.Train;
import app.util.ImmutableList2;

import java.util.Collection;
import java.util.List;

/**
 * Sequence of block elements or a station to go to.
 */
public abstract class RouteSequence implements Iterable<DirectedElement> {

    /**
     * Kinds passed to getBlocks to choose which blocks are returned.
     */
    public enum SequenceKind {
        NONE, WAIT, PASS
    }
    
    /**
     * Every empty sequence is this one shared instance.
     */
    public static final RouteSequence empty() {
        return BlockList.EMPTY_LIST;
    }
    
    /**
     * A null element throws instead of producing an empty sequence.
     */
    public static final RouteSequence ofBlock(DirectedElement b) {
        if (b == null) {
            throw new IllegalArgumentException("No block element specified");
        }
        return new SingleBlock(b);
    }
    
    /**
     * A station takes precedence over blocks. One element yields a single block, more yield a
     * block list, and an empty list without a station throws.
     */
    public static final RouteSequence of(Train stationAt, List<DirectedElement> target) {
        if (stationAt != null) {
            return ofStation(stationAt);
        } else if (target.size() == 1) {
            return ofBlock(target.get(0));
        } else {
            return ofBlocks(target);
        }
    }

    public static final RouteSequence ofBlocks(List<DirectedElement> target) {
        if (target.isEmpty()) {
            throw new IllegalArgumentException("No block elements specified");
        }
        return new BlockList(ImmutableList2.copyOf(target));
    }

    public static final RouteSequence ofStation(Train station) {
        if (station == null) {
            throw new IllegalArgumentException("No station specified");
        }
        return new StationSet(station);
    }
    
    /**
     * Cursor to the current element.
     * 
     * @return cursor
     */
    public abstract ElementType getCursor();

    /**
     * Fills in the blocks of the sequence.
     *
     * @param section the collection to fill
     */
    public abstract void collectSections(Collection<? super Block> section);

    /**
     * Fills in all stations in the sequence.
     *
     * @param stations the collection to fill
     */
    public abstract void collectStations(Collection<? super Train> stations);

    /**
     * Returns blocks of the desired kind.
     *
     * @return list of blocks
     */
    public abstract ImmutableList2<DirectedElement> getBlocks(SequenceKind w);

    /**
     * Returns sub-sequence from the 'b' block.
     *
     * @param b the block to start with
     * @return subsequence
     */
    public abstract RouteSequence subsequenceFrom(Block b);

    /**
     * Returns now many elements the sequence contains.
     *
     * @return number of elements
     */
    public abstract int size();

    /**
     * Returns a sub-sequence from the station.
     *
     * @param start the station
     * @return sub-sequence
     */
    public abstract RouteSequence fromStation(Train start);

    /**
     * Returns true, if the sequence contains the station.
     *
     * @param station the station
     * @return true, if contains
     */
    public abstract boolean containsStation(Train station);

    /**
     * Returns true, if the sequence contains the specified block.
     *
     * @param b the block
     * @return true, if block is part of the sequence
     */
    public abstract boolean contains(Block b);
}
