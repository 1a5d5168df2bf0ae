/*
 * Listener notifier that captures a registry, locomotive, property and new value at construction.
 * For each listener of the given snapshot it calls onPropertyChanged with all four.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveProperty;
import app.railway.control.TrackSectionFactory;
import app.station.listeners.LaneListener;
import app.util.ImmutableSet;

/**
 * Tells the locomotive registry's listeners of a changed locomotive property (as
 * DefinitionChangeNotifier does for train routes).
 */
class StateChangeNotifier extends ListenerNotifier<LaneListener> {

	final TrackSectionFactory registry;
	final Locomotive2 locomotive;
	final LocomotiveProperty property;
	/**
	 * The value is of any type and is passed through to listeners untouched.
	 */
	final Object value;

	StateChangeNotifier(TrackSectionFactory registry, ImmutableSet<LaneListener> listeners,
			Locomotive2 locomotive, LocomotiveProperty property, Object value) {
		super(listeners);
		this.registry = registry;
		this.locomotive = locomotive;
		this.property = property;
		this.value = value;
	}

	@Override
	protected void notifyListener(LaneListener listener) {
		listener.onPropertyChanged(registry, locomotive, property, value);
	}
}
