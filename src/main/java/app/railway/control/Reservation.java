package app.railway.control;

import app.util.Comparisons;

/** An immutable reservation state of an item. */
public final class Reservation {

    /**
     * Count -1 is neither free nor reserved: isFree needs count 0, isReserved needs count above 0.
     * of() never produces this constant.
     */
    public static final Reservation INVALID = new Reservation (-1,false,false,false,null);

    /** A free, unoccupied item. */
    public static final Reservation FREE = new Reservation (0,false,false,false,null);

    public static final Reservation OCCUPIED = new Reservation (0,true,false,false,null);

    public static final Reservation RESERVED = new Reservation (1,false,false,false,null);

    public static final Reservation RESERVED_OCCUPIED = new Reservation (1,true,false,false,null);

    private final int count;

    private final StateValue state;

    private final boolean occupied;
    private final boolean control;
    private final boolean shunt;

    private Reservation (int count, boolean occupied, boolean control, boolean shunt, StateValue state) {
        this.count    = count;
        this.occupied = occupied;
        this.control  = control;
        this.state    = state;
        this.shunt    = shunt;
    }

    /**
     * Creates and initializes a reservation.
     * @param count  the count of registrations
     * @param occupied  whether this item is known to be occupied at the time of call
     * @param state  a reserved state or {@code null} for a free lock
     * @return the initialized lock
     */
    public static Reservation of (int count, boolean occupied, boolean control, boolean shunt, StateValue state) {
        // A zero count always collapses to OCCUPIED or FREE, dropping the control, shunt and state
        // arguments. For example, of(0, false, true, true, s) is FREE with no control.
        if (count == 0) {
            return occupied ? OCCUPIED : FREE;
        }
        // Plain single reservations share constants. Anything carrying control, shunt or a state
        // gets its own instance.
        if (count == 1 && state == null && !control && !shunt) {
            return occupied ? RESERVED_OCCUPIED : RESERVED;
        }

        return new Reservation (count, occupied, control, shunt, state);
    }

    /** @return this lock reservation count */
    public int getCount() {
        return count;
    }

    /** @return whether the locked item is occupied by a train */
    public boolean isOccupied() {
        return occupied;
    }

    /** @return whether this locked item is reserved - locked at least once */
    public boolean isReserved() {
        return count > 0;
    }

    /** @return whether the locked item is either occupied or controlled */
    public boolean isLocked() {
        // Independent of the count: an occupied item is locked even when nothing reserved it.
        return occupied || control;
    }

    public boolean isFree() {
        return count == 0 && !occupied;
    }

    /** @return the locked item state if set, <b>null</b> otherwise */
    public StateValue getState() {
        return state;
    }

    /** @return whether the lock has been reserved for a shunt move */
    public boolean isShunt() {
        return shunt;
    }

    /** @return whether the lock is controlled */
    public boolean isControl() {
        return control;
    }

    public boolean hasState() {
        return state != null;
    }

    /**
     * Increases the lock reservation count by one, creating a new mapping.
     * @param shunt  a required shunt feature
     * @param state  the required state of the point
     * @return this lock if the shunt feature differs, otherwise a lock with the count increased by one
     */
    public Reservation reserve (boolean shunt, StateValue state) {
        if (count == 0) {
            // The first reservation without shunt or state reuses the shared constants. Otherwise
            // it falls through to of(1, ...), which keeps shunt, state and control.
            if (state == null && !shunt) {
                return occupied ? RESERVED_OCCUPIED : RESERVED;
            } // otherwise use the default below
        }
        else
        if (this.shunt != shunt) {
            // Once reserved, a request with the other shunt flag is refused by returning this
            // unchanged. Callers can detect the refusal by identity or by the unchanged count.
            return this;
        }

        // The passed state replaces the stored one. States are not merged or checked against each
        // other.
        return of (count + 1, occupied, control, shunt, state);
    }

    /**
     * Decreases the lock reservation count by one.
     * @return a lock with the count decreased by one,
     * or a free lock keeping the occupation if the count was at most one
     */
    public Reservation release() {
        if (count <= 1) {
            // Releasing the last reservation, or releasing INVALID, drops control, shunt and state
            // and keeps only the occupation.
            return occupied ? OCCUPIED : FREE;
        }
        return of (count - 1, occupied, control, shunt, state);
    }

    /**
     * @param control  control flag to change
     * @return this item, or a new one having the same properties except for the wanted one
     */
    public Reservation withControl (boolean control) {
        if (this.control == control) {
            return this;
        }

        if (!control && !shunt && state == null) {
            if (count == 0) {
                return occupied ? OCCUPIED : FREE;
            }

            if (count == 1) {
                return occupied ? RESERVED_OCCUPIED : RESERVED;
            }
        }

        // With a count of 0, of() discards control. withControl(true) on a free or merely occupied
        // item therefore returns FREE or OCCUPIED without control.
        return of (count, occupied, control, shunt, state);
    }

    /**
     * @param occupied  item occupation to change
     * @return this item, or a new one having the same properties except for the wanted one
     */
    public Reservation withOccupied (boolean occupied) {
        if (this.occupied == occupied) {
            return this;
        }

        if (!control && !shunt && state == null) {
            if (count == 0) {
                return occupied ? OCCUPIED : FREE;
            }

            if (count == 1) {
                return occupied ? RESERVED_OCCUPIED : RESERVED;
            }
        }

        // A count of 0 goes through of(), which drops control, shunt and state in that case.
        return of (count, occupied, control, shunt, state);
    }

    /**
     * Checks whether the shunt matches.
     * @param shunt value to require
     * @return {@code true} if the item is free or has the required shunt value,
     * {@code false} otherwise
     */
    public boolean allows (boolean shunt) {
        // A free item accepts either shunt value. Otherwise the shunt flag must match.
        return isFree() || this.shunt == shunt;
    }

    /**
     * Checks whether the shunt and state are possible together.
     * @param shunt shunt value to require
     * @param state state value to require
     * @return {@code true} if the item is free, or has the required shunt value
     * and a state matching the required one, {@code false} otherwise
     */
    public boolean allows (boolean shunt, StateValue state) {
        // A non-free item only allows a request when the shunt flag matches and a stored state
        // matches. A reserved item without a state refuses every request.
        if (!isFree()) {
            if (this.shunt == shunt) {
                final StateValue current = this.state;
                if (current != null && current.matches (state)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override public boolean equals (Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != Reservation.class) {
            return false;
        }

        final Reservation other = (Reservation) o;
        // State equality is null-safe, so two states that are both null compare equal.
        return count == other.count
                && occupied == other.occupied
                && control == other.control
                && shunt == other.shunt
                && Comparisons.equalObjects (state, other.state);
    }

    @Override public int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + count;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (occupied ? 1231 : 1237);
        result = prime * result + (control ? 1231 : 1237);
        result = prime * result + (shunt ? 1231 : 1237);
        result = prime * result + (state == null ? 0 : state.hashCode());
        return result;
    }

    @Override public String toString() {
        return "Reservation count=" + count + ", occupied=" + occupied
                + ", control=" + control + ", shunt=" + shunt
                + ", state=" + state;
    }

}
