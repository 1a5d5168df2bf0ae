package app.railway.control;

import app.control.ControlInterface;
import accessory.CarCollection;
import app.util.ImmutableList2;

/**
 * Rolling stock is grouped per control interface: getBlock and addBlock key the sets by interface.
 * Each setter receives the subject and the new value instead of being called on the subject
 * itself.
 */
public interface VehicleManager <V extends Locomotive> extends ItemCollection<V> {

    /** @return currently configured sets */
    ImmutableList2<CarCollection<V>> getBlocks();

    /**
     * Returns a rolling stock set associated with the given interface.
     * @param device  the wanted interface
     * @return rolling stock associated with the interface
     */
    CarCollection<V> getBlock (ControlInterface device);

    /**
     * Adds rolling stock numbered first and last for the given interface.
     * @param device  the interface
     * @param first  first asset number
     * @param last  last asset number
     * @param sizes  common rolling stock information
     */
    default void addBlock (ControlInterface device, int first, int last, int sizes) {
        // the same event as onAddressEvent, which the drivers and the managers use
        onAddressEvent(device, first, last, sizes);
    }

    /**
     * Changes a running status assigned to the given rolling stock.
     * @param statuz  rolling stock subject to change
     * @param direction  new status
     */
    void setStatus (V statuz, Direction direction);

    /**
     * Changes a rolling stock speed.
     * @param subject  rolling stock subject to change
     * @param speed  speed value
     */
    void setSpeed (V subject, int speed);

    /**
     * Changes a permission mask of a rolling stock.
     * @param subject  rolling stock subject to change
     * @param mask  required permission
     */
    void setPermission (V subject, BitVector mask);

    /**
     * Changes a running status at the given index of the rolling stock.
     * @param subject  rolling stock subject to change
     * @param index  the index
     * @param direction  new status
     */
    void setStatusAt (V subject, int index, Direction direction);

    /**
     * Changes a flag at the given index of the rolling stock.
     * @param subject  rolling stock subject to change
     * @param index  the index
     * @param enabled  new state
     */
    void setFlagAt (V subject, int index, boolean enabled);

    /**
     * An address event of an interface (e.g. a CV value read back) for the vehicles at that
     * address; CarManager implements it.
     */
    void onAddressEvent (ControlInterface device, int address, int value1, int value2);

}
