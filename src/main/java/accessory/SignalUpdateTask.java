/*
 * A ListenerNotifier THAT CALLS carRouteChanged ON EACH CarRouteListener WITH THE REGISTRY,
 * PLATFORM, KEY AND VALUE FIXED AT CONSTRUCTION. LISTENERS THEREFORE SEE THE VALUES AS THEY WERE
 * WHEN THE TASK WAS BUILT, NOT WHEN IT RUNS ...
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.railway.control.Platform;
import app.railway.control.PropertyKey;
import app.station.listeners.CarRouteListener;
import app.util.ImmutableSet;

class SignalUpdateTask extends ListenerNotifier<CarRouteListener> {
	final CarRouteRegistry registry;
	final Platform platform;
	final PropertyKey key;
	final Object value;
	
	SignalUpdateTask(CarRouteRegistry registry, ImmutableSet<CarRouteListener> items, Platform platform, PropertyKey key, Object value) {
		super(items);
		
		this.registry = registry;
		this.platform = platform;
		this.key      = key;
		this.value    = value;
	}
	
	@Override
	protected void notifyListener(CarRouteListener listener) {listener.carRouteChanged(registry, platform, key, value);}
}
