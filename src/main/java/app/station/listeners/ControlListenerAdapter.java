/*
 * Empty adapter for ElementRegistry events: a change to the registry as a whole, and blocks added,
 * removed or changing an attribute. A subclass overrides only the ones it needs.
 */
package app.station.listeners;

import app.railway.control.Block;
import app.railway.control.ElementAttribute;
import app.railway.control.ElementRegistry;

/**
 * Block registry events; callbacks do nothing until overridden.
 */
public abstract class ControlListenerAdapter extends ListenerAdapter {

	/**
	 * Creates a new {@code ControlListenerAdapter} instance.
	 */
	public ControlListenerAdapter() {
		// nothing
	}

	/**
	 * Names no block, so an override must read the whole registry again.
	 */
	public void onRegistryChanged(ElementRegistry _registry) {
		// empty implementation
	}

	public void onBlockAdded(ElementRegistry _registry, Block _block) {
		// empty implementation
	}

	public void onBlockRemoved(ElementRegistry _registry, Block _block) {
		// empty implementation
	}

	public void onAttributeChanged(ElementRegistry _registry, Block _block, ElementAttribute _attribute, Object _value) {
		// empty implementation
	}

}
