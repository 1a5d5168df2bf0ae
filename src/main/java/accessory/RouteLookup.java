/*
 * Cache of ScanController objects keyed by start block. When the cache needs a new entry,
 * createEntry asks the owning RouteRegistry to build the controller for that block.
 */
package accessory;

import app.flow.path.ScanController;
import app.railway.control.TrackBlock;

/**
 * Shared route runner storage and lookup
 * 
 * 
 */
class RouteLookup extends KeyedCache<TrackBlock, ScanController>{

	final RouteRegistry registry;
	
	RouteLookup(RouteRegistry registry) {
		super();
		this.registry = registry;
	}

	@Override
	protected ScanController createEntry(TrackBlock key) {
		return registry.createRunner(key);
	}


}
