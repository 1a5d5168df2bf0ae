/*
 * Keeps a station's track count in step with its blocks: on every train change, a block that is
 * now free is released, and then the station's threshold is reapplied with the current track
 * count, whether or not the block was freed.
 */
package accessory;

import app.railway.control.Attribute2;
import app.railway.control.Block;
import app.railway.control.TrainSequence;
import app.station.listeners.BaseGroupListener;

/**
 * Listens to each block of a station: a train change recounts the station's occupied tracks
 * (a freed block releases one), and a removed block leaves the station.
 */
final class BoosterTrackListener extends BaseGroupListener {
	private final Station station;

	BoosterTrackListener(Station station) {
		this.station = station;
	}

	@Override
	public void onTrainChanged(Block block, TrainSequence previous) {
		if (block.getState().isFree()) {
			station.releaseBlock(block);
		}
		station.applyThreshold(station.getTrackCount());
	}

	@Override
	public void notifyDisposed(Attribute2 element) {
		// The disposed element is cast to Block, so this listener must only be bound to blocks.
		station.onLocomotiveChanged((Block) element);
	}
}
