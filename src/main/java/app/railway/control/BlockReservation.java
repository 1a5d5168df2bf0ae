/*
 * Holds an immutable reservation around one control block: a release list behind it and a reserved
 * list ahead of it, both nearest first. Modifiers such as withControl, addRelease, removeBlock and
 * advance return either a new instance or this one, and a null control means there is no
 * reservation. toOrderedList lays the chain out from the far release end, through the control, to
 * the far reserved end. Iteration, getNext, getPrevious and findByType follow that order, and
 * compare classifies how two reservations differ.
 */
package app.railway.control;

import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.util.Comparisons;
import app.util.ImmutableList2;
import java.util.Collection;
import java.util.Iterator;

public final class BlockReservation implements Iterable<Block> {

    private static final ImmutableList2<Block> EMPTY_BLOCKS = ImmutableList2.empty();

    /**
     * Has a null control, so isEmpty is true and toOrderedList is empty, and removeBlock and
     * advance called on it return EMPTY.
     */
    public static final BlockReservation EMPTY = new BlockReservation(null, EMPTY_BLOCKS, EMPTY_BLOCKS);

    public enum BlockTransition {
        EQUAL,
        ADD_HEAD,
        REMOVE_HEAD,
        RESERVATION_CHANGED,
        CONTROL_CHANGED,
        ADD_TAIL,
        REMOVE_TAIL,
        INVERT,
        OTHER;
    }

    private final Block control;

    private final ImmutableList2<Block> release;

    private final ImmutableList2<Block> reserved;

    private BlockReservation(Block control,
                     ImmutableList2<Block> release,
                     ImmutableList2<Block> reserved) {
        this.control = control;
        this.release = release;
        this.reserved = reserved;
    }

    public static final BlockReservation of(Block control,
                                    Collection<Block> release,
                                    Collection<Block> reserved) {
        return new BlockReservation(control,
                ImmutableList2.copyOf(release),
                ImmutableList2.copyOf(reserved));
    }

    /**
     * Returns the block after b when walking through ahead, or back through
     * behind towards the control block.
     */
    private Block neighbor(Block b, ImmutableList2<Block> ahead, ImmutableList2<Block> behind) {
        if (control == b) {
            return ahead.isEmpty() ? null : ahead.first();
        }
        // indexOf gives -1 for an absent b, which makes n 0 so the check fails; otherwise n
        // indexes the following block, or runs past the end and yields null.
        int n = ahead.indexOf(b) + 1;
        if (n > 0) {
            return n >= ahead.size() ? null : ahead.get(n);
        }
        n = behind.indexOf(b);
        // Stepping back along behind, index 0 borders the control. Example: behind [A, B] maps B
        // to A and A to the control.
        if (n == 0) {
            return control;
        } else if (n > 0) {
            return behind.get(n - 1);
        } else {
            return null;
        }
    }

    private static void appendBlocks(Collection<Block> blocks, StringBuilder buf) {
        buf.append("[");
        boolean first = true;

        for (Block b : blocks) {
            if (first) {
                first = false;
            } else {
                buf.append(", ");
            }
            buf.append(b.getName());
        }
        buf.append("]");
    }

    /**
     * Interfaces are compared by identity, and a block without an interface slot never matches.
     */
    private boolean isOfType(Block b, ControlInterface type) {
        InterfaceSlot slot = b.getInterfaceSlot();
        return slot == null ? false : slot.getInterface() == type;
    }

    /**
     * Classifies how the other reservation differs from this one.
     */
    public BlockTransition compare(BlockReservation other) {
        if (this == other) {
            return BlockTransition.EQUAL;
        }

        // Same control and content-equal release lists: the reserved lists decide. The result is
        // REMOVE_HEAD when other.reserved startsWith this reserved list, ADD_HEAD the other way
        // round, and RESERVATION_CHANGED when neither holds.
        if (control == other.control) {
            if (release.contentEquals(other.release)) {
                if (reserved.contentEquals(other.reserved)) {
                    return BlockTransition.EQUAL;
                } else if (other.reserved.startsWith(reserved)) {
                    return BlockTransition.REMOVE_HEAD;
                } else if (reserved.startsWith(other.reserved)) {
                    return BlockTransition.ADD_HEAD;
                } else {
                    return BlockTransition.RESERVATION_CHANGED;
                }
            } else if (reserved.contentEquals(other.reserved)) {
                if (other.release.startsWith(release)) {
                    return BlockTransition.REMOVE_TAIL;
                } else if (release.startsWith(other.release)) {
                    return BlockTransition.ADD_TAIL;
                }
            }
        } else {
            // Different controls, so the whole ordered chains are compared. Example: control X
            // with release [A] and reserved [B] gives [A, X, B], as does control B with release
            // [X, A], so the result is CONTROL_CHANGED. Chains of more than one block that match
            // only through equalsReversed give INVERT.
            ImmutableList2<Block> blocks = toOrderedList();
            ImmutableList2<Block> otherBlocks = other.toOrderedList();
            int n = blocks.size();

            if (n == otherBlocks.size()) {
                if (blocks.contentEquals(otherBlocks)) {
                    return BlockTransition.CONTROL_CHANGED;
                } else if (n > 1 && blocks.equalsReversed(otherBlocks)) {
                    return BlockTransition.INVERT;
                }
            }
        }
        return BlockTransition.OTHER;
    }

