/*
 * Runnable that, when run, asks the AccessoryManager2 to remove the train for the captured
 * controller and state.
 */
package accessory;

import app.railway.control.Controller;
import app.railway.control.StateValue;

class ConnectRunnable implements Runnable {
  
  final AccessoryManager2 manager;
  final Controller controller;
  final StateValue state;

  ConnectRunnable(AccessoryManager2 manager, Controller controller, StateValue state) {
    this.manager = manager;
    this.controller = controller;
    this.state = state;
  }

  @Override
  public void run() {
    manager.removeTrain(controller, state);
  }

}
