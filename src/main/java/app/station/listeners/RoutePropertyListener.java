/*
 * Single callback for a property change of a track route, typed Block3, with its TrackRouteManager
 * and an untyped value.
 */
package app.station.listeners;

import accessory.TrackRouteManager;
import app.railway.control.Block3;
import app.railway.control.ItemProperty2;

/**
 * Track route property events of the track route manager.
 */
public interface RoutePropertyListener extends Listener {

	void propertyChanged(TrackRouteManager _manager, Block3 _route, ItemProperty2 _property, Object _value);

}