    public ImmutableList2<Block> getBlocks() {
        return toOrderedList();
    }

    public boolean contains(Block b) {
        return control == b || release.contains(b) || reserved.contains(b); 
    }

    /**
     * Returns 0 for the control block, positive values for release blocks,
     * negative values for reserved blocks and Integer.MIN_VALUE otherwise.
     */
    public int positionOf(Block b) {
        if (control == b) {
            return 0;
        }
        int n = release.indexOf(b);

        if (n >= 0) {
            return n +1;
        }
        // Example: release [A, B] and reserved [C, D] give A 1, B 2, C -1 and D -2, which leaves 0
        // to the control.
        n = reserved.indexOf(b);
        return n >= 0
                ? -1 -n
                : Integer.MIN_VALUE;
    }

    public ImmutableList2<Block> toOrderedList() {
        if (control == null) {
            return ImmutableList2.empty();
        }

        if (release.isEmpty() && reserved.isEmpty()) {
            return ImmutableList2.of(control);
        }

        // Example: release [A, B], control X and reserved [C, D] fill the array as [B, A, X, C,
        // D]. Release is copied back to front, the control goes at index o, and reserved follows
        // from index o + 1.
        int o = release.size();
        int p = reserved.size();
        Block[] rall = new Block[1 + o + p];

        for (int i = 0; i < o; ++i) {
            rall[i] = release.get(o - 1 - i);
        }
        rall[o] = control;

        for (int i = 0; i < p; ++i) {
            rall[i+ o + 1] = reserved.get(i);
        }
        return ImmutableList2.of(rall);
    }

    /**
     * Compares the control blocks with Comparisons.equalObjects and both lists by content; equals
     * delegates here.
     */
    public boolean isSubsetOf(BlockReservation other) {
        return Comparisons.equalObjects(control, other.control)
                && release.contentEquals(other.release)
                && reserved.contentEquals(other.reserved);
    }

    public Block getControl() {
        return control;
    }

    public Block findByType(ControlInterface type) {
        if (control == null) {
            return null;
        }

        // Searches in toOrderedList order: the farthest release block first, then the control,
        // then reserved blocks nearest first, so the first match along the chain wins.
        for (int i = release.size() - 1; i >= 0; --i) {
            Block b = release.get(i);

            if (isOfType(b, type)) {
                return b;
            }
        } 
        if (isOfType(control, type)) {
            return control;
        }
        for (Block b : reserved) {
            if (isOfType(b, type)) {
                return b;
            }
        }
        return null;
    }

    /**
     * Steps toward the far reserved end. The control goes to reserved.first, release index i goes
     * to i - 1 (or to the control when i is 0), and the last reserved block goes to null.
     */
    public Block getNext(Block b) {
        return neighbor(b, reserved, release);
    }

    /**
     * Falls back to the control block, which is null only when the reservation is empty.
     */
    public Block getLastReserved() {
        return reserved.isEmpty() ? control : reserved.last();
    }

    /**
     * Walks only the control and release blocks: the control maps to release.first and index p to
     * p + 1, while reserved blocks and the last release block map to null.
     */
    public Block getNextInRelease(Block b) {
        int n = release.size();

        if (n == 0) {
            return null;
        }
        if (control == b) {
            return release.first();
        }
        int p = release.indexOf(b);

        return p < 0 || ++p >= n ? null : release.get(p);
    }

    public ImmutableList2<Block> getRelease() {
        return release;
    }

    public Block getNextInReserved(Block b) {
        int n = reserved.size();

        if (n == 0) {
            return null;
        }
        if (control == b) {
            return reserved.first();
        }
        int p = reserved.indexOf(b);

        return p < 0 || ++p >= n ? null : reserved.get(p);
    }

    public ImmutableList2<Block>  getReserved() {
        return reserved;
    }

    /**
     * Steps the other way, toward the far release end, and gives null for a block outside the
     * reservation.
     */
    public Block getPrevious(Block b) {
        return neighbor(b, release, reserved);
    }

