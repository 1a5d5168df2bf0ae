/*
 * Runnable for a pulsed key action. It withdraws the value from the controller, sends a pulse
 * chain for the given index, and always raises the owner's priority at the end.
 */
package app.control;

import app.railway.control.AddressChain;
import app.railway.control.Controller;
import app.railway.control.StateValue;

class KeyTask implements Runnable {

    final AbstractDecoderController owner;
    final Controller                aspect;
    final StateValue                value;
    final AddressChain              setting;
    final int                       index;

    KeyTask(AbstractDecoderController owner, final Controller aspect, final StateValue value, final AddressChain setting, final int index) {
        this.owner = owner;
        this.aspect = aspect;
        this.value = value;
        this.setting = setting;
        this.index = index;
    }

    @Override
    public void run() {
        owner.removeFromController(aspect, value);
        // An index of 0 never forwards the value back, even when the pulse chain send succeeds.
        if (owner.sendAccessoryPulseChain(aspect, value, setting, index) && index != 0) {
            owner.sendToController(aspect, value);
        }
        owner.raisePriority();
    }

    @Override
    public String toString() {
        // The label shows the setting chain rather than the index.
        return "Switch key " + aspect.getName() + " (" + setting + ") = " + value;
    }
}
