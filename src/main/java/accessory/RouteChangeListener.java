package accessory;

import app.railway.control.TrackSignal;
import app.station.listeners.BaseSwitchListener;

/**
 * Forwards every track event to the owning CarRoute.
 */
class RouteChangeListener extends BaseSwitchListener {

	final CarRoute owner;

	RouteChangeListener(CarRoute d) {
		this.owner = d;
	}

	@Override
	public void onTrackEvent(TrackSignal m) {
		owner.handleTrackEvent(m);
	}
}
