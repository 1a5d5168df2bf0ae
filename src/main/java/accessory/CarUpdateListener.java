package accessory;

import app.railway.control.Position;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveProperty;
import app.railway.control.TrackItemView;
import app.railway.control.TrackSectionFactory;
import app.station.listeners.LaneListener;

/**
 * Callbacks on cars.
 */
public interface CarUpdateListener extends TrackSectionFactory, TrackItemView<Locomotive2, LocomotiveProperty, LaneListener> {

	/**
	 * Called with an updated car.
	 * @param car car concerned.
	 */
	void onCarUpdated(Locomotive2 car);

	/**
	 * Called when car changed is traveled distance.
	 * @param car car which travel distance has been changed
	 * @param distance traveled distance.
	 * @param timeStamp event timeStamp.
	 */
	void onCarDistance(Locomotive2 car, double distance, long timeStamp);

	/**
	 * Called on car's speed and target speed changes.
	 * @param car car which speed has been changed.
	 * @param modelSpeed current <code>Car</code>'s model speed.
	 * @param targetSpeed <code>Car</code>'s model target speed.
	 */
	void onCarSpeed(Locomotive2 car, float modelSpeed, float targetSpeed);

	/**
	 * The car's position changed (LocomotiveManager.loadCargo; a client applies the server's LOCATION_DATA_CHANGED).
	 */
	void loadCargo(Locomotive2 car, Position position);
}
