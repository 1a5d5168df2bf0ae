/*
 * Switch listener held by a Car whose only reaction is to hand a disposed item, cast to Target, to
 * car.addEffect.
 */
package accessory;

import app.railway.control.Attribute2;
import app.railway.control.Target;
import app.station.listeners.BaseSwitchListener;

/**
 * Listens to the lanes a car is permitted on and drops a lane from the car's permissions when the
 * lane is disposed.
 */
final class RouteListenerAdapter extends BaseSwitchListener {
	final Car car;

	RouteListenerAdapter(Car car) {
		this.car = car;
	}

	@Override
	public void notifyDisposed(Attribute2 item) {
		// An item that is not a Target fails the cast with ClassCastException.
		car.addEffect((Target) item);
	}
}
