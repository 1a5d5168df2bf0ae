package app.accessory.feedback;

import accessory.BlockManager;
import app.railway.control.Block;
import app.railway.control.ControlItem;
import app.railway.control.ElementAttribute;
import app.railway.control.TrainSequence;
import app.station.listeners.BlockObserver;

import java.util.Collections;

/**
 * Forwards the events of relevant blocks to the owner
 * and its block linker.
 */
class BlockEventListener extends BlockObserver {
    final AccessoryController owner;
    final BlockLinker linker;

    BlockEventListener(AccessoryController owner, BlockLinker linker) {
        this.owner = owner;
        this.linker = linker;
    }

    @Override
    public void blocksChanged(BlockManager source) {
        // On start, every train is relinked from its head.
        owner.getLinker().updateTrains(owner.getTrains());
    }

    @Override
    public void blockWiredChanged(BlockManager source, Block block) {
        // Every handler casts the block to ControlItem, so only such blocks may arrive. Wired
        // changes are handled on the caller's thread.
        if (owner.accept((ControlItem) block)) {
            owner.getLinker().onBlockWiredChanged(block);
        }
    }

    @Override
    public void onBlockPropertyChanged(Block block,
            ElementAttribute attrName, Object oldValue) {
        if (owner.accept((ControlItem) block)) {
            owner.handleProperty(block, attrName, oldValue);
        }
    }

    /**
     * Block changes are queued on the linker's executor, not handled directly.
     */
    @Override
    public void onSequenceChanged(Block block, TrainSequence previous) {
        if (owner.accept((ControlItem) block)) {
            linker.scheduleBlockUpdate(block);
        }
    }

    @Override
    public void blockRemoved(BlockManager source, Block block) {
        if (owner.accept((ControlItem) block)) {
            owner.getLinker().unlinkBlocks(Collections.singleton(block));
        }
    }
}
