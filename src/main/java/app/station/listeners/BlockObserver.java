/*
 * Collects, with empty bodies, the callbacks of a BlockManager and those of single blocks. The
 * manager callbacks cover per-block add, remove, edit, wait and wiring changes plus a bulk
 * blocksChanged. The block callbacks cover sequence, track items, booster status and property
 * changes. A subclass can register one object for both sources and override only the callbacks it
 * uses; every other event is dropped.
 */
package app.station.listeners;

import accessory.BlockManager;
import app.railway.control.Attribute2;
import app.railway.control.Block;
import app.railway.control.BoosterStatus;
import app.railway.control.ElementAttribute;
import app.railway.control.TrackItemSet;
import app.railway.control.TrainSequence;

/**
 * Block events, of the blocks and of the block manager; callbacks do nothing until overridden.
 */
public abstract class BlockObserver extends ListenerAdapter {

	/**
	 * Creates a new {@code BlockObserver} instance.
	 */
	public BlockObserver() {
		// nothing
	}

	public void blockAdded(BlockManager _manager, Block _block) {
		// empty implementation
	}

	public void blockRemoved(BlockManager _manager, Block _block) {
		// empty implementation
	}

	public void blockEdited(BlockManager _manager, Block _block) {
		// empty implementation
	}

	public void blockWaitsChanged(BlockManager _manager, Block _block) {
		// empty implementation
	}

	public void blockWiredChanged(BlockManager _manager, Block _block) {
		// empty implementation
	}

	/**
	 * Names no block, so an override has nothing to patch and must read the manager's current
	 * state again.
	 */
	public void blocksChanged(BlockManager _manager) {
		// empty implementation
	}

	public void onElementChanged(Attribute2 _item) {
		// empty implementation
	}

	public void onBlockChanged(Block _block) {
		// empty implementation
	}

	public void onSequenceChanged(Block _block, TrainSequence _previous) {
		// empty implementation
	}

	public void onTrackItemsChanged(Block _block, TrackItemSet _items) {
		// empty implementation
	}

	public void onBoosterStatusChanged(Block _block, BoosterStatus _status) {
		// empty implementation
	}

	/**
	 * The value is an untyped Object; check it against the ElementAttribute before casting.
	 */
	public void onBlockPropertyChanged(Block _block, ElementAttribute _attribute, Object _value) {
		// empty implementation
	}

}
