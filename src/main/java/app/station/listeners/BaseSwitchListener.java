package app.station.listeners;

import accessory.CarList;
import app.railway.control.RouteHandler;
import app.railway.control.SegmentProperty;
import app.railway.control.SpanSet;
import app.railway.control.Target;
import app.railway.control.GroupSide;

/**
 * Every RouteHandler callback for a Target is a no-op. The class is abstract, so subclasses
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
	public void handleTurn(Target _route, CarList _potential) {
		// empty implementation
	}

	@Override
	public void handleSignal(Target _route, SpanSet _loc) {
		// empty implementation
	}

	@Override
	public void handleState(Target _route, GroupSide _state) {
		// empty implementation
	}

	@Override
	public void onPropertyChanged(Target _route, SegmentProperty _property, Object _value) {
		// empty implementation
	}
	
}