    /**
     * The block just behind the control block (the first to release), or null.
     */
    public Block getPrevious() {
        return release.isEmpty() ? null : release.first();
    }
    public Block getLastRelease() {
        return release.isEmpty() ? control : release.last();
    }

    public BlockReservation withControl(Block newControl) {
        if (control == null) {
            return new BlockReservation(newControl, EMPTY_BLOCKS, EMPTY_BLOCKS);
        }
        if (control == newControl) {
            return this;
        }

        int n = reserved.indexOf(newControl);
        ImmutableList2<Block> newReserved = n < 0
                ? reserved
                : reserved.removeAt(n);

        // If newControl is already behind the old control, this is returned unchanged.
        if (release.contains(newControl)) {
            return this;
        }
        // The old control becomes the nearest release block. Example: control X, release [A],
        // reserved [C, D] and newControl C give control C, release [X, A] and reserved [D].
        ImmutableList2<Block> newRelease = release.prepend(control);

        return new BlockReservation(newControl, newRelease, newReserved);
    }

    public boolean hasRelease() {
        return !release.isEmpty();
    }

    public BlockReservation addRelease(Block b) {
        // With no control, the first block added becomes the control rather than a release entry.
        if (control == null) {
            return new BlockReservation(b, EMPTY_BLOCKS, EMPTY_BLOCKS);
        }

        if (control == b || release.contains(b)) {
            return this;
        } else {
            return new BlockReservation(control, release.append(b), reserved);
        }
    }

    public boolean hasReserved() {
        return !reserved.isEmpty();
    }

    public BlockReservation addReserved(Block b) {
        if (reserved.contains(b)) {
            return this;
        } else {
            return new BlockReservation(control, release, reserved.append(b));
        }
    }

    public boolean isEmpty() {
        return control == null;
    }

    public boolean hasAnyBlock() {
        return control != null && (!release.isEmpty() || !reserved.isEmpty());
    }

    public BlockReservation removeBlock(Block b) {
        if (control == null) {
            return EMPTY;
        }

        if (control == b) {
            // Removing the control promotes the nearest release block to control; with nothing
            // behind it the result is EMPTY, and any reserved blocks are dropped with it.
            if (release.isEmpty()) {
                return EMPTY;
            } else {
                Block nextHead = release.first();
                return new BlockReservation(nextHead, release.tail(), reserved);
            }
        } else {
            int n = release.indexOf(b);

            if (n >= 0) {
                ImmutableList2<Block> rest = release.removeAt(n);
                return new BlockReservation(control, rest, reserved);
            }
            n = reserved.indexOf(b);
            if (n >=0) {
                ImmutableList2<Block> rest = reserved.removeAt(n);
                return new BlockReservation(control, release, rest);
            }
            return this;
        }
    }

    public boolean hasControlOnly() {
        return control != null && release.isEmpty() && reserved.isEmpty();
    }

    public BlockReservation advance() {
        if (control == null) {
            return EMPTY;
        }
        if (release.isEmpty()) {
            return this;
        }

        // The farthest release block becomes the control and the rest are reordered, while the
        // reserved list is kept. Example: control X with release [A, B, C] gives control C and
        // release [B, A, X]; with the single release block A it gives control A and release [X].
        int n = release.size();

        if (n == 1) {
            Block nextCtrl = release.first();

            return new BlockReservation(
                    nextCtrl,
                    ImmutableList2.of(control),
                    reserved);
        } else {
            Block nextCtrl = release.last();
            Block[] list = new Block[n];
            int k = 0;
            for (int i = n -2; i >= 0; --i) {
                list[k++] = release.get(i);
            }
            list[n-1] = control;
            return new BlockReservation(
                    nextCtrl,
                    ImmutableList2.of(list),
                    reserved);
        }
    }

    /**
     * Example output: Control=X, Release=[A, B]; each empty list is left out.
     */
    @Override
    public String toString() {
        if (control == null) {
            return "No blocks";
        }

        final StringBuilder buf = new StringBuilder();

        buf.append("Control=");
        buf.append(control.getName());

        if (!release.isEmpty()) {
            buf.append(", Release=");
            appendBlocks(release, buf);
        }
        if (!reserved.isEmpty()) {
            buf.append(", Reserved=");
            appendBlocks(reserved, buf);
        }
        return buf.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && BlockReservation.class == obj.getClass()) {
            return isSubsetOf((BlockReservation) obj);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = 31 + (control == null ? 0 : control.hashCode());

        result = 31 * result + release.hashCode();
        return 31 * result + reserved.hashCode();
    }

    /**
     * Iteration follows toOrderedList, which is rebuilt on each call.
     */
    @Override
    public Iterator<Block> iterator() {
        return toOrderedList().iterator();
    }
}
