/*
 * Forwards registry events to the owning RelayDevice so its RelayController bindings stay in step.
 * A bulk change rebinds all of the owner's signals. An add, property change or removal acts only
 * on blocks the owner claims, attaching, updating or detaching that one block.
 */
package app.accessory.feedback;

import app.railway.control.Block;
import app.railway.control.ControlItem;
import app.railway.control.ElementAttribute;
import accessory.BlockManager;
import app.station.listeners.BlockObserver;

/**
 * Keeps the relay control of the owner in step with changes in the element registry.
 */
class ControllerListener extends BlockObserver
{
	final RelayDevice owner;

	ControllerListener(RelayDevice owner)
	{
		this.owner = owner;
	}

	@Override
	public void blocksChanged(BlockManager registry)
	{
		owner.getRelayControl().attachAll(owner.getOwnSignals());
	}

	@Override
	public void blockAdded(BlockManager registry, Block block)
	{
		// Every block is cast to ControlItem before the ownership check, so a block of another
		// kind throws ClassCastException.
		if (owner.isOwnedByThis((ControlItem)block))
		{
			owner.getRelayControl().attach(block);
		}
	}

	@Override
	public void onBlockPropertyChanged(Block block, ElementAttribute changeType, Object oldValue)
	{
		if (owner.isOwnedByThis((ControlItem)block))
		{
			owner.applyUpdate(block, changeType, oldValue);
		}
	}

	@Override
	public void blockRemoved(BlockManager registry, Block block)
	{
		if (owner.isOwnedByThis((ControlItem)block))
		{
			owner.getRelayControl().detach(block);
		}
	}
}
