/*
 * Change collector for a station's blocks. Removals are passed to station.releaseBlock, and
 * additions do nothing here.
 */
package accessory;

import app.railway.control.Block;

/**
 * Follows the blocks a station listens to (Station.onBlocksChanged): a block that left the
 * station no longer holds one of its tracks. Added blocks are counted by the recount that follows.
 */
final class TrackAdapter implements ListenerSet.ChangeCollector<Block> {
	private final Station station;

	TrackAdapter(Station station) {
		this.station = station;
	}

	@Override
	public void add(Block block) {
	}

	@Override
	public void remove(Block block) {
		station.releaseBlock(block);
	}
}
