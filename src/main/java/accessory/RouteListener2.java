package accessory;

import app.railway.control.ComponentFactory;
import app.railway.control.ItemMatcher;
import app.railway.control.StationProperty;
import app.railway.control.StationState;
import app.railway.control.Train;
import app.station.listeners.StationListener;

public interface RouteListener2 extends ComponentFactory,
		ItemMatcher<Train, StationProperty, StationListener> {

	/**
	 * Called with the train and its new StationState when its route changes.
	 */
	void onRouteChanged(Train object, StationState mode);

	/** Requests a station state: forwarded by a client, applied (onRouteChanged) otherwise. */
	void bind(Train station, StationState state);

}
