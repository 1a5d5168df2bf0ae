/*
 * Runnable that applies FunctionState.OFF to its actuator when run, so the switch-off can be
 * handed to an executor.
 */
package accessory;

import app.railway.control.Actuator;
import app.railway.control.FunctionState;

class OffRunnable implements Runnable {
  
  final CommandDispatcher dispatcher;
  final Actuator actuator;
  
  OffRunnable(CommandDispatcher dispatcher, Actuator actuator) {
    this.dispatcher = dispatcher;
    this.actuator = actuator;
  }

  @Override
  public void run() {
    actuator.apply(FunctionState.OFF);
  }

}
