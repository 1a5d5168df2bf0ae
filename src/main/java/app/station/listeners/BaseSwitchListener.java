package app.station.listeners;

import accessory.CarList;
import app.railway.control.RouteHandler;
import app.railway.control.SegmentProperty;
import app.railway.control.SpanSet;
import app.railway.control.TrackSignal;
import app.railway.control.GroupSide;

/**
 * Every RouteHandler callback for a TrackSignal is a no-op. The class is abstract, so subclasses
 * override only what they handle.
 */
public abstract class BaseSwitchListener implements RouteHandler {

	/**
	 * Creates a new {@code BaseSwitchListener} instance.
	 */
	public BaseSwitchListener() {
		// nothing
	}

	@Override
	public void handleTurn(TrackSignal _route, CarList _potential) {
		// empty implementation
	}

	@Override
	public void handleSignal(TrackSignal _route, SpanSet _loc) {
		// empty implementation
	}

	@Override
	public void handleState(TrackSignal _route, GroupSide _state) {
		// empty implementation
	}

	@Override
	public void handleProperty(TrackSignal _route, SegmentProperty _property, Object _value) {
		// empty implementation
	}
	
}
