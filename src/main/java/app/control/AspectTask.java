/*
 * Runnable that applies one switch aspect through its owning controller. It first withdraws the
 * pending value, then writes the aspect chain using the stored flag, and re-sends the value only
 * on success.
 */
package app.control;

import app.railway.control.AddressChain;
import app.railway.control.Controller;
import app.railway.control.StateValue;

class AspectTask implements Runnable {

    final AbstractDecoderController owner;
    final Controller                aspect;
    final StateValue                value;
    final AddressChain              setting;
    /**
     * The index appears only in toString, while the flag is passed straight to writeAspects.
     */
    final int index, flag;

    AspectTask(AbstractDecoderController owner, final Controller aspect, final StateValue value, final AddressChain setting, final int sw, final int index) {
        this.owner = owner;
        this.aspect = aspect;
        this.value = value;
        this.setting = setting;
        this.flag = sw;
        this.index = index;
    }

    @Override
    public void run() {
        owner.removeFromController(aspect, value);
        // Sending back needs both a successful write and an enabled aspect, but raisePriority
        // still runs either way.
        if (owner.writeAspects(aspect, value, setting, flag) && aspect.isEnabled()) {
            owner.sendToController(aspect, value);
        }
        owner.raisePriority();
    }

    @Override
    public String toString() {
        return "Switch aspect " + aspect.getName() + " (" + index + ") = " + value;
    }
}
