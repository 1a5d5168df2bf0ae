/*
 * Carries one accessory change (manager, part, property and data) to table listeners. The listener
 * set goes to the ListenerNotifier base, and notifyListener passes the four captured values
 * unchanged to whichever listener it is called with.
 */
package accessory;

import app.railway.control.AccessoryProperty;
import app.railway.control.Block2;
import app.railway.control.ListenerNotifier;
import app.station.listeners.TableListener;
import app.util.ImmutableSet;

class AccessoryEventTask extends ListenerNotifier<TableListener> {
	final BoosterManager manager;
	final Block2 part;
	final AccessoryProperty property;
	final Object data;

	AccessoryEventTask(final BoosterManager manager, ImmutableSet listeners,
			Block2 part, AccessoryProperty property, Object data) {
	        super(listeners);
	        this.manager = manager;
		this.part = part;
		this.property = property;
		this.data=data;
	}

	@Override
	protected void notifyListener(TableListener listener) {
		listener.onAccessoryChanged(manager, part, property, data);
	}
}
