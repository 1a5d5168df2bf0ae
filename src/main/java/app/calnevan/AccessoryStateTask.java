/*
 * Runnable that moves one accessory into a requested state by writing each output step's value to
 * a single port of a node, then reporting the state to the controller. Steps are looked up from
 * the accessory and the state. With no steps, a none state is reported at once and any other state
 * is only logged.
 */
package app.calnevan;

import app.control.DeviceUtils;
import app.railway.control.Controller;
import app.railway.control.OutputValue;
import app.railway.control.StateValue;

import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;

class AccessoryStateTask implements Runnable {
  AccessoryStateTask(CalnevanController owner, Controller accessory, 
      StateValue state, Node output, int chipPort) {
    this.owner = owner;
    this.accessory = accessory;
    this.state = state;
    this.output = output;
    this.index = chipPort;
  }

  final CalnevanController owner;
  final Controller accessory;
  final StateValue state;
  final Node output;
  final int index;
  
  @Override
  public void run() {
    Collection<OutputValue> steps = DeviceUtils.getSteps(accessory, state, 7);
    if (steps.isEmpty()) {
      if (state.isNone()) 
        owner.sendToController(accessory, state);
      else if (CalnevanController.log23.isLoggable(Level.WARNING))
          CalnevanController.log23.warning("No aspect available for state " + state + " of accessory " + accessory.getName());
      return;
    }
    owner.removeFromController(accessory, state);
    for (OutputValue ov: steps) {
      int aspect = ov.getValue();
      try {
        owner.setAccessoryValue(output, index, aspect);
      } catch (IOException ex) {
        // A failed write is handed to the owner, and the loop goes on with the remaining steps, so
        // the state is still reported afterwards.
        owner.handleIOException(ex);
      }
    }
    owner.sendToController(accessory, state);
  }
  
}
