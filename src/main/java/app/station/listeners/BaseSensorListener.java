package app.station.listeners;

import app.railway.control.Locomotive2;

/**
 * Adds a no-op onRemoved to the item no-ops inherited from BaseListener.
 */
public abstract class BaseSensorListener extends BaseListener<Locomotive2> implements SensorListener {

	/**
	 * Creates a new {@code BaseSensorListener} instance.
	 */
	public BaseSensorListener() {
		// nothing
	}

	@Override
	public void onRemoved(Locomotive2 _sensor) {
		// empty implementation
	}

}
