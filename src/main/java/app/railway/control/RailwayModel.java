/*
 * Controller contract for a railway of control interfaces: it creates nodes, finds interface slots
 * by control type and index or by node, lists the slots of a type and assigns power states to
 * nodes.
 */
package app.railway.control;

import app.control.ControlInterface;
import app.control.DeviceType;
import app.control.InterfaceSlot;
import app.control.PowerState;
import app.station.listeners.BlockListener;
import app.util.ImmutableList2;

public interface RailwayModel extends Controller2<ControlInterface, BlockListener> {

    ControlInterface createNode(String location, String destination, DeviceType deviceType, boolean recursive);

    public abstract InterfaceSlot getItemByIndex(ControlType entityType, int panelIndex);

    public abstract InterfaceSlot getItemOf(ControlType track, ControlInterface node);

    public abstract ImmutableList2<InterfaceSlot> listItems(ControlType node);

    public abstract void assignState(ControlInterface node2, PowerState state);
}
