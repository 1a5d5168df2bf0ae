/*
 * One callback per car property change, carrying the manager, the car, the property and an untyped
 * new value.
 */
package app.station.listeners;

import accessory.CarManager;
import app.railway.control.CarProperty;
import app.railway.control.TrackBlock;

/**
 * Car property events of the car manager.
 */
public interface ProcessListener extends Listener {

	void onProcess(CarManager _manager, TrackBlock _car, CarProperty _property, Object _value);

}
