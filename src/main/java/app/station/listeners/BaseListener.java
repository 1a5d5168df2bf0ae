package app.station.listeners;

import app.railway.control.Direction;
import app.railway.control.Locomotive;

/**
 * Every item callback is a no-op; subclasses override only the events they handle.
 */
public abstract class BaseListener<V extends Locomotive> implements ItemListener<V> {

	/**
	 * Creates a new {@code BaseListener} instance.
	 */
	public BaseListener() {
		// nothing
	}

	@Override
	public void onAdded(V _item) {
		// empty implementation
	}

	@Override
	public void onValueChanged(V _item, int _value) {
		// empty implementation
	}

	@Override
	public void onRangeChanged(V _item, int _minimum, int _maximum) {
		// empty implementation
	}

	@Override
	public void onDirectionChanged(V _item, Direction _direction) {
		// empty implementation
	}

	@Override
	public void onFlagChanged(V _item, int _flags) {
		// empty implementation
	}

}
