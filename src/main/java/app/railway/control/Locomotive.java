package app.railway.control;

import train.net.protocol.ProtocolAddress;

/** Basic interface of every locomotive. */
public interface Locomotive extends BlockRef, Assignable, Segment2 {

    void reset5();

    /**
     * An integer speed, matching the int speed taken by setSpeed(int, int).
     */
    int getSpeed4();

    BitVector getSpeedProfile();

    /**
     * Associates the loco with a running status.
     * @param status  status to associate
     * @return whether the status has been applied
     */
    boolean addStatus (Direction status);

    /**
     * Removes a loco status.
     * @param direction  the running status to be removed
     */
    void removeStatus (Direction direction);

    /** @return the current running status */
    Direction getStatus();

    /**
     * Returns a protocol address, not the Decoder type that Wagon.getController returns.
     */
    ProtocolAddress getController();

    /**
     * Changes the loco speed and direction.
     * @param speed  speed value
     * @param direction  direction indicator
     */
    void setSpeed (int speed, int direction);

    /**
     * Sets new locomotive functions.
     * @param functions  functions to set
     */
    void setFunctions (IndexedTable functions);

    /** @return whether the train is reversed */
    boolean isReversed();

    /** @return the locomotive function set */
    IndexedTable getFunctions();

    /** @return the number of attached locomotive functions */
    int getFunctionCount();

    /**
     * Read side of setPriority(int).
     */
    int getPriority();

    /** Sets a limit of the locomotive direction.
     * @param permission  the allowed directions
     * @return whether the permission has been applied
     */
    boolean setPermission (BitVector permission);

    /**
     * Changes the state of a locomotive function.
     * @param index  the function index
     * @param enabled  the required function state
     * @return whether the state has been applied
     */
    boolean setFunction (int index, boolean enabled);

    /** Changes an individual train flag.
     * @param flag  the required bitmask
     * @param enabled  whether the flags should be set or cleared
     * @see #isFlagSet(int)
     */
    void setFlag (int flag, boolean enabled);

    /**
     * Checks whether the given flags are set.
     * @param flag  the required bitmask
     * @see #setFlag(int, boolean)
     */
    boolean isFlagSet (int flag);

    /**
     * Checks whether the given speed and direction are allowed.
     * @param speed  the speed to check
     * @param direction  the direction to check
     */
    boolean isSpeedAllowed (int speed,int direction);

    /** Changes a priority of the locomotive entry.
     * @param priority  the new priority
     */
    void setPriority (int priority);

}
