package accessory;

import app.railway.control.BlockProperty;
import app.railway.control.ListenerNotifier;
import app.railway.control.Route;
import app.station.listeners.LocListener;
import app.util.ImmutableSet;

/**
 * Notifies listeners about a changed route property.
 */
class ObjectApplyTask extends ListenerNotifier<LocListener> {
	/**
	 * Source of the change
	 */
	final ActionItemManager owner;
	
	/** which route has been changed */
	final Route route;
	
	/**
	 * What we changed
	 */
	final BlockProperty property;
	
	/**
	 * The new value
	 */
	final Object value;

	/**
	 * Prepares arg
	 */
	ObjectApplyTask(ActionItemManager owner, ImmutableSet<LocListener> targets, Route route, BlockProperty property, Object value) {
		super(targets);
		this.owner = owner;
		this.route = route;
		this.property = property;
		this.value = value;
	}
	
	@Override
	protected void notifyListener(LocListener target) {
		// Every target gets the same owner, route, property and new value captured at
		// construction.
		target.onPropertyChanged(owner, route, property, value);
	}
}
