/*
 * Immutable description of a block used by a station from a given side, with counts of tracks,
 * shuttle and passengers and flags for reservation and enablement. It is keyed by its block, and
 * its direction and side checks come from the directed element it wraps. Equality compares every
 * field, using the element's identity-based check.
 */
package app.railway.control;

import app.util.Keyed;

public final class StationBlock implements Keyed<Block> {

    /** The station block. */
    private final DirectedElement element;

    /** The number of tracks. */
    private final int tracks;

    /** The number of shuttle. */
    private final int shuttle;

    /** The number of passengers. */
    private final int passengers;

    /** Is track reserved. */
    private final boolean reserved;

    /** Is item enabled. */
    private final boolean enabled;

    /**
     * Instantiates a new station block.
     */
    private StationBlock(DirectedElement element, int tracks, int shuttle, int passengers, boolean reserved, boolean enable) {
        this.element = element;
        this.tracks = tracks;
        this.shuttle = shuttle;
        this.passengers = passengers;
        this.reserved = reserved;
        enabled = enable;
    }

    /**
     * A null element gives null, and the cars argument becomes the shuttle count.
     */
    public static StationBlock of(DirectedElement element, int tracks, int cars, int passengers, boolean reserved, boolean enable) {
        return element != null
                ? new StationBlock(element, tracks, cars, passengers, reserved, enable)
                : null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * A both-ways element allows any side; otherwise only its own side passes, e.g. an element on
     * next refuses previous.
     */
    public boolean isAllowedFor(GroupSide side) {
        GroupSide dir = getDirection();
        return dir.isBoth() || dir == side;
    }

    /**
     * Gets the block.
     * 
     * @return the block
     */
    public Block getBlock() {
        return element.getElement();
    }

    public DirectedElement getElement() {
        return element;
    }

    /**
     * @return the pass
     */
    public int getPassengers() {
        return passengers;
    }

    /**
     * @return the shuttle
     */
    public int getShuttle() {
        return shuttle;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || StationBlock.class != obj.getClass()) {
            return false;
        }
        StationBlock other = (StationBlock) obj;
        // The element is compared with isSameAs, so the same block object and the same side are
        // needed.
        if (!element.isSameAs(other.element) || tracks != other.tracks
                || shuttle != other.shuttle
                || passengers != other.passengers
                || reserved != other.reserved
                || enabled != other.enabled) {
            return false;
        }
        return true;
    }

    public GroupSide getDirection() {
        return element.getDirection();
    }

    public int getTracks() {
        return tracks;
    }

    /**
     * Keying by block lets keyed collections find a station block by its Block.
     */
    public Block getKey() {
        return getBlock();
    }

    public boolean hasTracks() {
        // Zero or negative counts mean no tracks; the same rule holds for hasPassengers and
        // hasShuttle.
        return tracks > 0;
    }

    /**
     * Hashes element, tracks, shuttle and passengers only; blocks that differ just in reserved or
     * enabled share a hash but stay unequal, which keeps equals and hashCode consistent.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + element.hashCode();
        result = prime * result + tracks;
        result = prime * result + shuttle;
        result = prime * result + passengers;
        return result;
    }

    public boolean hasPassengers() {
        return passengers > 0;
    }

    public boolean hasShuttle() {
        return shuttle > 0;
    }

    /**
     * @return the reserve
     */
    public boolean isReserved() {
        return reserved;
    }

    public String toString() {
        return "Station block=" + getBlock().getName() + ", track=" + tracks
                + ", pass=" + passengers + ", shuttle=" + shuttle;
    }
}
