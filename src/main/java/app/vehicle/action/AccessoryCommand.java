/*
 * Shared base for commands aimed at one accessory controller: it holds that controller and starts
 * each description with its name, which subclasses then extend.
 */
package app.vehicle.action;

import app.control.SessionTask;
import app.railway.control.Controller;

public abstract class AccessoryCommand extends SessionTask {
    protected final Controller accessory;

    public AccessoryCommand(final Controller accessory) {
        this.accessory = accessory;
    }

    @Override
    protected void describe(StringBuilder message) {
        message.append("\nAccessory: ");
        message.append(accessory.getName());
    }
}
