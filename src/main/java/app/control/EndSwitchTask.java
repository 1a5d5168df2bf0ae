/*
 * Runnable that sends an accessory address chain for an end switch through the owning controller.
 * If that send reports success, it forwards the value to the controller.
 */
package app.control;

import app.railway.control.AddressChain;
import app.railway.control.Controller;
import app.railway.control.StateValue;

class EndSwitchTask implements Runnable {

    final AbstractDecoderController owner;
    final Controller                aspect;
    final StateValue                value;
    final AddressChain              setting;
    /**
     * The index is used only in the toString output.
     */
    final int                       index;

    EndSwitchTask(AbstractDecoderController owner, final Controller aspect, final StateValue value, final AddressChain setting, final int index) {
        this.owner = owner;
        this.aspect = aspect;
        this.value = value;
        this.setting = setting;
        this.index = index;
    }

    @Override
    public void run() {
        // Unlike the aspect and key tasks, nothing is removed first and the priority is not raised
        // afterwards.
        if (owner.sendAccessoryChain(aspect, value, setting)) {
            owner.sendToController(aspect, value);
        }
    }

    @Override
    public String toString() {
        return "End switch " + aspect.getName() + " (" + index + ") = " + value;
    }
}
