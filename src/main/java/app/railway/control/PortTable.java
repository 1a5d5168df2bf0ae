package app.railway.control;

import app.util.ImmutableList2;
import app.util.ListFactory;
import java.util.Collection;
import java.util.List;

/**
 * Table of connections indexed by their step. Missing elements are indicated
 * by <b>null</b> references. The default table holds 6 connections covering
 * both sides without a target.
 */
public final class PortTable implements PortSource<RollingStock> {

    public static final ImmutableList2<Connection> EMPTY =
		        ImmutableList2.empty();

    private final static ImmutableList2<Connection> ALL_SLOTS;

    static {
        // Steps 0 to 5 match the capacity of 6 given to DEFAULT, so every step has a slot.
        final Connection[] slots = new Connection[6];
        for (int i = 0; i < 6; i++) {
            slots[i] = Connection.of(i, GroupSide.BOTH, null);
        }
        ALL_SLOTS = ImmutableList2.of(slots);
    }

    public static final PortTable DEFAULT =
            new PortTable(6, ALL_SLOTS);

    // Connections indexed by their step
    private final Connection[] byIndex;
    private final ImmutableList2<Connection> slots;

    /**
     * count bounds the step range: each connection's step must lie in 0 to count-1 or the array
     * store throws. A repeated step leaves only the last connection in byIndex, while slots keeps
     * all of them.
     */
    private PortTable(int count, ImmutableList2<Connection> sl) {
        this.byIndex = new Connection[count];
        this.slots = sl;
        for (Connection c : sl) {
            byIndex[c.getStep()] = c;
        }
    }

    public static PortTable of(int size, Collection<Connection> c) {
        return new PortTable(size, ImmutableList2.copyOf(c));
    }

    /**
     * @return the number of connections
     */
    @Override
    public int size2() {
        return slots.size();
    }

    /**
     * Counts the connections on the specified side, including those on both sides.
     *
     * @param side the side
     * @return the number of connections in the specified side.
     */
    public int countOf(GroupSide side) {
        int sum = 0;
        for (final Connection c : slots) {
            final GroupSide rs = c.getSide();
            // Connections on both sides are counted for every side.
            if (rs.isBoth() || (rs == side)) {
                sum++;
            }
        }
        return sum;
    }

    /**
     * ind is the position among connections covering the side, not the step; returns null when
     * fewer exist.
     */
    public Connection getSlot(int ind, GroupSide side) {
        int j = 0;
        for (Connection c : slots) {
            if (c.getSide().covers(side)) {
                if (j++ == ind) {
                    return c;
                }
            }
        }
        return null;
    }

    public Connection find(RollingStock bc) {
        for (Connection c : slots) {
            // Compared by reference; passing null finds the first connection without a target.
            if (bc == c.getTarget()) {
                return c;
            }
        }
        return null;
    }

    /** Find connection by step on the specified side.
     * @param index step index
     * @param side group side
     * @return position among the connections covering the side, or -1 if not found
     */
    public int indexOf(int index, GroupSide side) {
        int j = 0;
        for (Connection c : slots) {
            if (c.getSide().covers(side)) {
                if (c.getStep() == index) {
                    return j;
                }
                j++;
            }
        }
        return -1;
    }

    /** Clear the target of the connections linked to the rolling stock.
     * @param bc the rolling stock
     * @return this table if no connection is linked, otherwise a new table
     */
    public PortTable without(RollingStock bc) {
        Connection[] result = null;
        int i = 0;
        for (Connection c : slots) {
            if (bc == c.getTarget()) {
                if (result == null) {
                    result = slots.toArray(new Connection[count()]);
                }
                result[i] = c.withTarget(null);
            } else if (result != null) {
                result[i] = c;
            }
            i++;
        }
        // No connection was linked to the stock, so the same instance is returned.
        if (result == null) {
            return this;
        } else {
            return new PortTable(capacity(), ImmutableList2.of(result));
        }
    }

    public ImmutableList2<Connection> getSlots() {
        return slots;
    }

    public List<Connection> listFor(GroupSide side) {
        final List<Connection> arr = ListFactory.newList(countOf(side));
        for (final Connection c : slots) {
            final GroupSide rs = c.getSide();
            if (rs.isBoth() || (rs == side)) {
                arr.add(c);
            }
        }
        return arr;
    }

    @Override
    public void collectPorts(Collection<? super RollingStock> coll) {
        for (Connection sl : slots) {
            RollingStock bc = sl.getTarget();
            // Connections without a target contribute nothing; a stock linked to several
            // connections is added once per connection.
            if (bc != null) {
                coll.add(bc);
            }
        }
    }

    /**
     * @return the number of connections
     */
    public int count() {
        return slots.size();
    }

    /**
     * Size of the step index range, which can exceed the number of connections.
     */
    public int capacity() {
        return byIndex.length;
    }

}
