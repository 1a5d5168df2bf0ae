/*
 * Fixes StationAdapter to Block items and ElementAttribute properties and sends every property
 * change to onAttributeChanged. A subclass can therefore override that one method instead of
 * onPropertyChanged.
 */
package app.station.listeners;

import app.map.layer.StationAdapter;
import app.railway.control.Block;
import app.railway.control.ElementAttribute;

/**
 * Listener on one block (the listener type Block.addListener takes) whose callbacks are all
 * no-ops, so a subclass overrides only the block changes it follows: attribute changes (a
 * property change of the block), aspect, booster and train changes. The station callbacks of the
 * listener type do not concern a block listener and stay empty.
 */
public abstract class BaseGroupListener extends StationAdapter<Block, ElementAttribute> {

	public void onAttributeChanged(Block block, ElementAttribute attribute, Object oldValue) {
		// nothing
	}

	/** A property change of the block is an attribute change. */
	@Override
	public void onPropertyChanged(Block block, ElementAttribute attribute, Object value) {
		// Passes the reported value on, unchanged, as the third argument. An override of
		// onAttributeChanged therefore receives whatever value the block sent with the property
		// change.
		onAttributeChanged(block, attribute, value);
	}
}
