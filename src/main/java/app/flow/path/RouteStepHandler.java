/*
 * Runs the controller call that matches each new route phase, on top of TimedState driven by the
 * given Scheduler.
 */
package app.flow.path;

import app.railway.control.Scheduler;

class RouteStepHandler extends TimedState<TrainRouteController.RoutePhase> {

    final TrainRouteController controller;

    RouteStepHandler(TrainRouteController controller, Scheduler scheduler, TrainRouteController.RoutePhase initial) {
        super(scheduler, initial);
        this.controller = controller;
    }

    @Override
    protected void onStateChanged(TrainRouteController.RoutePhase nps) {
        // Only the start, next-block search and waiting-for-free-block phases trigger a call. Any
        // other phase triggers nothing.
        switch (nps) {
            case START:
                controller.start();
                break;
            case FIND_NEXT_BLOCK:
                controller.planNextPath();
                break;
            case WAITING_NEXT_BLOCK_FREE:
                controller.resumeIfWaiting();
                break;
        }
    }
}
