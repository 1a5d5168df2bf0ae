package app.accessory.feedback;

import app.railway.control.Block;
import app.railway.control.ElementAttribute;
import app.railway.control.FeedbackBlock;
import app.railway.control.Layout;
import app.station.listeners.ControlStateListener;

/**
 * Forwards the events of relevant blocks to the owner
 * and its block linker.
 */
class BlockEventListener extends ControlStateListener {
    final AccessoryController owner;
    final BlockLinker linker;

    BlockEventListener(AccessoryController owner, BlockLinker linker) {
        this.owner = owner;
        this.linker = linker;
    }

    @Override
    public void onStarted(Layout source) {
        // On start, every train is relinked from its head.
        owner.getLinker().updateTrains(owner.getTrains());
    }

    @Override
    public void onBlockWired(Layout source, Block block) {
        // Every handler casts the block to FeedbackBlock, so only such blocks may arrive. Wired
        // changes are handled on the caller's thread.
        if (owner.isRelevant((FeedbackBlock) block)) {
            owner.getLinker().onBlockWiredChanged(block);
        }
    }

    @Override
    public void onBlockPropertyChanged(Layout source, Block block,
            ElementAttribute attrName, Object oldValue) {
        if (owner.isRelevant((FeedbackBlock) block)) {
            owner.handleProperty(block, attrName, oldValue);
        }
    }

    /**
     * Block changes are queued on the linker's executor, not handled directly.
     */
    @Override
    public void onBlockChanged(Layout source, Block block) {
        if (owner.isRelevant((FeedbackBlock) block)) {
            linker.scheduleBlockUpdate(block);
        }
    }

    @Override
    public void onBlockRemoved(Layout source, Block block) {
        if (owner.isRelevant((FeedbackBlock) block)) {
            owner.getLinker().getBlockNumber(block);
        }
    }
}
