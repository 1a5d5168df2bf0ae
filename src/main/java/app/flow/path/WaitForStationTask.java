/*
 * Startable bound to one segment that only starts while the controller is waiting on a station,
 * and that tells the controller to wait at the station when stopped.
 */
package app.flow.path;

import app.railway.control.Segment;
import app.railway.control.Startable;

class WaitForStationTask implements Startable {

    final TrainRouteController controller;
    final Segment target;

    WaitForStationTask(TrainRouteController controller, Segment target) {
        this.controller = controller;
        this.target = target;
    }

    @Override
    public Segment getSegment() {
        return target;
    }

    @Override
    public void stop() {
        controller.waitAtStation();
    }

    @Override
    public boolean start() {
        // In any other wait state the task refuses to start, and the timeout stays as it was.
        if (controller.getWaitState() != TrainRouteController.WaitState.WAIT_ON_STATION) {
            return false;
        }
        // A successful start arms the controller's timeout with the value 100 before reporting
        // true.
        controller.setTimeout(100L);
        return true;
    }

    @Override
    public String toString() {
        return "Wait for " + target.getName();
    }
}
