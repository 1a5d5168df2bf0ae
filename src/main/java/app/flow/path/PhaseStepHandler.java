package app.flow.path;

import app.railway.control.Scheduler;

/**
 * Runs the controller step for each wait state the train enters (the wait machine's counterpart
 * of RouteStepHandler); states not listed only wait for the next event.
 */
class PhaseStepHandler extends TimedState<TrainRouteController.WaitState> {

    final TrainRouteController controller;

    PhaseStepHandler(TrainRouteController controller, Scheduler scheduler, TrainRouteController.WaitState initial) {
        super(scheduler, initial);
        this.controller = controller;
    }

    @Override
    protected void onStateChanged(TrainRouteController.WaitState state) {
        switch (state) {
            case START_LOC:
                controller.startTrain();
                break;
            case WAITING_AUTOMATIC:
                controller.moveOnNextBlock();
                break;
            case ARRIVED_IN_NEXT_BLOCK:
                controller.updateWaiting();
                break;
            case STOPPED_FOR_WAIT:
                controller.checkStopPoint();
                break;
            case WAIT_IN_BLOCK:
                controller.checkProgress();
                break;
            case FINISH:
                controller.stopRoute(false);
                break;
        }
    }
}
