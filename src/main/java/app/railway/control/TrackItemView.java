/*
 * Declares how vehicles of type V are attached, to an interface slot, to a layout address or
 * plainly, and how their position, placement, flags, index, direction, target bits and train info
 * are set. It also matches items through ItemMatcher and manages vehicles through VehicleManager.
 */
package app.railway.control;

import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.station.listeners.Listener;

public interface TrackItemView<V extends Locomotive, G extends TypedItem, L extends Listener>
        extends ItemMatcher<V, G, L>, VehicleManager<V> {
    void attachTo(InterfaceSlot slot, V vehicle);

    void attachLayout(Address address, V vehicle);

    void attach(V vehicle);

    void setPosition(V vehicle, int i, int i1);

    void setPlacement(V vehicle, int i, Direction direction);

    void setFlag(V vehicle, int i, boolean b);

    void attachTrainInfo(V vehicle, ControlInterface device,
                         TrackPosition pos, ConfigurationCommand command);

    void setIndex(V vehicle, int i1);

    void setDirectionOf(V vehicle, Direction direction);

    void setTarget(V elementObject, BitVector bits);
}
