/*
 * Abstract TrainTypeListener over ListenerAdapter that ignores property changes and hands a
 * disposed item to forwardEvent as a Vehicle2. Subclasses override forwardEvent to react.
 */
package app.station.listeners;

import app.railway.control.Attribute;
import app.railway.control.Attribute2;
import app.railway.control.Vehicle2;

/**
 * Train type events; callbacks do nothing until overridden.
 */
public abstract class VehicleListenerAdapter extends ListenerAdapter implements TrainTypeListener {

	/**
	 * Creates a new {@code VehicleListenerAdapter} instance.
	 */
	public VehicleListenerAdapter() {
		// nothing
	}

	public void forwardEvent(Vehicle2 _type) {
		// empty implementation
	}

	@Override
	public void onPropertyChanged(Vehicle2 _type, Attribute _attribute, Object _value) {
		// empty implementation
	}

	/**
	 * A train type that is gone is forwarded (the station drops it from its train types).
	 */
	@Override
	public void notifyDisposed(Attribute2 _item) {
		// The cast assumes every disposed item passed here is a Vehicle2; any other Attribute2
		// throws ClassCastException before forwardEvent runs.
		forwardEvent((Vehicle2) _item);
	}

}
