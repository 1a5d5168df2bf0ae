/*
 * Runnable whose run only asks the controller to schedule its next phase.
 */
package app.flow.path;

class ControllerTickTask implements Runnable {

    final TrainRouteController controller;

    ControllerTickTask(TrainRouteController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.scheduleNextPhase();
    }
}
