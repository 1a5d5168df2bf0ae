/*
 * Notification task that reports one station property change to station listeners: the station,
 * the train, the changed property and its new value. The inherited ListenerNotifier, built from
 * the given listener set, drives the calls to notifyListener.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.railway.control.StationProperty;
import app.railway.control.Train;
import app.station.listeners.StationListener;
import app.util.ImmutableSet;

class DispatchTask3 extends ListenerNotifier<StationListener> {

	final StationManager station;
	final Train control;
	final StationProperty target;
	final Object value;
	
	DispatchTask3(StationManager station, ImmutableSet listeners, Train control, StationProperty target, Object value) {
		super(listeners);
		this.station = station;
		this.control = control;
		this.target = target;
		this.value = value;
	}

	@Override
	protected void notifyListener(StationListener listener) {
		// The four values captured at construction are passed on unchanged to propertyChanged.
		listener.propertyChanged(station, control, target, value);
	}
}
