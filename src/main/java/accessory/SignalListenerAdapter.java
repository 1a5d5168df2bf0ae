package accessory;

import app.railway.control.Block;
import app.station.listeners.StationListener;

/**
 * Ensures that blocks listeners list gets properly filled with blocks listeners
 * upon addition of the listener
 */
public final class SignalListenerAdapter extends ListenerSet<Block,StationListener> {

	public SignalListenerAdapter(StationListener owner) {
		super(owner);
	}

	@Override
	public void onAdded(Block tile, StationListener listener) {
		// Each newly added listener is registered with the block as a display entry, so the block
		// can reach it.
		tile.addDisplayEntry(listener);
	}

	@Override
	public void onRemoved(Block tile, StationListener listener) {
		tile.setDisplay(listener);
	}

}
