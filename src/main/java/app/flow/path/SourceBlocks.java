/*
 * Pairs an optional source block with a set of waiting blocks so that display keys can be applied
 * to both together. enterBlocks registers keys through addDisplayEntry, and leaveBlocks passes the
 * same keys to setDisplay. A null key skips its part. The factories return the shared NONE
 * instance when there is neither a source nor any blocks.
 */
package app.flow.path;

import app.railway.control.Block;
import app.railway.control.DirectedElement;
import app.station.listeners.StationListener;
import app.util.ImmutableSet;

import java.util.Collection;
import java.util.Iterator;

public final class SourceBlocks implements Iterable<DirectedElement> {

    /**
     * Shared empty set reused by NONE and by ofSource, so instances without waiting blocks all
     * point at it.
     */
    private static ImmutableSet<DirectedElement> EMPTY_BLOCKS = ImmutableSet.empty();
    public static final SourceBlocks NONE = new SourceBlocks(null, EMPTY_BLOCKS);

    private final Block source;
    private final ImmutableSet<DirectedElement> blocks;

    private SourceBlocks(Block source, ImmutableSet<DirectedElement> blocks) {
        super();
        this.source = source;
        this.blocks = blocks;
    }

    public static final SourceBlocks of(Block source,
                                        Collection<DirectedElement> blocks) {
        // A null source with blocks, or a source with an empty collection, still gets its own
        // instance with a copied set.
        if (source == null && blocks.isEmpty()) return NONE;
        return new SourceBlocks(source, ImmutableSet.copyOfCollection(blocks));
    }

    public static final SourceBlocks ofSource(Block source) {
        if (source == null) return NONE;
        return new SourceBlocks(source, EMPTY_BLOCKS);
    }

    /**
     * @return the source
     */
    public Block getSource() {
        return source;
    }

    public void enterBlocks(final StationListener sourceKey, final StationListener blocksKey) {
        if (source != null && sourceKey != null) {
            source.addDisplayEntry(sourceKey);
        }
        // The block key is applied even when there is no source, independent of the source key.
        if (blocksKey != null) {
            for (DirectedElement item : blocks) {
                item.getElement().addDisplayEntry(blocksKey);
            }
        }
    }

    public void appendTo(StringBuilder s) {
        if (source != null) {
            // Prints the source in parentheses before the block names, as in (S), A, B, with names
            // in set iteration order. Without a source the output starts at the first name.
            s.append('(').append(source.getName()).append("), ");
        }
        boolean first = true;
        for (DirectedElement block : blocks) {
            if (first) {
                first = false;
            } else {
                s.append(", ");
            }
            s.append(block.getElement().getName());
        }

    }

    public boolean containsItem(Block item) {
        for (DirectedElement it : blocks) {
            if (it.getElement() == item) return true;
        }
        return false;
    }

    public void leaveBlocks(final StationListener sourceKey, final StationListener blocksKey) {
        if (source != null && sourceKey != null) source.setDisplay(sourceKey);
        if (blocksKey != null) {
            for (DirectedElement item : blocks) {
                item.getElement().setDisplay(blocksKey);
            }
        }
    }

    @Override
    public Iterator<DirectedElement> iterator() {
        return blocks.iterator();
    }

    @Override
    public String toString() {
        // Uses the source's own toString, so a missing source prints as null.
        return "Source = " + source + ", Waiting blocks = " + blocks;
    }

}
