/*
 * Immutable description of one side of a lane, held on a node. It records a turn direction, a
 * width, two offsets, an optional neighbouring Signal3, a flag and a LaneSpeeds value. Changes
 * produce new instances, as withoutNeighbour does by copying every field and the current node.
 */
package app.railway.control;

import c.a.m.e.node.Node;
import c.a.m.e.node.NodeHolder;
import c.a.m.e.node.GroupSegment;
import java.util.Set;

public final class LaneSideInfo extends NodeHolder {
    public static final LaneSideInfo DEFAULT = new LaneSideInfo(TurnDirection.DEPENDENT, -30F,
            -4F, -2.5F, null, false, LaneSpeeds.DEFAULT, GroupSegment.EMPTY);

    // ========================================================

    private final TurnDirection type;

    private final float width;

    private final float offsetA;

    private final float offsetB;

    /**
     * May be null. Every neighbour comparison in this class uses identity, not equals.
     */
    private final Signal3 neighbour;

    private final boolean flag;

    private final LaneSpeeds offsets;

    // =========================================================

    public LaneSideInfo(TurnDirection type, float w, float oa, float ob, Signal3 ns,
            boolean flag, LaneSpeeds offsets, Node n) {
        super(n);

        this.type = type;

        width = w;
        offsetA = oa;
        offsetB = ob;

        this.neighbour = ns;

        this.flag = flag;

        this.offsets = offsets;
    }

    /**
     * Adds the neighbour only when one is set, so a side without one leaves the set unchanged.
     */
    public void collectInto(Set<Signal3> list) {
        if (neighbour != null)
            list.add(neighbour);
    }

    public boolean isNeighbour(Signal3 sensor) {
        return (neighbour == sensor);
    }

    /**
     * Returns this unless sensor is the very same neighbour object. In that case the copy has no
     * neighbour and keeps every other field and the node.
     */
    public LaneSideInfo withoutNeighbour(Signal3 sensor) {
        if (!isNeighbour(sensor))
            return this;

        Signal3 ns = (neighbour != sensor) ? neighbour : null;
        return new LaneSideInfo(type, width, offsetA, offsetB, ns, flag, offsets, getNode());
    }

    /**
     * @return lane width
     */
    public float getWidth() {
        return width;
    }

    // ========================================================

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;

        Class<?> c = obj.getClass();
        if (LaneSideInfo.class != c)
            return false;

        LaneSideInfo li = (LaneSideInfo) obj;
        // Floats compare with ==, the neighbour by identity and the LaneSpeeds value by equals, on
        // top of the inherited isSame check.
        return isSame(li) && (type == li.type) && (width == li.width) && (offsetA == li.offsetA)
                && (offsetB == li.offsetB) && (flag == li.flag) && (neighbour == li.neighbour)
                && offsets.equals(li.offsets);
    }

    @Override
    public int hashCode() {
        // Uses Float.floatToIntBits for the three floats and leaves the flag out of the hash.
        int result = 1;
        result = 31 * result + type.hashCode();

        result = 31 * result + Float.floatToIntBits(width);
        result = 31 * result + Float.floatToIntBits(offsetA);
        result = 31 * result + Float.floatToIntBits(offsetB);

        result = 31 * result + ((neighbour == null) ? 0 : neighbour.hashCode());

        result = 31 * result + offsets.hashCode();
        result = 31 * result + super.hashCode();
        return result;
    }

    public LaneSpeeds getOffsets() {
        return offsets;
    }

    public float getOffsetA() {
        return offsetA;
    }

    public float getOffsetB() {
        return offsetB;
    }

    public Signal3 getNeighbour() {
        return neighbour;
    }

    public TurnDirection getType() {
        return type;
    }

    public boolean isFlagged() {
        return flag;
    }

    /**
     * Answered by isSignalActive for the stored neighbour, which may be null, rather than by a
     * null test alone.
     */
    public boolean hasNeighbour() {
        return isSignalActive(neighbour);
    }

    @Override
    public String toString() {
        return "Lane side info";
    }
}
