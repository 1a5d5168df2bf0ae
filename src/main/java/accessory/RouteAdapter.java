/*
 * Platform listener held by a Car. Property changes are ignored, and a disposed platform is passed
 * to car.removeRoute.
 */
package accessory;

import app.railway.control.Attribute2;
import app.railway.control.Platform;
import app.railway.control.PropertyKey;
import app.station.listeners.PlatformListener;

/**
 * Listens to the car routes of a car and drops a route from the car when the route is disposed.
 */
final class RouteAdapter implements PlatformListener {
	final Car car;

	RouteAdapter(Car car) {
		this.car = car;
	}

	@Override
	public void onPropertyChanged(Platform route, PropertyKey property, Object value) {
		// only the removal of a route matters to the car
	}

	@Override
	public void notifyDisposed(Attribute2 item) {
		// The cast assumes only platforms report to this listener; any other item fails with
		// ClassCastException.
		car.removeRoute((Platform) item);
	}
}
