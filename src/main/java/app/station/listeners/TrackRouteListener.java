package app.station.listeners;

import accessory.TrackRouteManager;
import app.railway.control.Block3;
import app.railway.control.ItemProperty2;

/**
 * Track route events: property changes of a track route and the additions and removals of
 * the track route manager.
 */
public interface TrackRouteListener extends PropertyListener<Block3, ItemProperty2> {

	/**
	 * Reports an added track route.
	 */
	void onAdded(TrackRouteManager _manager, Block3 _route);

	/**
	 * Reports a removed track route.
	 */
	void onRemoved(TrackRouteManager _manager, Block3 _route);

	/**
	 * Reports a changed list of track routes.
	 */
	void onListChanged(TrackRouteManager _manager);

	/**
	 * Reports that a track route was activated or released (AbstractTrackRoute.setEnabled).
	 */
	default void onActiveChanged(Block3 _route) {
		// nothing by default
	}

}
