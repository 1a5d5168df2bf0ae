package app.accessory;

import app.control.ControlInterface;
import app.control.MessageDispatcher;
import app.railway.control.LayoutController;
import train.net.protocol.Protocol;

/**
 * Passes incoming addresses on to the booster.
 */
class EventAdapter extends MessageDispatcher {

    /**
     * Booster that receives every address this dispatcher handles.
     */
    final RektorBooster owner3;

    /**
     * Creates a new event listener attached to a device.
     * 
     * @param controller the rektor controller
     * @param locos the locomotive layout for the interaction
     * @param state the user command state
     */
    EventAdapter(RektorBooster controller, LayoutController locos, ControlInterface state) {
        super(locos, state);
        this.owner3 = controller;
    }

    @Override
    protected void handleAddress(int addr, Protocol protocol) {
        // Argument order differs: the booster takes the protocol first.
        owner3.releaseSlot(protocol, addr);
    }

}
