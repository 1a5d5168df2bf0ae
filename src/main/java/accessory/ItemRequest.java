/*
 * Tells a CarListener that a car's direction changed; the car and direction captured at
 * construction are passed unchanged to onCarDirectionChanged.
 */
package accessory;

import app.railway.control.Direction;
import app.railway.control.ListenerNotifier;
import app.station.listeners.CarListener;
import app.util.ImmutableSet;

class ItemRequest extends ListenerNotifier<CarListener> {

	final AbstractCar car;
	final Direction direction;

	ItemRequest(AbstractCar car, ImmutableSet<CarListener> listener, Direction direction) {
		super(listener);
		this.car = car;
		this.direction = direction;
	}

	@Override
	protected void notifyListener(CarListener listener) {
		listener.onCarDirectionChanged(car, direction);
	}

}
