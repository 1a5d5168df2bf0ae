package accessory;

import app.railway.control.Block;
import app.station.listeners.TrackListener;

/**
 * Ensures that blocks listeners list gets properly filled with blocks listeners
 * upon addition of the listener
 */
public final class SignalListenerAdapter extends ListenerSet<Block,TrackListener> {

	public SignalListenerAdapter(TrackListener owner) {
		super(owner);
	}

	@Override
	public void onAdded(Block tile, TrackListener listener) {
		// Each newly added listener is registered with the block as a display entry, so the block
		// can reach it.
		tile.addDisplayEntry(listener);
	}

	@Override
	public void onRemoved(Block tile, TrackListener listener) {
		tile.setDisplay(listener);
	}

}
