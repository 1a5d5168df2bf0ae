/*
 * Turns events on a route's segment into calls on TrainRouteController. A stop cause stops the
 * route only when it is an issue. Reservation and direction changes are forwarded. A ROUTES
 * property change sends a message and then finishes the route, and a control-type info change
 * updates change control. Disposal is handled as segment removal, which cancels the route.
 */
package app.flow.path;

import app.railway.control.Attribute2;
import app.railway.control.BlockReservation;
import app.railway.control.Direction;
import app.railway.control.InfoCategory;
import app.railway.control.PropertyKey2;
import app.railway.control.Segment;
import app.railway.control.StopIssue;
import app.station.listeners.SegmentListenerAdapter;

class RouteEventListener extends SegmentListenerAdapter {

	final TrainRouteController controller;

	RouteEventListener(TrainRouteController controller) {
		this.controller = controller;
	}

	@Override public void onStopIssue(Segment segment, StopIssue cause) {
		if (cause.isIssue()) {
			controller.stopWithReason(cause);
		}
	}

	@Override public void onReservationChanged(Segment segment, BlockReservation reservation) {
		controller.onReservationChanged(reservation);
	}

	@Override public void onPropertyChanged(Segment segment, PropertyKey2 key, Object newValue) {
		if (key == PropertyKey2.ROUTES) {
			controller.sendText("route.stop.route.changed");
			controller.finishRoute();
		}
	}

	@Override public void onDirectionChanged(Segment segment, Direction direction) {
		controller.onDirectionChanged();
	}

	@Override public void onInfoChanged(Segment segment, InfoCategory category) {
		if (category == InfoCategory.CONTROL_TYPE) {
			controller.updateChangeControl();
		}
	}

	@Override public void notifyDisposed(Attribute2 attribute) {
		// The disposed attribute is cast to Segment, so a disposal of any other kind of attribute
		// throws ClassCastException.
		onSegmentRemoved((Segment)attribute);
	}

	/**
	 * The train stopped (TargetTask): a train waiting to stop has stopped, else its direction is
	 * checked.
	 */
	@Override public void onRemoved(Segment segment) {
		controller.recheckDirection();
	}

	@Override public void onSegmentRemoved(Segment segment) {
		controller.cancelRoute();
	}
}
