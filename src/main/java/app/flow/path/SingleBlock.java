/*
 * Route sequence made of exactly one directed block. Iteration uses SingleBlockIterator, the size
 * is always one, and it never reports stations. Equality uses the element's isSameAs test, while
 * the hash is the element's own hash.
 */
package app.flow.path;

import app.railway.control.Block;
import app.railway.control.DirectedElement;
import app.railway.control.Train;
import app.util.ImmutableList2;

import java.util.Collection;
import java.util.Iterator;

public final class SingleBlock extends RouteSequence {

    private final DirectedElement block;

    public SingleBlock(DirectedElement block) {
        super();
        this.block = block;
    }

    @Override
    public ImmutableList2<DirectedElement> getBlocks(SequenceKind type) {
        // Builds a new one-entry list on every call; the kind argument is ignored.
        return ImmutableList2.of(block);
    }

    @Override
    public boolean contains(Block block) {
        return getItem() == block;
    }

    @Override
    public boolean containsStation(Train stationBlock) {
        return false;
    }

    @Override
    public RouteSequence subsequenceFrom(Block block) {
        // Starting from its own block leaves nothing, signalled by null. Any other block returns
        // the sequence as it is, even a block it does not hold.
        return getItem() == block ? null : this;
    }

    @Override
    public ElementType getCursor() {
        return ElementType.BLOCK;
    }

    @Override
    public void collectSections(Collection<? super Block> set) {
        // A null element adds nothing to the collection.
        final Block concrete = getItem();
        if (concrete != null) {
            set.add(concrete);
        }
    }

    public Block getItem() {
        return block.getElement();
    }

    @Override
    public RouteSequence fromStation(Train station) {
        return this;
    }

    public DirectedElement getBlock() {
        return block;
    }

    @Override
    public void collectStations(Collection<? super Train> stations) {
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        SingleBlock other = (SingleBlock) obj;
        if (!block.isSameAs(other.block)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return block.hashCode();
    }

    @Override
    public Iterator<DirectedElement> iterator() {
        return new SingleBlockIterator(this);
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public String toString() {
        return "Block: " + getItem().getName();
    }

}
