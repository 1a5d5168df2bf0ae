/*
 * Attaches adapters to a controller's sensor, switch and settings listener lists and turns
 * locomotive events into calls of handleAddress, one per address. Only locomotives whose target
 * slot belongs to the owning interface are handled; all others are ignored. Subclasses implement
 * handleAddress, which receives the address value and the locomotive's protocol.
 */
package app.control;

import app.railway.control.Address;
import app.railway.control.ControlItem;
import app.railway.control.LayoutController;
import app.railway.control.Locomotive;
import app.station.listeners.LaneListener;
import app.station.listeners.SessionListener;
import app.station.listeners.WagonListener;
import train.net.protocol.Protocol;

public abstract class MessageDispatcher {

    private final LaneListener messageListener;
    private final WagonListener stateListener;
    private final SessionListener sessionListener;
    private final LayoutController settings;
    private final ControlInterface owner;

    public MessageDispatcher(LayoutController controller, ControlInterface protocolDispatcher) {
        settings = controller;
        owner = protocolDispatcher;
        // The adapters are created once, so unregister detaches the same instances that register
        // attached.
        messageListener = new ControllerCallbackAdapter(this);
        stateListener = new ControllerAdapter(this);
        sessionListener = new AdapterListener(this);
    }

    /**
     * register and unregister must stay mirror images of each other, each touching the same three
     * listener lists on the controller: register adds, unregister removes.
     */
    public final void register() {
        settings.getSensors().attach(messageListener);
        settings.getSwitches().add(stateListener);
        settings.getSettings().addListener(sessionListener);
    }

    protected abstract void handleAddress(int i, Protocol protocol);

    /**
     * Calls handleAddress once per address, in the order of the assignment chain; there are no
     * calls when the locomotive has no assignment.
     */
    final void dispatchMessage(Locomotive loc) {
        if (matchesOwner((ControlItem) loc)) {
            Protocol protocol = loc.getController().getProtocol();
            for (Address address = loc.getAssignment(); address != null; address = address.getNext()) {
                handleAddress(address.getValue(), protocol);
            }
        }
    }

    /**
     * Walks the given entry chain and passes on only addresses contained in the locomotive's
     * assignment, or every entry when it has none. For example, entries 3, 4, 5 against assignment
     * {4, 5} call handleAddress for 4 and 5.
     */
    final void dispatchFiltered(Locomotive loc, Address entry) {
        if (matchesOwner((ControlItem) loc)) {
            Protocol protocol = loc.getController().getProtocol();
            Address filter = loc.getAssignment();
            while (entry != null) {
                int address = entry.getValue();
                if (filter == null || filter.contains(address)) {
                    handleAddress(address, protocol);
                }
                entry = entry.getNext();
            }
        }
    }

    final boolean matchesOwner(ControlItem item) {
        InterfaceSlot target = item.getTarget();
        // Identity comparison with the owner; an item without a target never matches.
        return target != null && target.getInterface() == owner;
    }

    public final void unregister() {
        settings.getSensors().detach(messageListener);
        settings.getSwitches().remove(stateListener);
        settings.getSettings().removeListener(sessionListener);
    }

}
