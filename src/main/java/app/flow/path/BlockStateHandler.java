/*
 * Turns each change of the controller's wait state into the matching TrainRouteController call, on
 * top of TimedState, which is built with the given Scheduler and initial state. The handler keeps
 * no state of its own beyond the controller reference.
 */
package app.flow.path;

import app.railway.control.Scheduler;

class BlockStateHandler extends TimedState<TrainRouteController.WaitState> {

    final TrainRouteController controller;

    BlockStateHandler(TrainRouteController controller, Scheduler fire, TrainRouteController.WaitState initial) {
        super(fire, initial);
        this.controller = controller;
    }

    @Override
    protected void onStateChanged(TrainRouteController.WaitState state) {
        // Each case makes exactly one controller call. FINISH is the last case, so it needs no
        // break. Any state not listed here triggers no call at all.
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
            case WAIT_ON_STATION:
                controller.completeBlock();
                break;
            case FINISH:
                controller.cancelRoute();
        }
    }
}
