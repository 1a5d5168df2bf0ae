/*
 * Holds a block for an ordered list and exposes it as this item's shape. The block is kept through
 * the Slot its profile returns, and getBlock reads that slot each time it is called.
 */
package app.map.layer;

import app.railway.control.Block;
import app.railway.control.NamedItem;
import app.util.Slot;

public final class BlockHolder extends OrderedItem implements ShapedItem {

    private Slot<Block> blockRef;

    public BlockHolder(Block block) {
        super();
        setBlock(block);
    }

    public void setBlock(Block block) {
        // A null block stores Slot.empty() rather than null, so getBlock can always call get.
        this.blockRef = block == null ? Slot.empty() : block.getProfile();
    }
    
    public final Block getBlock() {
        return blockRef.get();
    }
    
    @Override
    public NamedItem getShape() {
        return getBlock();
    }

    @Override
    public String toString() {
        NamedItem block = getBlock();
        // Prints the block name, or "No block", then the enabled flag.
        return (block != null ? block.getName() : "No block") + " : " + isEnabled();
    }
}
