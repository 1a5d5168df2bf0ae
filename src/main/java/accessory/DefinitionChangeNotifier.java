/*
 * Carries one definition change (the registry, the vehicle, the property and its new value) to the
 * listeners in the given set. The inherited ListenerNotifier calls notifyListener, which hands the
 * captured values to onDefinitionChanged unchanged.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.railway.control.TrainProperty;
import app.railway.control.Vehicle;
import app.station.listeners.DefinitionListener;
import app.util.ImmutableSet;

/**
 * Definition change task
 * 
 * 
 */
class DefinitionChangeNotifier extends
		ListenerNotifier<DefinitionListener> {

	final TrainRouteRegistry registry;
	final Vehicle vehicle;
	final TrainProperty name;
	final Object value;

	DefinitionChangeNotifier(TrainRouteRegistry registry, ImmutableSet listeners,
			Vehicle vehicle, TrainProperty name, Object value) {
		super(listeners);
		this.registry = registry;
		this.vehicle = vehicle;
		this.name = name;
		this.value = value;
	}

	@Override
	protected void notifyListener(DefinitionListener listener) {
		listener
				.onDefinitionChanged(registry, vehicle, name, value);
	}

}
