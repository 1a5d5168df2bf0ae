package app.accessory.feedback;

import app.railway.control.Block;
import app.railway.control.ControlItem;
import app.railway.control.ElementAttribute;
import app.railway.control.ElementRegistry;
import app.station.listeners.ControlListenerAdapter;

/**
 * Keeps the relay control of the owner in step with changes in the element registry.
 */
class ControllerListener extends ControlListenerAdapter
{
	final RelayDevice owner;

	ControllerListener(RelayDevice owner)
	{
		this.owner = owner;
	}

	@Override
	public void onRegistryChanged(ElementRegistry registry)
	{
		// Any registry change rebuilds all relay bindings from the owner's current blocks.
		owner.getRelayControl().attachAll(owner.getBlocks());
	}

	@Override
	public void onBlockAdded(ElementRegistry registry, Block block)
	{
		// Blocks that this owner does not own are ignored in every callback.
		if (owner.isOwnedByThis((ControlItem)block))
		{
			owner.getRelayControl().attach(block);
		}
	}

	@Override
	public void onAttributeChanged(ElementRegistry registry, Block block, ElementAttribute changeType, Object oldValue)
	{
		if (owner.isOwnedByThis((ControlItem)block))
		{
			owner.applyUpdate(block, changeType, oldValue);
		}
	}

	@Override
	public void onBlockRemoved(ElementRegistry registry, Block block)
	{
		if (owner.isOwnedByThis((ControlItem)block))
		{
			owner.getRelayControl().detach(block);
		}
	}
}
