package app.station.listeners;

import app.railway.control.CarProperty;
import app.railway.control.TrackBlock;

/**
 * Car collection events: the listener the car manager (TrackItemManager, CarManager) notifies.
 * Its callbacks are those of StationListener for cars (onCarAdded, onCarRemoved, onCarsChanged,
 * onLaneChanged, onAddressEvent) and a car's property changes (onPropertyChanged).
 */
public interface SessionListener extends StationListener<TrackBlock, CarProperty> {

}
