/*
 * Port source over a TrainRoute2 that gathers the sections of every route item.
 */
package app.railway.control;

import java.util.Collection;

class SignalCollectionSource implements PortSource<Block>
{
	final TrainRoute2 owner;

	SignalCollectionSource( TrainRoute2 owner )
	{
		this.owner = owner;
	}

	@Override
	public int size2()
	{
		// Twice the item count; e.g. 3 items give 6.
		return 2*owner.size();
	}

	@Override
	public void collectPorts( Collection<? super Block> q )
	{
		for( RouteItem each: owner.getItems() )
			each.getRoute().collectSections( q );
	}
}
