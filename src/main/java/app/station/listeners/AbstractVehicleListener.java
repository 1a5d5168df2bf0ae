/*
 * Gives the wagon callbacks empty bodies so that a subclass overrides only the events it cares
 * about. Any event that is not overridden is silently dropped. Because it extends ListenerAdapter,
 * an instance is also a Listener.
 */
package app.station.listeners;

import app.railway.control.Direction;
import app.railway.control.Wagon;
import app.railway.control.WagonProperty;

/**
 * Wagon events (CombinedListener, Wagon.addListener); callbacks do nothing until overridden.
 * A wagon sends onAdded when it changed, onValueChanged for a step, onFlagChanged for its
 * decoder step, onRangeChanged for a speed pair, onDirectionChanged with the previous direction.
 */
public abstract class AbstractVehicleListener extends ListenerAdapter implements CombinedListener {

	/**
	 * Creates a new {@code AbstractVehicleListener} instance.
	 */
	public AbstractVehicleListener() {
		// nothing
	}

	@Override
	public void onAdded(Wagon _wagon) {
		// empty implementation
	}

	@Override
	public void onValueChanged(Wagon _wagon, int _index) {
		// empty implementation
	}

	@Override
	public void onRangeChanged(Wagon _wagon, int _minimum, int _maximum) {
		// empty implementation
	}

	@Override
	public void onDirectionChanged(Wagon _wagon, Direction _direction) {
		// empty implementation
	}

	@Override
	public void onFlagChanged(Wagon _wagon, int _flags) {
		// empty implementation
	}

	/**
	 * The value arrives as a plain Object, so an override must check its type against the
	 * WagonProperty given before it casts.
	 */
	@Override
	public void onPropertyChanged(Wagon _wagon, WagonProperty _property, Object _value) {
		// empty implementation
	}

}
