/*
 * Turns two generic StationAdapter callbacks into booster hooks: onBoosterChanged forwards to
 * onBlockAdded, and notifyDisposed forwards to onBlockRemoved. A subclass overrides those two
 * instead.
 */
package app.station.listeners;

import app.map.layer.StationAdapter;
import app.railway.control.AccessoryProperty;
import app.railway.control.Attribute2;
import app.railway.control.Block2;

/**
 * Booster block events; callbacks do nothing until overridden. It is a booster's item listener
 * (StationListener): a state change of the booster is onBlockAdded, its removal onBlockRemoved.
 */
public abstract class BlockAdapter extends StationAdapter<Block2, AccessoryProperty> {

	/**
	 * Creates a new {@code BlockAdapter} instance.
	 */
	public BlockAdapter() {
		// nothing
	}

	public void onBlockAdded(Block2 _block) {
		// empty implementation
	}

	public void onBlockRemoved(Block2 _block) {
		// empty implementation
	}

	@Override
	public void onBoosterChanged(Block2 booster) {
		onBlockAdded(booster);
	}

	@Override
	public void notifyDisposed(Attribute2 item) {
		// The cast requires the disposed item to be a Block2; any other Attribute2 throws
		// ClassCastException before onBlockRemoved runs.
		onBlockRemoved((Block2) item);
	}

}
