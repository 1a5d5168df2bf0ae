/*
 * Runnable that, when run, asks the controller to start route setup for the stored vehicle and
 * direction flag.
 */
package app.flow.path;

import app.railway.control.Vehicle;

class BlockUpdateTask implements Runnable {

    final TrainRouteController controller;
    final Vehicle section;
    final boolean forward;

    BlockUpdateTask(TrainRouteController controller, Vehicle section, boolean forward) {
        this.controller = controller;
        this.section = section;
        this.forward = forward;
    }
    @Override
    public void run() {
        // The arguments are fixed at construction, so a later run uses the values captured then.
        controller.startRouteSetup(section, forward);
    }
}
