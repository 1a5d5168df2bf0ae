package app.flow.path;

import app.railway.control.BlockReservation;
import app.railway.control.Direction;
import app.railway.control.InfoCategory;
import app.railway.control.Segment;
import app.railway.control.StopIssue;
import app.station.listeners.SegmentListenerAdapter;

/**
 * Passes the changes of the controlled train to its route controller: a new reservation (with the
 * previous one), a direction change, a change of its control mode and a stop issue.
 */
class TrainStateListener extends SegmentListenerAdapter {

    final TrainRouteController controller;

    TrainStateListener(TrainRouteController controller) {
        this.controller = controller;
    }

    @Override
    public void onReservationChanged(Segment train, BlockReservation previous) {
        controller.onReservationChanged(previous);
    }

    @Override
    public void onDirectionChanged(Segment train, Direction direction) {
        controller.onDirectionChanged();
    }

    @Override
    public void onInfoChanged(Segment train, InfoCategory category) {
        if (category == InfoCategory.CONTROL_TYPE) {
            controller.updateChangeControl();
        }
    }

    @Override
    public void onStopIssue(Segment train, StopIssue issue) {
        controller.stopWithReason(issue);
    }
}
